/*
 * Accepts an agent as OK only when its status is START, FAULT or UNKNOWN, ignoring the rule status
 * and task parameters passed in.
 */
package com.sydalia.shared.pw.controller.verify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.verifyimpl.AgentsVerifier;

public class MultiStatusAgentsVerifier extends AgentsVerifier {
  protected boolean isAgentStatusOk(RuleStatus status, TaskParameters taskParameters, AgentStatus agentStatus) throws PssInternalException {
    // Because equals is called on agentStatus itself, a null status throws NullPointerException
    // instead of returning false.
    if (agentStatus.equals(AgentStatus.START) ||agentStatus.equals(AgentStatus.FAULT)||agentStatus.equals(AgentStatus.UNKNOWN)) {
      return true;
    }
    return false;
  }
}
