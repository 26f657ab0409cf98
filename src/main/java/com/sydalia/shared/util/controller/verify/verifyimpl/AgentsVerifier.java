package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.util.Iterator;
import java.util.Vector;

/**
 * A rule's check on the agents a task needs: its agents and its products' focal points must each have a
 * status that isAgentStatusOk accepts (here: START; subclasses accept others).
 */
public class AgentsVerifier
{
	/**
	 * @return whether every agent of the task has an accepted status; each one refused is added to status
	 */
	public boolean verify(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		Vector<String> agents = new Vector<String>(taskParameters.getAgentIds());
		agents.addAll(taskParameters.getProducts());
		boolean ok = true;
		Iterator<String> keys = agents.iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			AgentStatus agentStatus = AgentStatus.getStatus(key);
			if (!isAgentStatusOk(status, taskParameters, agentStatus))
			{
				status.addRefusal("agent " + key + " on " + taskParameters.getServers() + " is " + agentStatus);
				ok = false;
			}
		}
		return ok;
	}

	protected boolean isAgentStatusOk(RuleStatus status, TaskParameters taskParameters, AgentStatus agentStatus) throws PssInternalException
	{
		return agentStatus.equals(AgentStatus.START);
	}
}
