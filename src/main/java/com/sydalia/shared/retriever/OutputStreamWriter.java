package com.sydalia.shared.retriever;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Writes the pieces of a retriever answer (text and elements, in UTF-8) to the answer stream.
 * Each piece is written whole: the writers of the queries that run at once on one stream
 * lock the stream itself.
 */
public class OutputStreamWriter
{
	private OutputStream m_os;

	public OutputStreamWriter(OutputStream os)
	{
		m_os = os;
	}

	public void writeOutput(String text) throws RetrieverException
	{
		try
		{
			byte[] bytes = text.getBytes("UTF-8");
			synchronized (m_os)
			{
				m_os.write(bytes);
				m_os.flush();
			}
		}
		catch (IOException e)
		{
			throw new RetrieverException("Failed to write the retriever answer", e);
		}
	}

	public void writeOutputElement(Element element) throws RetrieverException
	{
		writeOutput(new XMLOutputter().outputString(element));
	}
}
