package com.sydalia.shared.ddml;

import java.io.PrintStream;

/**
 * Prints the DDML validation messages to the stream that the DDML reader set
 * (the output of the running tool), or to standard error when none is set.
 */
public class DdmlLogger
{
	private static PrintStream s_out = null;

	public static synchronized void setOutStream(PrintStream out)
	{
		s_out = out;
	}

	public static synchronized void clearOutStream()
	{
		s_out = null;
	}

	public static synchronized void println(String message)
	{
		PrintStream out = (s_out == null) ? System.err : s_out;
		out.println(message);
		out.flush();
	}
}
