package com.sydalia.shared.util.command;

import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An operating-system command line run to its end, its standard output kept (its standard error goes to ours).
 */
public class Command
{
	private final String m_commandLine;
	private final String[] m_arguments;
	private String m_stdout = "";

	/**
	 * @param commandLine the program and its arguments, separated by blanks
	 */
	public Command(String commandLine)
	{
		this(commandLine.trim().split("\\s+"));
	}

	/**
	 * @param arguments the program and its arguments, each whole, blanks included
	 */
	public Command(String[] arguments)
	{
		m_arguments = arguments;
		m_commandLine = String.join(" ", arguments);
	}

	/**
	 * Runs the command and waits for its end.
	 */
	public void run() throws PssInternalException
	{
		try
		{
			ProcessBuilder builder = new ProcessBuilder(m_arguments);
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process process = builder.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] bytes = new byte[4096];
			int count;
			while ((count = in.read(bytes)) != -1)
			{
				out.write(bytes, 0, count);
			}
			process.waitFor();
			m_stdout = out.toString();
		}
		catch (IOException e)
		{
			throw new PssInternalException("Unable to run the command " + m_commandLine + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new PssInternalException("Interrupted while running the command " + m_commandLine, e);
		}
	}

	/**
	 * @return what the command wrote to its standard output ("" before run)
	 */
	public String getStdout()
	{
		return m_stdout;
	}
}
