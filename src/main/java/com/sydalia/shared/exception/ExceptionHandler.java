/*
 * Logs an exception at the given level, then builds an error element holding its code, its
 * description and, for a PssInternalException, its named parameters.
 */
package com.sydalia.shared.exception;

import java.util.Enumeration;

import org.jdom.Element;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;

/**
 * Turns an exception into the &lt;error&gt; element that the GUI error dialogs read.
 */
public class ExceptionHandler
{
	/**
	 * logs the exception and returns &lt;error&gt;&lt;code/&gt;&lt;description/&gt;&lt;parameters/&gt;&lt;/error&gt;
	 */
	public static Element logAndReturnXmlError(Exception e, Logger logger, Level level)
	{
		logger.log(level, e.getMessage(), e);
		Element error = new Element("error");
		int code = (e instanceof PssInternalException) ? ((PssInternalException) e).getErrorNumber() : 0;
		// Error number 0 means none was set, so it reports -1, as does any exception that is not a
		// PssInternalException; error number 42 reports 42.
		error.addContent(new Element("code").setText(String.valueOf(code == 0 ? -1 : code)));
		// A null message falls back to toString, which names the exception class.
		error.addContent(new Element("description").setText(e.getMessage() == null ? e.toString() : e.getMessage()));
		if (e instanceof PssInternalException)
		{
			PssInternalException pe = (PssInternalException) e;
			Element parameters = new Element("parameters");
			for (Enumeration<String> names = pe.getParameterNames(); names.hasMoreElements();)
			{
				String name = names.nextElement();
				// Each parameter name becomes an element name, so JDOM rejects a name that is not
				// a valid XML name.
				parameters.addContent(new Element(name).setText(pe.getParameter(name)));
			}
			error.addContent(parameters);
		}
		return error;
	}
}
