package com.sydalia.shared.dbms.utils;

/**
 * Converts the TRUE / FALSE attribute values of the DDML files to booleans.
 */
public class BooleanUtil
{
	/**
	 * @param value "TRUE" or "FALSE", in any case
	 * @return the boolean value
	 * @throws IllegalArgumentException if the value is neither TRUE nor FALSE
	 */
	public static boolean convertBooleanStringToBoolean(String value)
	{
		if ("TRUE".equalsIgnoreCase(value))
		{
			return true;
		}
		if ("FALSE".equalsIgnoreCase(value))
		{
			return false;
		}
		throw new IllegalArgumentException("Invalid boolean value: \"" + value + "\". Expected: TRUE or FALSE.");
	}
}
