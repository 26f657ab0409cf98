package com.sydalia.shared.exception;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The checked exception of the PW framework: a message, an optional cause, an error number
 * that the GUI maps to its dialogs, and named parameters that the error dialog shows.
 */
public class PssInternalException extends Exception
{
	private int m_errorNumber = 0;
	private Hashtable<String, String> m_parameters = new Hashtable<String, String>();

	public PssInternalException(String message)
	{
		super(message);
	}

	public PssInternalException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public PssInternalException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PssInternalException(Throwable cause, String message)
	{
		super(message, cause);
	}

	public PssInternalException(int errorNumber, String message)
	{
		super(message);
		m_errorNumber = errorNumber;
	}

	public int getErrorNumber()
	{
		return m_errorNumber;
	}

	public void setErrorNumber(int errorNumber)
	{
		m_errorNumber = errorNumber;
	}

	public void setParameter(String name, String value)
	{
		m_parameters.put(name, value == null ? "" : value);
	}

	/**
	 * @return the parameters set on this exception, by name
	 */
	public Enumeration<String> getParameterNames()
	{
		return m_parameters.keys();
	}

	public String getParameter(String name)
	{
		return m_parameters.get(name);
	}

	/**
	 * prints the messages of this exception and of its causes, then the stack trace
	 */
	public void printMessageStackTrace(PrintWriter print)
	{
		print.println(getMessage());
		for (Throwable cause = getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause())
		{
			print.println("Caused by: " + cause);
		}
		printStackTrace(print);
		print.flush();
	}
}
