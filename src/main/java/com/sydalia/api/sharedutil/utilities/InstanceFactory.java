package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

/**
 * Makes the object that a configuration section names in its class-name setting, and, when it is
 * Configurable, has it read the section.
 */
public class InstanceFactory
{
	private static final String CLASS_NAME = "class-name";

	/**
	 * @throws ConfigurationException when the section names no class
	 * @throws ApiRTException when the class cannot be made or its init fails
	 */
	public static Object newInstance(Conf conf)
	{
		String className = conf.getString(CLASS_NAME, null);
		if (className == null)
		{
			throw new ConfigurationException("The configuration section names no " + CLASS_NAME);
		}
		try
		{
			Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
			if (instance instanceof Configurable)
			{
				((Configurable) instance).init(conf);
			}
			return instance;
		}
		catch (Exception e)
		{
			throw new ApiRTException(e);
		}
	}
}
