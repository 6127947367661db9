package com.taldelin.login;

import com.taldelin.support.keys.ApiKeys;

/** Reads the device registration answer: {@code <deviceActivation>} with {@code active}; the result is whether the device is active. */
public class DeviceRegistrationParser extends XmlResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		// Any text other than "true" (in any case) reads as an inactive device.
		return Boolean.valueOf(required(readElements(response), ApiKeys.ACTIVE));
	}
}
