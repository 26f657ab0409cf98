package com.sydalia.shared.exception;

/**
 * The unchecked exception of the PW framework.
 */
public class PssInternalRuntimeException extends RuntimeException
{
	public PssInternalRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
