package com.sydalia.api.pwdataload;

/**
 * A failure to read or handle a PW data file.
 */
public class PWDataLoadException extends Exception
{
	public PWDataLoadException(Throwable cause)
	{
		super(cause);
	}
}
