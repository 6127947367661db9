package com.taldelin.core.http.task;

/** Hears every task that ends (on the main thread); tells tasks apart by getTaskId(). */
public interface TaskListener
{
	/**
	 * Each listener hears every task, so each must filter by id or identity.
	 */
	void onTaskFinished(TaskDescriptor task);
}
