package com.sydalia.shared.retriever;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A retriever request is not valid XML for the retriever: a missing element or attribute,
 * a value of the wrong type.
 */
public class RetrieverXMLException extends RetrieverException
{
	public RetrieverXMLException(String message)
	{
		super(message);
	}

	public RetrieverXMLException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param message the text of the error
	 * @param element the request element in error
	 * @return the text followed by the element as XML
	 */
	public static String toMessage(String message, Element element)
	{
		return message + " in element: " + new XMLOutputter().outputString(element);
	}
}
