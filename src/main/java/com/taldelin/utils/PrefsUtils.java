package com.taldelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** String preferences of the app, in one SharedPreferences file. */
public class PrefsUtils
{
	public static final String PREFS_NAME = "taldelin_prefs";

	private static SharedPreferences prefs(Context context)
	{
		// MODE_PRIVATE keeps the file to this app. SettingsStore opens the same file by this name.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Returns the saved value, or "" when there is none. */
	public static String getString(Context context, String key)
	{
		return prefs(context).getString(key, "");
	}

	/** Saves each value under the key at the same index. */
	public static void putStrings(Context context, String[] keys, String[] values)
	{
		SharedPreferences.Editor editor = prefs(context).edit();
		// values must be at least as long as keys. A shorter array throws before anything is
		// committed.
		for (int i = 0; i < keys.length; i++)
		{
			editor.putString(keys[i], values[i]);
		}
		// commit() writes synchronously, so the values are stored when this returns.
		editor.commit();
	}

	/**
	 * The same as getString.
	 */
	public static String getValue(Context context, String key)
	{
		return getString(context, key);
	}

	public static void saveValues(Context context, String[] keys, String[] values)
	{
		putStrings(context, keys, values);
	}
}
