/*
 * Registers task listeners and looks up a task descriptor by its numeric id.
 */
package com.taldelin.core.service;

import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;

public interface TaskService {

	public void registerListener(TaskListener listener);
	
	public TaskDescriptor getTask(int taskId);
	
}
