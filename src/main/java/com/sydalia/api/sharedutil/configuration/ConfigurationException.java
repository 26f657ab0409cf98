package com.sydalia.api.sharedutil.configuration;

/**
 * Thrown when the focal point configuration cannot be read or lacks a section asked for.
 */
public class ConfigurationException extends RuntimeException
{
	public ConfigurationException(String message)
	{
		super(message);
	}
}
