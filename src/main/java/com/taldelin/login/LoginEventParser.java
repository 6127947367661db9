package com.taldelin.login;

import com.taldelin.support.keys.ApiKeys;

/** Reads the login event answer; the result is its status code. */
public class LoginEventParser extends XmlResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		// The status code is returned as text, not as a number.
		return required(readElements(response), ApiKeys.STATUS_CODE);
	}
}
