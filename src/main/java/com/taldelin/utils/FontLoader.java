/*
 * Maps the app's text and each caption font choice to a Typeface built from a system font family
 * name, creating it at each call rather than keeping one here.
 */
package com.taldelin.utils;

import android.graphics.Typeface;

/** The typefaces of the app's text and of the caption font choices, from the system's font families. */
public class FontLoader
{
	public static Typeface getDefaultTypeface()       { return Typeface.DEFAULT; }
	public static Typeface getTitleTypeface()         { return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); }
	/**
	 * Typeface.create falls back to a default family when the named family is missing on the
	 * device.
	 */
	public static Typeface getMonospaced()            { return Typeface.create("serif-monospace", Typeface.NORMAL); }
	public static Typeface getProportional()          { return Typeface.create("serif", Typeface.NORMAL); }
	public static Typeface getMonospacedSansSerif()   { return Typeface.create("monospace", Typeface.NORMAL); }
	public static Typeface getProportionalSansSerif() { return Typeface.create("sans-serif", Typeface.NORMAL); }
	public static Typeface getCasual()                { return Typeface.create("casual", Typeface.NORMAL); }
	public static Typeface getScript()                { return Typeface.create("cursive", Typeface.NORMAL); }
	/**
	 * Small capitals come from the sans-serif-smallcaps family.
	 */
	public static Typeface getSmallCapitals()         { return Typeface.create("sans-serif-smallcaps", Typeface.NORMAL); }
}
