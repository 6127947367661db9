/*
 * Holds profile values by wire name in a JSONObject that subclasses read and replace.
 */
package com.taldelin.support.content;

import org.json.JSONObject;

/** The user's profile values, by their wire names. */
public class UserProfile
{
	protected JSONObject values = new JSONObject();

	protected String get(String key)
	{
		// An absent key gives null rather than "".
		return values.optString(key, null);
	}

	public String getMasterTheaRating() { return get("masterTHEARating"); }
	public String getMasterTvRating()   { return get("masterTVRating"); }

	/**
	 * Returns the same value as getMasterTheaRating.
	 */
	public String getTh()
	{
		return getMasterTheaRating();
	}

	public String getTv()
	{
		return getMasterTvRating();
	}
}
