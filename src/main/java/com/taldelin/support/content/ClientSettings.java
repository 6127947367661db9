package com.taldelin.support.content;

import com.taldelin.HBOApplication;
import com.taldelin.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile. Its text form is a JSON object of the profile's wire names; it is
 * saved in the "USER_PROFILE" preference.
 */
public class ClientSettings extends UserProfile
{
	public String getTkey()                        { return get("tkey"); }
	public String getAffiliateToken()              { return get("affiliateToken"); }
	public String getAffiliateCode()               { return get("affiliateCode"); }
	public String getDisplayName()                 { return get("displayName"); }
	public String getEmail()                       { return get("emailAddress"); }
	public String getMobilePhoneNumber()           { return get("mobilePhoneNumber"); }
	public String getZipCode()                     { return get("zipCode"); }
	/**
	 * false when the key is absent or not a boolean.
	 */
	public boolean getMarketingOptIn()             { return values.optBoolean("marketingOptIn"); }
	public String getTimezone()                    { return get("timezone"); }
	public String getMasterPin()                   { return get("masterPin"); }
	public String getDefaultSubAccountTvRating()   { return get("defaultSubAccountTVRating"); }
	public String getDefaultSubAccountTheaRating() { return get("defaultSubAccountTHEARating"); }
	public String getMasterUserTkey()              { return get("masterUserTkey"); }

	/** Reads the profile from its text form; "" or text that does not parse gives an empty profile. */
	public void parse(String text)
	{
		// Every held value is replaced. Text that does not parse also discards the profile held
		// before.
		try
		{
			values = new JSONObject(text);
		}
		catch (JSONException e)
		{
			values = new JSONObject();
		}
	}

	/** Sets the movie (masterTHEARating) and TV (masterTVRating) ratings. */
	public void setRatings(String theaRating, String tvRating)
	{
		try
		{
			// Only the in-memory values change here; the preference is written only by save. With
			// Android's JSONObject, a null rating removes its key, and the getter then returns
			// null.
			values.put("masterTHEARating", theaRating).put("masterTVRating", tvRating);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Saves the profile's text form at once. */
	public void save()
	{
		// The whole profile is written as one JSON string, replacing the stored text.
		PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"USER_PROFILE"}, new String[] {values.toString()});
	}
}
