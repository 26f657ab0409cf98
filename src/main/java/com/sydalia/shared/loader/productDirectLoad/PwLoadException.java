package com.sydalia.shared.loader.productDirectLoad;

/**
 * A failure to load a product's rows into the warehouse.
 */
public class PwLoadException extends Exception
{
	public PwLoadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
