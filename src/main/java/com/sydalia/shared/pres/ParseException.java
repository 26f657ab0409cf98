package com.sydalia.shared.pres;

/**
 * Thrown by ParametersParser when the arguments of a pres command are malformed
 * (unbalanced parentheses or an unterminated quoted literal).
 */
public class ParseException extends Exception
{
	/**
	 * @param message Message characterizing the error.
	 */
	public ParseException(String message)
	{
		super(message);
	}
}
