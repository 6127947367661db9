/*
 * Serializable holder that pairs a list of schedule episodes with their summary; both fields stay
 * null until assigned.
 */
package com.taldelin.support.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class that represents schedule data.
 */

public class ScheduleData implements Serializable
{
	private static final long serialVersionUID = -7862975028605159043L;

	public ArrayList<ScheduleItem> entries = null;
	public ScheduleSummary summary = null;
}
