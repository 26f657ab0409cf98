package com.sydalia.shared.util.ui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message for the user interface: a code, a text with %name% placeholders (empty when the code's text
 * comes from the user interface's own catalogue) and the values of the placeholders.
 * Its text form is the message part of the output protocol (see ScriptOutputHandler):
 * <pre>
 * +&lt;code&gt;:&lt;text&gt;
 * +PARAM &lt;name&gt;=&lt;value&gt;   (one line per parameter, in the order they were set)
 * </pre>
 */
public class UiMessage
{
	private final int m_code;
	private final String m_text;
	private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();

	public UiMessage(int code)
	{
		this(code, "");
	}

	public UiMessage(int code, String text)
	{
		m_code = code;
		m_text = text;
	}

	/**
	 * @throws IllegalArgumentException when the value is null
	 */
	public void setParameter(String name, String value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("No value for the parameter " + name + " of message " + m_code);
		}
		m_parameters.put(name, value);
	}

	/**
	 * Like setParameter, but a null value is set as "".
	 */
	public void setParameterSafe(String name, String value)
	{
		setParameter(name, value == null ? "" : value);
	}

	/**
	 * @return the text, placeholders not filled
	 */
	public String getText()
	{
		return m_text;
	}

	/**
	 * @return the message lines of the output protocol, separated by line separators (no trailing one)
	 */
	@Override
	public String toString()
	{
		StringBuilder lines = new StringBuilder("+").append(m_code).append(':').append(m_text);
		Iterator<Map.Entry<String, String>> parameters = m_parameters.entrySet().iterator();
		while (parameters.hasNext())
		{
			Map.Entry<String, String> parameter = parameters.next();
			lines.append(System.lineSeparator()).append("+PARAM ").append(parameter.getKey()).append('=').append(parameter.getValue());
		}
		return lines.toString();
	}
}
