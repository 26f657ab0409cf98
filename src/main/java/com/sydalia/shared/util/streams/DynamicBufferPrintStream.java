package com.sydalia.shared.util.streams;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A print stream into a memory buffer, whose content is then taken as a string.
 */
public class DynamicBufferPrintStream
{
	private final ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
	private final PrintStream m_print = new PrintStream(m_buffer, true);

	public PrintStream getPrint()
	{
		return m_print;
	}

	/**
	 * @return the text printed so far
	 */
	public String getResultString()
	{
		m_print.flush();
		return m_buffer.toString();
	}
}
