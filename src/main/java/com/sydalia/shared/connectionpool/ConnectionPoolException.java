package com.sydalia.shared.connectionpool;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Thrown when a connection pool can not be read, created or can not give a connection.
 */
public class ConnectionPoolException extends PssInternalException
{
	public ConnectionPoolException(String message)
	{
		super(message);
	}

	public ConnectionPoolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
