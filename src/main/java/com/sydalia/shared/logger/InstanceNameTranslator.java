package com.sydalia.shared.logger;

/**
 * Translates instance ids to the names that a log line shows, and back.
 */
public interface InstanceNameTranslator
{
	public String getInstanceNameByID(int instanceID);

	public String getServerNameByInstanceID(int instanceID);

	public int getInstanceIdByNames(String instanceName, String serverName);
}
