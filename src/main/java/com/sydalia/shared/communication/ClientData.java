package com.sydalia.shared.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The data of one exchange with a focal point: the request document that is sent, or the answer
 * that came back (a stream, parsed on demand). A ClientData made from a document with no answer
 * attached gives that document as its returned XML.
 */
public class ClientData
{
	private Document m_document = null;
	private InputStream m_returnedStream = null;
	private boolean m_returnedParsed = false;

	public ClientData(Document doc)
	{
		m_document = doc;
	}

	/**
	 * an answer whose body is read from returnedStream
	 */
	ClientData(InputStream returnedStream)
	{
		m_returnedStream = returnedStream;
	}

	/**
	 * @return the request document serialized (UTF-8)
	 */
	byte[] getRequestBytes() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new XMLOutputter().output(m_document, bytes);
		return bytes.toByteArray();
	}

	/**
	 * @return the answer body (always the same stream), or null when no answer is attached
	 */
	public InputStream getReturnedInputStream()
	{
		return m_returnedStream;
	}

	/**
	 * @return the answer parsed as XML (null for an empty answer), or the document this object was
	 *         made from when no answer is attached
	 */
	public Document getReturnedXml() throws CommunicationException
	{
		if (m_returnedStream != null && !m_returnedParsed)
		{
			m_returnedParsed = true;
			try
			{
				PushbackInputStream in = new PushbackInputStream(m_returnedStream);
				int first = in.read();
				if (first != -1)
				{
					in.unread(first);
					m_document = new SAXBuilder().build(in);
				}
				in.close();
			}
			catch (Exception e)
			{
				throw new CommunicationException("cannot read the answer as XML: " + e.getMessage(), e);
			}
		}
		return m_document;
	}
}
