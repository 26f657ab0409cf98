package com.sydalia.shared.util.install;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Reads the parameters that an installer or a request gets on its input: one `name value` line each.
 * The name ends at the first blank; the value is the rest of the line (it may hold blanks or be empty).
 * The parameters end at an empty line or at the end of the stream. Nothing is read beyond the empty line,
 * so an installer can go on to prompt on the same stream (e.g. for a missing password).
 */
public class ParametersReader
{
	private ParametersReader()
	{
	}

	/**
	 * @param out where the reason is written when the input cannot be read; may be null
	 * @return the parameters by name, or null when none was sent or the input cannot be read
	 */
	public static Hashtable<String, String> parseParameters(InputStream in, PrintStream out)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		try
		{
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
			{
				int blank = line.indexOf(' ');
				if (blank < 0)
				{
					parameters.put(line, "");
				}
				else
				{
					parameters.put(line.substring(0, blank), line.substring(blank + 1));
				}
			}
		}
		catch (IOException e)
		{
			if (out != null)
			{
				out.println("Unable to read the parameters: " + e.getMessage());
			}
			return null;
		}
		return parameters.isEmpty() ? null : parameters;
	}

	/**
	 * Reads one UTF-8 line, byte by byte so that nothing after it is consumed.
	 * @return the line without its end ("\n" or "\r\n"), or null at the end of the stream
	 */
	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b == -1)
		{
			return null;
		}
		while (b != -1 && b != '\n')
		{
			line.write(b);
			b = in.read();
		}
		String text = line.toString("UTF-8");
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
