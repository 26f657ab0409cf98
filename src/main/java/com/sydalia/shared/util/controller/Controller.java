package com.sydalia.shared.util.controller;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.verifyimpl.AgentsVerifier;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Tells whether a task may run now, by the rules of the registry file controller/rules.xml:
 * &lt;rules&gt;&lt;rule name="R" verifier="an AgentsVerifier class"/&gt;...&lt;/rules&gt;. A task may run when
 * the verifier of its rule accepts it; a rule that the file does not name is an error.
 */
public class Controller
{
	private static final String RULES_KEY = "registry/controller/rules";
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.shared.util.controller", null, "IN", "INBA", null, null, false, null);
	private static Controller s_instance = new Controller();

	private Controller()
	{
	}

	public static Controller getInstance()
	{
		return s_instance;
	}

	/**
	 * @throws PssInternalException when the rule is unknown or cannot be checked
	 */
	public boolean canRun(String ruleName, TaskParameters taskParameters) throws PssInternalException
	{
		Iterator<Element> rules = XMLUtility.getChildren(QuickRegistry.getTree(RULES_KEY), "rule").iterator();
		while (rules.hasNext())
		{
			Element rule = rules.next();
			if (rule.getAttributeValue("name", "").equals(ruleName))
			{
				RuleStatus status = new RuleStatus(ruleName);
				boolean canRun = newVerifier(rule.getAttributeValue("verifier")).verify(status, taskParameters);
				if (!canRun)
				{
					s_logger.fine(status.toString());
				}
				return canRun;
			}
		}
		throw new PssInternalException("the controller has no rule " + ruleName);
	}

	private static AgentsVerifier newVerifier(String className) throws PssInternalException
	{
		try
		{
			return (AgentsVerifier) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new PssInternalException("cannot make the rule verifier " + className + ": " + e, e);
		}
	}
}
