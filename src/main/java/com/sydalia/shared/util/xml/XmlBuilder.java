package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Parses an XML file, stream or text into a jdom document.
 */
public class XmlBuilder
{
	private final Document m_document;

	/**
	 * @param path the file's path, relative to the working directory (the i3 root) or absolute
	 */
	public XmlBuilder(String path) throws PssInternalException
	{
		this(new File(path));
	}

	public XmlBuilder(File file) throws PssInternalException
	{
		try
		{
			m_document = new SAXBuilder().build(file);
		}
		catch (Exception e)
		{
			throw new PssInternalException("Unable to parse the XML file " + file + ": " + e.getMessage(), e);
		}
	}

	public XmlBuilder(InputStream in) throws PssInternalException
	{
		try
		{
			m_document = new SAXBuilder().build(in);
		}
		catch (Exception e)
		{
			throw new PssInternalException("Unable to parse the XML stream: " + e.getMessage(), e);
		}
	}

	private XmlBuilder(Document document)
	{
		m_document = document;
	}

	/**
	 * @param xml the XML text itself
	 */
	public static XmlBuilder loadString(String xml) throws PssInternalException
	{
		try
		{
			return new XmlBuilder(new SAXBuilder().build(new StringReader(xml)));
		}
		catch (Exception e)
		{
			throw new PssInternalException("Unable to parse the XML text: " + e.getMessage(), e);
		}
	}

	public Document getDocument()
	{
		return m_document;
	}

	public Element getRoot()
	{
		return m_document.getRootElement();
	}
}
