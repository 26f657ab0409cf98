package com.sydalia.api.retriever;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

/**
 * The retriever configurations of the products, each read from the registry
 * (registry/products/&lt;product lower case&gt;/retriever/) the first time it is asked for.
 */
public class RetrieverConfigurationsCache
{
	private static Hashtable<String, RetrieverConfig> s_configs = new Hashtable<String, RetrieverConfig>();

	/**
	 * @throws PssInternalRuntimeException when the product has no retriever configuration
	 */
	public static RetrieverConfig getRetrieverConfig(String productId)
	{
		RetrieverConfig config = s_configs.get(productId);
		if (config == null)
		{
			String key = "registry/products/" + EnhancedString.lower(productId) + "/retriever/";
			try
			{
				config = new RetrieverConfig(QuickRegistry.getTree(key));
			}
			catch (PssInternalException e)
			{
				throw new PssInternalRuntimeException("No retriever configuration at " + key, e);
			}
			s_configs.put(productId, config);
		}
		return config;
	}
}
