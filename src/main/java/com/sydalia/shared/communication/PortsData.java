package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * The addresses of the focal points, read from the registry file communication/ports.xml:
 * <ports><host>name of this machine</host><PW>port</PW><IN>port</IN>...
 * <installations><install_N>port</install_N>...</installations></ports>.
 */
public class PortsData
{
	private static final String PORTS_KEY = "registry/communication/ports/";

	/**
	 * @return the port of the focal point of the product
	 */
	public int getProductPort(String productCode) throws CommunicationException
	{
		return readPort(productCode);
	}

	/**
	 * @return the port of the focal point of installation installId
	 */
	int getInstallationPort(String installId) throws CommunicationException
	{
		return readPort("installations/install_" + installId);
	}

	/**
	 * @return the host name of the focal points
	 */
	String getHost() throws CommunicationException
	{
		return readValue("host");
	}

	private int readPort(String key) throws CommunicationException
	{
		String value = readValue(key);
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new CommunicationException("the registry value " + PORTS_KEY + key + " is not a port: " + value, e);
		}
	}

	private String readValue(String key) throws CommunicationException
	{
		String value = null;
		try
		{
			value = QuickRegistry.getValue(PORTS_KEY + key);
		}
		catch (PssInternalException e)
		{
			throw new CommunicationException("cannot read " + PORTS_KEY + key + " from the registry: " + e.getMessage(), e);
		}
		if (value == null || value.trim().length() == 0)
		{
			throw new CommunicationException("the registry has no value " + PORTS_KEY + key);
		}
		return value.trim();
	}
}
