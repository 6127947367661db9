package com.taldelin.support;

import java.util.ArrayList;
import java.util.List;

/** The series passes loaded so far (PassLoader adds them, as the backend's answer reads). */
public class PassStore
{
	private static final PassStore instance = new PassStore();

	/**
	 * Not synchronized. PassLoader adds to it only on the main thread.
	 */
	public final List<Object> passes = new ArrayList<Object>();

	public static PassStore getInstance()
	{
		return instance;
	}
}
