package com.taldelin.login;

import com.taldelin.support.keys.ApiKeys;

/** Reads the keep-alive answer ({@code <authnDataElement>}); the result is the session's new expiration time. */
public class GostKeepAliveParser extends XmlResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		// An answer without the expiration element fails the task.
		return required(readElements(response), ApiKeys.EXPIRATION_TIME);
	}
}
