package com.sydalia.shared.util.controller.verify;

import java.util.Vector;

/**
 * What a task that asks the Controller whether it can run touches: the servers, the agents (agent keys)
 * and the products' focal points ("OR/FP") it needs.
 */
public class TaskParameters
{
	private Vector<String> m_servers = new Vector<String>();
	private Vector<String> m_agentIds = new Vector<String>();
	private Vector<String> m_products = new Vector<String>();

	public void addServer(String server)
	{
		m_servers.add(server);
	}

	public void addAgentId(String agentKey)
	{
		m_agentIds.add(agentKey);
	}

	/**
	 * @param product a product's focal point, "<product code>/FP"
	 */
	public void addProduct(String product)
	{
		m_products.add(product);
	}

	public Vector<String> getServers()
	{
		return m_servers;
	}

	public Vector<String> getAgentIds()
	{
		return m_agentIds;
	}

	public Vector<String> getProducts()
	{
		return m_products;
	}
}
