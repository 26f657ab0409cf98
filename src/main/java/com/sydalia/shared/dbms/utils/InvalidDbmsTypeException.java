package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.exception.PssInternalException;

/**
 * <p>Title: InvalidDbmsTypeException</p>
 * <p>Description: Thrown when trying to execute a dbms-specific request on incorrect dbms type.</p>
 */
public class InvalidDbmsTypeException extends PssInternalException
{
	/**
	 * Constructor
	 * @param message Message characterizing the error.
	 */
	public InvalidDbmsTypeException(String message)
	{
		// Used when there is no underlying exception to wrap.
		super(message);
	}
	
	/**
	 * Constructor
	 * @param message Message characterizing the error.
	 * @param cause Cause of the error.
	 */
	public InvalidDbmsTypeException(String message, Throwable cause)
	{
		// Keeps the underlying cause in the exception chain.
		super(message, cause);
	}
}
