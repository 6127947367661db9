package com.taldelin.chromecast;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.utils.PrefsUtils;

/**
 * Cast devices. No cast device is reachable here, so whether one is available is a setting
 * (config_cast_device_available, which a preference of the same key overrides).
 */
public class CastManager
{
	private static final CastManager instance = new CastManager();

	public static CastManager getInstance()
	{
		return instance;
	}

	public boolean isAvailable()
	{
		Context context = HBOApplication.getAppContext();
		String value = PrefsUtils.getString(context, "config_cast_device_available");
		// A set preference wins over the resource. Any text other than "true" (in any case) reads
		// as false.
		return value.length() > 0 ? Boolean.parseBoolean(value) : context.getResources().getBoolean(R.bool.config_cast_device_available);
	}
}
