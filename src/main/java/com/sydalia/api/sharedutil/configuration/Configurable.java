package com.sydalia.api.sharedutil.configuration;

/**
 * A class that InstanceFactory makes from a configuration section: it reads its settings from the section.
 */
public interface Configurable
{
	void init(Conf conf) throws Exception;
}
