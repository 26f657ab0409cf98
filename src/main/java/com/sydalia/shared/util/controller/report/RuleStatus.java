package com.sydalia.shared.util.controller.report;

import java.util.Vector;

/**
 * The outcome of one rule's check by the Controller: the reasons for which the rule refuses the task.
 */
public class RuleStatus
{
	private String m_ruleName;
	private Vector<String> m_refusals = new Vector<String>();

	public RuleStatus(String ruleName)
	{
		m_ruleName = ruleName;
	}

	public void addRefusal(String reason)
	{
		m_refusals.add(reason);
	}

	/**
	 * @return the rule and its refusals
	 */
	public String toString()
	{
		return "rule " + m_ruleName + " refuses: " + m_refusals;
	}
}
