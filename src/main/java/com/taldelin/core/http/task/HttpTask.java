package com.taldelin.core.http.task;

import com.taldelin.core.http.HttpClient2;
import com.taldelin.login.ResponseException;
import com.taldelin.login.ResponseParser;

import java.io.IOException;

/**
 * A call to the app's backend: its URL, its body (null sends a GET, anything else a POST of
 * getContentType()) and the parser that reads the answer. TaskService runs it off the main thread.
 */
public abstract class HttpTask extends TaskDescriptor
{
	/** How often the request is sent before a network failure ends the task. */
	private final int attempts;

	protected HttpTask(int taskId)
	{
		this(taskId, 1);
	}

	/**
	 * When attempts is below 1, no request is sent and the task ends FAILED with no error.
	 */
	protected HttpTask(int taskId, int attempts)
	{
		super(taskId);
		this.attempts = attempts;
	}

	public abstract String getUrl();

	public abstract String getPostData();

	public abstract ResponseParser getResponseParser();

	public String getContentType()
	{
		return "application/json";
	}

	/** Sends the request and reads the answer; it blocks, so it runs off the main thread. */
	public final void execute()
	{
		state = State.RUNNING;
		for (int i = 1; i <= attempts; i++)
		{
			try
			{
				result = getResponseParser().parse(new HttpClient2().send(getUrl(), getPostData(), getContentType()));
				state = State.DONE;
				return;
			}
			catch (ResponseException e)
			{
				errorCode = e.code;
				error = e.getMessage();
				// A refusal or unreadable answer ends the task at once. Sending again would get
				// the same answer.
				break;
			}
			catch (IOException e)
			{
				// A network failure sends the request again. Only the last failure's text is kept.
				error = e.toString();
			}
		}
		state = State.FAILED;
	}
}
