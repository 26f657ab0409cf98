package com.sydalia.shared.util.agents;

/**
 * Makes the key that names an agent: the id of its installation, followed by "/" and the id of the
 * instance for the agents of a per-instance installation ("4", "4/10").
 */
public class AgentKeyCreator
{
	private String m_agentKey;

	private AgentKeyCreator(String agentKey)
	{
		m_agentKey = agentKey;
	}

	/**
	 * @param installId the installation of the agent
	 * @param instanceId the instance of a per-instance agent, or null
	 */
	public static AgentKeyCreator getKeyCreator(String installId, String instanceId)
	{
		return new AgentKeyCreator(instanceId == null ? installId : installId + "/" + instanceId);
	}

	public String getAgentKey()
	{
		return m_agentKey;
	}
}
