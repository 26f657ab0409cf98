package com.sydalia.shared.retriever;

import com.sydalia.shared.exception.PssInternalException;

/**
 * A retriever request or one of its queries failed: bad request XML, SQL error, unreadable
 * predefined queries file, failure to write the answer.
 */
public class RetrieverException extends PssInternalException
{
	public RetrieverException(String message)
	{
		super(message);
	}

	public RetrieverException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
