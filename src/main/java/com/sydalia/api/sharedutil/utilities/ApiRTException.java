package com.sydalia.api.sharedutil.utilities;

/**
 * An unchecked failure of the api parts, carrying its cause.
 */
public class ApiRTException extends RuntimeException
{
	public ApiRTException(Throwable cause)
	{
		super(cause);
	}
}
