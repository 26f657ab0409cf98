package com.sydalia.shared.util.agents;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;

import org.jdom.Element;

/**
 * The status of an agent. The agents are processes of other programs, whose statuses the agent manager
 * reports; here they are read from the registry file agents.xml:
 * &lt;agents&gt;&lt;agent key="4/10" status="START"/&gt;...&lt;/agents&gt;, the key being an agent key
 * (AgentKeyCreator) or a product's focal point ("OR/FP"). An agent that the file does not list is UNKNOWN.
 */
public class AgentStatus
{
	public static final AgentStatus START = new AgentStatus("START");
	public static final AgentStatus FAULT = new AgentStatus("FAULT");
	public static final AgentStatus UNKNOWN = new AgentStatus("UNKNOWN");

	private static final String AGENTS_KEY = "registry/agents";

	private String m_name;

	private AgentStatus(String name)
	{
		m_name = name;
	}

	/**
	 * @return the status of the agent named by agentKey
	 * @throws PssInternalException when the statuses cannot be read
	 */
	public static AgentStatus getStatus(String agentKey) throws PssInternalException
	{
		Iterator<Element> agents = XMLUtility.getChildren(QuickRegistry.getTree(AGENTS_KEY), "agent").iterator();
		while (agents.hasNext())
		{
			Element agent = agents.next();
			if (agent.getAttributeValue("key", "").equals(agentKey))
			{
				String name = agent.getAttributeValue("status", "");
				AgentStatus[] known = { START, FAULT, UNKNOWN };
				for (int i = 0; i < known.length; i++)
				{
					if (known[i].m_name.equals(name))
					{
						return known[i];
					}
				}
				return new AgentStatus(name);
			}
		}
		return UNKNOWN;
	}

	/**
	 * @return the name of the status ("START", ...)
	 */
	public String toString()
	{
		return m_name;
	}
}
