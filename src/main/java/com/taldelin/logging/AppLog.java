/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.taldelin.logging;

import android.util.Log;

public class AppLog
{
	public static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
