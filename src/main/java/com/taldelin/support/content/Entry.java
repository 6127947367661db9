package com.taldelin.support.content;

/** A listing entry, kept in ListingManager's entries. */
public class Entry
{
	public String id;
	/**
	 * name is the A-Z sort and letter key, so it must be non-empty there.
	 */
	public String name;
}
