package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Thrown when a text is not a valid multi level version (see MultiLevelVersion).
 */
public class InvalidVersionException extends PssInternalException
{
	/**
	 * @param message Message characterizing the error.
	 */
	public InvalidVersionException(String message)
	{
		super(message);
	}
}
