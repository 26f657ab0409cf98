package com.sydalia.shared.pres;

/**
 * Thrown when a {pss ...} command names a function that the pres configuration does not know.
 */
public class InvalidPresFunctionException extends PresException
{
	/**
	 * @param message Message characterizing the error.
	 */
	public InvalidPresFunctionException(String message)
	{
		super(message);
	}
}
