package com.taldelin.support.content;

/** A provider (affiliate) of the provider grid and list. */
public class MediaItem
{
	/**
	 * Empty-string defaults, so the unset text fields start non-null, unlike affiliateCode.
	 */
	public String name = "";
	public String category = "";
	public String sortKey = "";
	public String affiliateCode;
	/** Grid order; -1 = none. */
	public int    displayPriority = -1;
}
