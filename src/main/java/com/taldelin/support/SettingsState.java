package com.taldelin.support;

/** The state of the settings screen that outlives its views: the row chosen last. */
public class SettingsState
{
	private static final SettingsState instance = new SettingsState();

	/**
	 * Starts at 0, the first row, until the screen sets it.
	 */
	public int selectedPosition;

	public static SettingsState getInstance()
	{
		return instance;
	}
}
