/*
 * Reads and writes single typed values in the same preferences file as PrefsUtils, using the
 * application context so callers pass no Context. Each put commits at once. Reading a key as a
 * different type than it was written with fails in SharedPreferences, which is why each key keeps
 * one type.
 */
package com.taldelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldelin.HBOApplication;

/** Typed settings of the app, kept in the preferences file PrefsUtils uses; one type per key. */
public class SettingsStore
{
	private static SharedPreferences prefs()
	{
		return HBOApplication.getAppContext().getSharedPreferences(PrefsUtils.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean contains(String key)
	{
		return prefs().contains(key);
	}

	/** Returns -1 when the key is absent. */
	public static int getInt(String key)
	{
		return prefs().getInt(key, -1);
	}

	public static void putInt(String key, int value)
	{
		// commit writes synchronously, so the value is on disk when this returns.
		prefs().edit().putInt(key, value).commit();
	}

	public static String getString(String key)
	{
		// An absent key gives null here, unlike PrefsUtils.getString, which gives an empty string.
		return prefs().getString(key, null);
	}

	public static void putString(String key, String value)
	{
		prefs().edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key)
	{
		// An absent key reads as false.
		return prefs().getBoolean(key, false);
	}

	public static void putBoolean(String key, boolean value)
	{
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void removeKeys(String[] keys)
	{
		// All removals share one editor and one commit, so the keys disappear together.
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : keys)
		{
			editor.remove(key);
		}
		editor.commit();
	}
}
