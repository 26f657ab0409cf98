package com.sydalia.api.retriever.FocalPoint;

/**
 * A failure of the retriever front end: its message is the text of the message code it was made for.
 */
public class FocalPointException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FocalPointException(int code, String message, Throwable cause)
	{
		super(message, cause);
	}

	public FocalPointException(int code, String message)
	{
		super(message);
	}

	/**
	 * @return an exception for the message code, with the code as its message (no message text is shipped)
	 */
	public static FocalPointException createException(String code)
	{
		return new FocalPointException(Integer.parseInt(code), code);
	}
}
