package com.taldelin.support.content;

import java.io.Serializable;

/** The summary of a schedule. */
public class ScheduleSummary implements Serializable
{
	/**
	 * A fixed serialVersionUID: changing it makes instances serialized before the change
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
}
