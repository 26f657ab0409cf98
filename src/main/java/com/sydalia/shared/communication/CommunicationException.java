package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;

/**
 * A request could not be sent to a focal point or answered by it: unknown route or request code,
 * no server listening, a handler that failed, an answer that could not be read.
 */
public class CommunicationException extends PssInternalException
{
	public CommunicationException(String message)
	{
		super(message);
	}

	public CommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
