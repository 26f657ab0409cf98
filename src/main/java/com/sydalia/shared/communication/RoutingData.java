package com.sydalia.shared.communication;

/**
 * Where a route leads: the host and the port of a focal point.
 */
public class RoutingData
{
	private String m_serverAlias;
	private int m_port;

	RoutingData(String serverAlias, int port)
	{
		m_serverAlias = serverAlias;
		m_port = port;
	}

	/**
	 * @return the host name of the route's focal point
	 */
	public String getServerAlias()
	{
		return m_serverAlias;
	}

	int getPort()
	{
		return m_port;
	}
}
