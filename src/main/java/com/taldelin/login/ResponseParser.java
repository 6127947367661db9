package com.taldelin.login;

/** Reads a backend answer into the task's result. */
public interface ResponseParser
{
	/** Returns what the answer holds; throws when the server refused the request or the answer is unreadable. */
	Object parse(String response) throws ResponseException;
}
