package com.taldelin.utils;

import com.taldelin.HBOApplication;

import java.util.UUID;

/** Device-wide state of the app: device id, display modes and layout class. */
public class AppSettings
{
	/** A-Z index modes; set both together. */
	public static boolean hdMode;
	public static boolean hdListMode;

	/** Set at start from the screen-size resources (R.bool.large_layout). */
	public static boolean isLargeLayout;

	/** The device id: made once and kept in the preferences. */
	public static synchronized String getDeviceId()
	{
		// synchronized, so two first calls cannot make and save two different ids. An empty value
		// means none was saved yet.
		String id = PrefsUtils.getString(HBOApplication.getAppContext(), "DEVICE_ID");
		if (id.length() == 0)
		{
			id = UUID.randomUUID().toString();
			PrefsUtils.putStrings(HBOApplication.getAppContext(), new String[] {"DEVICE_ID"}, new String[] {id});
		}
		return id;
	}

	/** Converts density-independent units to pixels. */
	public static int scale(int units)
	{
		// Rounded to the nearest pixel; 10 units at density 1.5 gives 15, at 1.33 gives 13.
		return Math.round(units * HBOApplication.getAppContext().getResources().getDisplayMetrics().density);
	}
}
