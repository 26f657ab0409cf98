package com.sydalia.shared.util.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that reports nothing (the parser still throws on a fatal error).
 */
public class EmptySaxErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException exception)
	{
	}

	public void error(SAXParseException exception)
	{
	}

	public void fatalError(SAXParseException exception)
	{
	}
}
