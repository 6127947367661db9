package com.taldelin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
	/** Parses a UTC time such as "2014-05-01T20:00:00Z"; null when the text does not parse. */
	public static Date parseDate(String text)
	{
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The trailing Z is literal text, so the zone must be set here for the time to be read as
		// UTC.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try
		{
			return format.parse(text);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/** The device's current offset from UTC, for example "-0500". */
	public static String getTimeOffsetCode()
	{
		// In UTC this gives "+0000".
		return new SimpleDateFormat("Z", Locale.US).format(new Date());
	}
}
