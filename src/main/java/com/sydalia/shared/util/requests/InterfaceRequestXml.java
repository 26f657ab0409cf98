package com.sydalia.shared.util.requests;

import java.io.InputStream;

import org.jdom.Element;

/**
 * The work of one request type of a Handler; a new object serves each <request>.
 */
public interface InterfaceRequestXml
{
	/**
	 * Does the request and fills its response element.
	 */
	void doWork(Element request, Element response) throws Exception;

	/**
	 * @return the answer as a stream in place of the XML response, or null to answer with the XML
	 */
	InputStream getReturnedStream() throws Throwable;
}
