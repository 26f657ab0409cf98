package com.sydalia.shared.loader;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Loading rowsets into the warehouse failed: unknown table or column, no answer or a bad one from a product.
 */
public class LoaderException extends PssInternalException
{
	public LoaderException(String message)
	{
		super(message);
	}

	public LoaderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
