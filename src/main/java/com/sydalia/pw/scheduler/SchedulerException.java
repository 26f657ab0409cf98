package com.sydalia.pw.scheduler;

import com.sydalia.shared.exception.PssInternalException;

/**
 * The scheduler cannot do what it was asked: its alarms cannot be read, or an alarm is not one it runs.
 */
public class SchedulerException extends PssInternalException
{
	public SchedulerException(String message)
	{
		super(message);
	}

	public SchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
