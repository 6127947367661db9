package com.taldelin.login;

import com.taldelin.support.keys.ApiKeys;

/** Reads the answer to a new PIN; the result is the new master PIN. */
public class PinGenerationParser extends XmlResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		// The PIN is kept as text, so leading zeros survive.
		return required(readElements(response), ApiKeys.MASTER_PIN);
	}
}
