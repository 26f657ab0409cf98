package com.sydalia.shared.CommonTime;

/**
 * The current time of the product, in milliseconds since 1970-01-01 GMT.
 */
public class I3Time
{
	private I3Time()
	{
	}

	public static long getTime()
	{
		return System.currentTimeMillis();
	}
}
