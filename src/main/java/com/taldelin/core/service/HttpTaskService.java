/*
 * Keeps one shared instance that records each submitted task by its id, so a later task with the
 * same id replaces the earlier entry. It runs each task on a cached pool of daemon threads, then
 * posts a callback to the main looper that hands the finished task to the listeners registered at
 * that moment. The listener and task collections are concurrent, so registering listeners and
 * looking up tasks from any thread while tasks run is supported.
 */
package com.taldelin.core.service;

import android.os.Handler;
import android.os.Looper;

import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's backend tasks off the main thread and tells the registered listeners, on the
 * main thread, when each has ended. getTask finds the last task run under an id.
 */
public class HttpTaskService implements TaskService
{
	private static final HttpTaskService instance = new HttpTaskService();

	/**
	 * Daemon threads do not keep the process alive; the cached pool creates threads as needed and
	 * reuses idle ones.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "HttpTask");
		thread.setDaemon(true);
		return thread;
	});
	private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	private final Map<Integer, TaskDescriptor> tasks = new ConcurrentHashMap<Integer, TaskDescriptor>();

	public static HttpTaskService getInstance()
	{
		return instance;
	}

	@Override
	public void registerListener(TaskListener listener)
	{
		// Removing first keeps each listener in the list once and moves a re-registered one to the
		// end of the calling order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	public void unregisterListener(TaskListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public TaskDescriptor getTask(int taskId)
	{
		return tasks.get(taskId);
	}

	public void execute(final HttpTask task)
	{
		// Stored before the task is queued, so getTask finds it in PENDING or RUNNING state right
		// away.
		tasks.put(task.getTaskId(), task);
		executor.execute(() -> {
			task.execute();
			// The copy-on-write list is iterated as a snapshot, so a listener can unregister
			// itself during the loop, as Session's registration listener does.
			new Handler(Looper.getMainLooper()).post(() -> {
				for (TaskListener listener : listeners)
				{
					listener.onTaskFinished(task);
				}
			});
		});
	}
}
