package com.sydalia.shared.util.agents;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Stand-in for the control of an agent, a process of another program that the agent manager starts and
 * stops: the status is the one the registry's agents table gives (AgentStatus); stop and start only log the
 * order, for no agent manager runs here. Stopping or starting an agent that the table does not list fails,
 * unless control errors are ignored.
 */
public class Agent
{
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.shared.util.agents", null, "IN", "INBA", null, null, false, null);

	private String m_agentKey;
	private boolean m_ignoreControlErrors = false;

	/**
	 * the agent of an installation
	 */
	public Agent(int installId)
	{
		m_agentKey = AgentKeyCreator.getKeyCreator(String.valueOf(installId), null).getAgentKey();
	}

	/**
	 * the agent of a per-instance installation on one instance
	 */
	public Agent(int installId, int instanceId)
	{
		m_agentKey = AgentKeyCreator.getKeyCreator(String.valueOf(installId), String.valueOf(instanceId)).getAgentKey();
	}

	public void setIgnoreControlErrors(boolean ignoreControlErrors)
	{
		m_ignoreControlErrors = ignoreControlErrors;
	}

	/**
	 * @param server the server to ask (null: the agent's own)
	 * @return the name of the agent's status ("START", ...)
	 */
	public String getStatus(String server) throws PssInternalException
	{
		return AgentStatus.getStatus(m_agentKey).toString();
	}

	public void stop() throws PssInternalException
	{
		control("stop");
	}

	public void start() throws PssInternalException
	{
		control("start");
	}

	private void control(String order) throws PssInternalException
	{
		if (AgentStatus.getStatus(m_agentKey) == AgentStatus.UNKNOWN && !m_ignoreControlErrors)
		{
			throw new PssInternalException("cannot " + order + " the agent " + m_agentKey + ": the agent manager does not know it");
		}
		s_logger.fine("agent " + m_agentKey + ": " + order);
	}
}
