package com.sydalia.shared.util.install;

import java.io.Console;
import java.io.IOException;

/**
 * Asks the user for a password twice, until both entries match. On a console the password is not echoed;
 * without one (input redirected) the lines are read from the standard input.
 */
public class PasswordReader
{
	private PasswordReader()
	{
	}

	/**
	 * @return the password; "" when the input has ended
	 */
	public static String readAndVerifyPassword(String prompt, String retypePrompt, String mismatchMessage)
	{
		while (true)
		{
			String password = read(prompt);
			if (password.equals(read(retypePrompt)))
			{
				return password;
			}
			System.out.println(mismatchMessage);
		}
	}

	private static String read(String prompt)
	{
		Console console = System.console();
		if (console != null)
		{
			char[] password = console.readPassword("%s", prompt);
			return password == null ? "" : new String(password);
		}
		System.out.print(prompt);
		System.out.flush();
		try
		{
			String line = ParametersReader.readLine(System.in);
			return line == null ? "" : line;
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
