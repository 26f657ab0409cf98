package com.sydalia.shared.ddml.exceptions;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Thrown when a DDML column definition has a missing or unknown data type.
 */
public class InvalidColumnTypeException extends PssInternalException
{
	/**
	 * @param message Message characterizing the error.
	 */
	public InvalidColumnTypeException(String message)
	{
		super(message);
	}
}
