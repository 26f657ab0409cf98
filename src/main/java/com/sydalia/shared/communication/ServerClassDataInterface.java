package com.sydalia.shared.communication;

import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;

/**
 * One request as a handler sees it: the request body and the answer body.
 */
public interface ServerClassDataInterface
{
	/** @return the raw request body */
	InputStream getInputStream();

	/** @return the request body parsed as XML (parsed once; later calls give the same document) */
	Document getXml() throws CommunicationException;

	/** @return the stream of the answer body; what is written goes to the client */
	OutputStream getOutputStream();

	/** writes the document as the answer (UTF-8) */
	void putXml(Document doc) throws CommunicationException;
}
