package com.taldelin.login;

import com.taldelin.support.keys.ApiKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the playback marker answer, {"cutId":…,"position":…}; the result is the position the
 * server holds. {"error":{"code":…,"message":…}} is a refusal.
 */
public class PlaybackMarkersParser implements ResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		try
		{
			JSONObject answer = new JSONObject(response);
			// The error object is checked first, so an error answer never yields a position.
			if (answer.has(ApiKeys.ERROR))
			{
				JSONObject error = answer.getJSONObject(ApiKeys.ERROR);
				// A missing code or message stays null, not empty.
				throw new ResponseException(error.optString(ApiKeys.CODE, null), error.optString(ApiKeys.MESSAGE, null));
			}
			// A missing or non-numeric position throws JSONException and is reported as
			// unreadable.
			return answer.getLong(ApiKeys.POSITION);
		}
		catch (JSONException e)
		{
			throw new ResponseException(null, "Unreadable answer: " + e.getMessage());
		}
	}
}
