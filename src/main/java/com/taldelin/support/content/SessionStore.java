package com.taldelin.support.content;

/** Values of the current session. */
public class SessionStore
{
	/** "true" stops the HDMI monitoring. */
	public String disableHdmiMonitoring;

	/**
	 * Returns the raw text; no boolean conversion is done here.
	 */
	public String getDisableHdmiMonitoring()
	{
		return disableHdmiMonitoring;
	}
}
