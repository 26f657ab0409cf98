package com.sydalia.shared.communication;

/**
 * Resolves a route to the focal point it names: "/product_n_code/P/FP" is product P's focal point,
 * "/install_id/N" the focal point of installation N, no route (null or "") the default, infra ("IN"),
 * focal point. The ports come from PortsData.
 */
public class AliasTranslator
{
	static final String DEFAULT_PRODUCT = "IN";
	private static final String PRODUCT_ROUTE = "/product_n_code/";
	private static final String PRODUCT_ROUTE_END = "/FP";
	private static final String INSTALLATION_ROUTE = "/install_id/";

	private String m_route;

	public AliasTranslator(String route)
	{
		m_route = route;
	}

	/**
	 * @return the host and port of the route's focal point
	 * @throws CommunicationException for a route of no known form or one the registry has no port for
	 */
	public RoutingData getRoutingData() throws CommunicationException
	{
		PortsData ports = new PortsData();
		String route = (m_route == null) ? "" : m_route;
		int port;
		if (route.length() == 0)
		{
			port = ports.getProductPort(DEFAULT_PRODUCT);
		}
		else if (route.startsWith(PRODUCT_ROUTE) && route.endsWith(PRODUCT_ROUTE_END)
				&& route.length() >= PRODUCT_ROUTE.length() + PRODUCT_ROUTE_END.length())
		{
			port = ports.getProductPort(routePart(route.substring(PRODUCT_ROUTE.length(), route.length() - PRODUCT_ROUTE_END.length())));
		}
		else if (route.startsWith(INSTALLATION_ROUTE))
		{
			port = ports.getInstallationPort(routePart(route.substring(INSTALLATION_ROUTE.length())));
		}
		else
		{
			throw new CommunicationException("unknown route " + m_route);
		}
		return new RoutingData(ports.getHost(), port);
	}

	/**
	 * @return the product code or installation id of the route, which must be one plain name
	 */
	private String routePart(String part) throws CommunicationException
	{
		if (part.length() == 0 || part.indexOf('/') >= 0)
		{
			throw new CommunicationException("unknown route " + m_route);
		}
		return part;
	}
}
