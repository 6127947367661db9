/*
 * Returns the same device id as AppSettings.getDeviceId, which creates and saves it on first use.
 */
package com.taldelin.utils;

public class DeviceInfo
{
	public static String getDeviceId()
	{
		return AppSettings.getDeviceId();
	}
}
