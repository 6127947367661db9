package com.taldelin.support.content;

import java.io.Serializable;

/** A feature (a title with its poster) of a listing. */
public class FeatureEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Always set by CatalogLoader, which requires it. The A-Z screen reads its first character.
	 */
	public String title;
	public String imageUrl;
	/** The WebVTT captions' URL path, relative to the server; null = no captions. */
	public String closedCaptionUrl;
	/** The cut that playback markers are kept for. */
	public String cutId;
	/** Play time in seconds. */
	public int runtime;
	/** Season text; null = no season label. */
	public String season;
	/**
	 * The episode text; the A-Z cell shows it only when season is non-null.
	 */
	public String episodeNumber;
	/** The stream's URL path, relative to the server. */
	public String streamUrl;
	/** DRM-protected content. */
	public boolean isProtected;
	/** The share text's program name and template (VideoMetadata.programName, twitterShare). */
	public String programName;
	/**
	 * null when the catalog entry has no social object.
	 */
	public VideoMetadata.TwitterShare twitterShare;
}
