package com.taldelin.login;

/** A backend answer that refuses the request (with the server's code and message) or cannot be read. */
public class ResponseException extends Exception
{
	/**
	 * Null unless the server sent an error code.
	 */
	public final String code;

	public ResponseException(String code, String message)
	{
		super(message);
		this.code = code;
	}
}
