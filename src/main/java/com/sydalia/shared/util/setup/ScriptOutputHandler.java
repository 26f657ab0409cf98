package com.sydalia.shared.util.setup;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Writes the line protocol that installers and setup scripts report on the standard output, which the
 * program that runs them reads (other lines are free text):
 * <pre>
 * +PROGRESS                            once, before the first progress line, when made for progress reports
 * +&lt;current&gt; &lt;total&gt;                   progress
 * +&lt;current&gt; &lt;total&gt; &lt;PHASE&gt; &lt;STATE&gt; &lt;text&gt;  progress of a phase (STATE: START, END, ..., FAIL)
 * +FAIL                                failure, followed by the message:
 * +&lt;code&gt;:&lt;text with %name%&gt;          a message
 * +PARAM &lt;name&gt;=&lt;value&gt;                one per parameter of the message
 * +ACTION-ITEM                         an action item for the user, followed by the message
 * +&lt;key&gt; &lt;value&gt;, +SUCCESS, +           a detected value
 * +OK                                  the end of a successful run in setup mode
 * </pre>
 * Outside setup mode a successful run ends with the progress line "+100 100".
 */
public class ScriptOutputHandler
{
	private final boolean m_progressReports;
	private boolean m_progressStarted = false;
	private boolean m_setupMode = false;
	private int m_current = 0;
	private int m_total = 100;
	private String m_phase = "INIT";

	public ScriptOutputHandler()
	{
		this(false);
	}

	/**
	 * @param progressReports true when the run reports its progress: "+PROGRESS" then heads the progress lines
	 */
	public ScriptOutputHandler(boolean progressReports)
	{
		m_progressReports = progressReports;
	}

	/**
	 * @param setupMode true when a setup program runs this: the run then ends with "+OK"
	 */
	public void setSetupMode(boolean setupMode)
	{
		m_setupMode = setupMode;
	}

	/**
	 * @throws PssInternalException when the line could not be written
	 */
	public void reportProgress(int current, int total) throws PssInternalException
	{
		progress(current, total, "+" + current + " " + total);
		check();
	}

	/**
	 * @throws PssInternalException when the line could not be written
	 */
	public void reportProgress(int current, int total, String phase, String state, String text) throws PssInternalException
	{
		m_phase = phase;
		progress(current, total, "+" + current + " " + total + " " + phase + " " + state + " " + text);
		check();
	}

	/**
	 * Reports the failure of the current phase (a FAIL progress line), then the error.
	 */
	public void reportProgressError(UiMessage message)
	{
		progress(m_current, m_total, "+" + m_current + " " + m_total + " " + m_phase + " FAIL " + message.getText());
		reportError(message);
	}

	public void reportError(UiMessage message)
	{
		print("+FAIL");
		print(message.toString());
	}

	public void reportActionItem(UiMessage message)
	{
		print("+ACTION-ITEM");
		print(message.toString());
	}

	public void reportDetection(String key, String value)
	{
		print("+" + key + " " + value);
		print("+SUCCESS");
		print("+");
	}

	/**
	 * Reports the successful end of the run.
	 * @throws PssInternalException when the line could not be written
	 */
	public void done() throws PssInternalException
	{
		if (m_setupMode)
		{
			print("+OK");
		}
		else
		{
			progress(100, 100, "+100 100");
		}
		check();
	}

	private void progress(int current, int total, String line)
	{
		if (m_progressReports && !m_progressStarted)
		{
			print("+PROGRESS");
			m_progressStarted = true;
		}
		m_current = current;
		m_total = total;
		print(line);
	}

	private void print(String lines)
	{
		System.out.println(lines);
		System.out.flush();
	}

	private void check() throws PssInternalException
	{
		if (System.out.checkError())
		{
			throw new PssInternalException("Unable to write to the standard output");
		}
	}
}
