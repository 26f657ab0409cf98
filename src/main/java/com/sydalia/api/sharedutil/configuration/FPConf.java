package com.sydalia.api.sharedutil.configuration;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * The configuration of the focal point's api parts: the registry tree registry/products/pw/fp-conf
 * (products/i3fp/registry/products/pw/fp-conf.xml), one section per part (e.g. pw-data-load).
 */
public class FPConf
{
	private static final String FP_CONF_KEY = "registry/products/pw/fp-conf";

	/**
	 * @return the whole configuration, as the registry holds it now
	 * @throws ConfigurationException when the registry cannot give it
	 */
	public static Conf getConf()
	{
		try
		{
			return new Conf(QuickRegistry.getTree(FP_CONF_KEY));
		}
		catch (PssInternalException e)
		{
			throw new ConfigurationException("Cannot read the focal point configuration " + FP_CONF_KEY + ": " + e.getMessage());
		}
	}
}
