package com.taldelin.core.http.task;

/**
 * What is known of a task run: its id, its state and, once it has ended, its result (what the
 * task's parser read) or its error.
 */
public class TaskDescriptor
{
	public enum State { PENDING, RUNNING, DONE, FAILED }

	private final int taskId;
	/**
	 * Written on a pool thread and read on the main thread. HttpTask sets state after result and
	 * error, so a reader that sees DONE or FAILED also sees them.
	 */
	volatile State state = State.PENDING;
	volatile Object result;
	volatile String errorCode;
	volatile String error;

	TaskDescriptor(int taskId)
	{
		this.taskId = taskId;
	}

	public int getTaskId()       { return taskId; }
	public State getState()      { return state; }
	public boolean isSuccessful(){ return state == State.DONE; }
	/** What the parser read from the answer (its type is the parser's). */
	public Object getResult()    { return result; }
	/** The server's error code, when the server refused the request. */
	public String getErrorCode() { return errorCode; }
	/** The server's error message, or what went wrong on the way. */
	public String getError()     { return error; }
}
