/*
 * Fetches one entry's series pass over HTTP and stores it when the request ends. load starts a
 * PassTask for the id on the shared HttpTaskService and registers this loader as a listener.
 * onTaskFinished then acts only for that task: it unregisters, appends the result to PassStore on
 * success, and hides the progress bar that load kept. load must run before any finish is handled.
 */
package com.taldelin.support;

import android.view.View;
import android.widget.ProgressBar;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.login.ResponseParser;
import com.taldelin.login.XmlResponseParser;

/**
 * Loads an entry's series pass from the app's backend and keeps it in PassStore; the progress bar
 * is hidden when the load ends. The task ends under TASK_ID for other listeners.
 */
public class PassLoader implements TaskListener
{
	public static final int TASK_ID = 60;

	private PassTask task;
	private ProgressBar progressBar;

	public void load(String id, ProgressBar progressBar)
	{
		// Kept so the finish callback, which has no other way to reach the bar, can hide it.
		this.progressBar = progressBar;
		task = new PassTask(id);
		// Registering before execute puts the listener in place before the task starts.
		HttpTaskService.getInstance().registerListener(this);
		HttpTaskService.getInstance().execute(task);
	}

	@Override
	public void onTaskFinished(TaskDescriptor finished)
	{
		// Any other finished task is ignored by identity. Only the descriptor started by the
		// latest load counts.
		if (finished != task)
		{
			return;
		}
		HttpTaskService.getInstance().unregisterListener(this);
		if (task.isSuccessful())
		{
			// A failed load adds nothing but still hides the bar below.
			PassStore.getInstance().passes.add(task.getResult());
		}
		progressBar.setVisibility(View.GONE);
	}

	private static class PassTask extends HttpTask
	{
		private final String id;
		private final XmlResponseParser parser = new XmlResponseParser();

		PassTask(String id)
		{
			// The task runs under TASK_ID, so listeners can pick it out by id.
			super(TASK_ID);
			this.id = id;
		}

		@Override
		public String getUrl()
		{
			// The URL is the server name plus the path template with the id filled in.
			return AppConfig.getInstance().getServerName()
					+ String.format(HBOApplication.getAppContext().getString(R.string.path_series_pass), id);
		}

		@Override
		public String getPostData()
		{
			return null;
		}

		@Override
		public ResponseParser getResponseParser()
		{
			return parser;
		}
	}
}
