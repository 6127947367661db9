/*
 * Holds one scheduled episode as public strings and orders episodes by air time. Each comparison
 * parses both raw timestamps through DateUtils. formatAirTime turns a GMT timestamp into a local,
 * readable string stored in airTimeFormatted.
 */
package com.taldelin.support.content;

import com.taldelin.utils.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class representing a single schedule episode.
 */

public class ScheduleItem implements Serializable, Comparable
{
	private static final long serialVersionUID = -707778071877932766L;

	public String showTitle;
	public String episodeTitle;
	public String duration;
	public String airTimeFormatted;
	public String airTimeRaw;
	public String networkId;
	public String imageUrl;

	@Override
	public int compareTo(final Object obj)
	{
		return compareAirTime((ScheduleItem)obj);
	}

	/**
	 * Method to compare two ScheduleItem's airTime.
	 */
	public int compareAirTime(final ScheduleItem airTime)
	{
		// Both raw times are parsed again on every call, so sorting a list reparses each item's
		// timestamp many times.
		return DateUtils.parseDate(this.airTimeRaw).compareTo(DateUtils.parseDate(airTime.airTimeRaw));
	}

	/**
	 * Method to format the air time into a more readable format.
	 */
	public void formatAirTime(String airTime)
	{
		final SimpleDateFormat sdfDestination = new SimpleDateFormat("EEEE, MMM d, hh:mm aaa", Locale.getDefault());
		sdfDestination.setTimeZone(Calendar.getInstance().getTimeZone());

		final SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		// The pattern treats Z as a literal character, so GMT must be set explicitly. A value
		// ending T20:00:00Z is then read as 20:00 GMT and shown in the device's zone.
		sdfSource.setTimeZone(TimeZone.getTimeZone("GMT"));

		try
		{
			final Date date = sdfSource.parse(airTime);
			// If parsing fails, the previous airTimeFormatted value is kept.
			this.airTimeFormatted = sdfDestination.format(date);
		}
		catch(ParseException e)
		{
			// do nothing
		}
	}
}
