package com.sydalia.shared;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.sydalia.stubs.mssql.DatabaseServer;

/**
 * Runs a tool's main as its user does: in this JVM with its output captured, or, for the tools that
 * end with System.exit, in a child JVM started from the test's working directory (the i3root copy),
 * pointed at the tests' database stand-in when one runs.
 */
public class MainRunner
{
	public static String runHere(Class<?> tool, String... args) throws Exception
	{
		// stdout is restored in finally so a throwing main does not leave the capture in place for
		// later output.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			Method main = tool.getMethod("main", String[].class);
			// The cast passes args as the single String[] parameter instead of spreading it as
			// varargs.
			main.invoke(null, (Object) args);
		}
		finally
		{
			System.setOut(saved);
		}
		return out.toString("UTF-8");
	}

	public static String runChild(Class<?> tool, String stdin, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		if (System.getProperty(DatabaseServer.PORT_PROPERTY) != null)
		{
			command.add("-D" + DatabaseServer.PORT_PROPERTY + "=" + System.getProperty(DatabaseServer.PORT_PROPERTY));
		}
		command.add(tool.getName());
		for (String arg : args)
		{
			command.add(arg);
		}
		// stderr is merged into the returned output, so callers' checks see error text as well.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (stdin != null)
		{
			process.getOutputStream().write(stdin.getBytes("UTF-8"));
		}
		// stdin is always closed, even with no input, so a child reading stdin gets end of input
		// instead of blocking.
		process.getOutputStream().close();
		InputStream in = process.getInputStream();
		// All output is read before waitFor, so a child cannot block on a full pipe. The exit code
		// is not checked; callers check the output.
		String output = new String(in.readAllBytes(), "UTF-8");
		process.waitFor();
		return output;
	}

	/** the path of a test resource file */
	public static String resource(String name) throws Exception
	{
		// Going through the URI decodes escaped characters such as spaces in the path. The
		// resource must be a plain file on the class path.
		return new File(MainRunner.class.getResource("/" + name).toURI()).getPath();
	}
}
