package com.sydalia.shared.pres;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Splits the argument list of a pres command (the text between its parentheses) into its arguments.
 * Arguments are separated by the commas that are neither inside parentheses nor inside a quoted
 * literal ('...', where '' is an embedded quote); each argument is trimmed, its inner text kept as is.
 * An empty or blank list has no arguments.
 */
public class ParametersParser
{
	private Reader m_reader;

	/**
	 * @param reader the argument list, without the enclosing parentheses
	 */
	public ParametersParser(Reader reader)
	{
		m_reader = reader;
	}

	/**
	 * @return the arguments (Strings), in order
	 * @throws ParseException on unbalanced parentheses or an unterminated quoted literal
	 * @throws IOException if the reader fails
	 */
	public Vector<String> Parameters() throws ParseException, IOException
	{
		Vector<String> parameters = new Vector<String>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		boolean inQuote = false;
		int c;
		while ((c = m_reader.read()) != -1)
		{
			char ch = (char) c;
			if (inQuote)
			{
				inQuote = (ch != '\'');
			}
			else if (ch == '\'')
			{
				inQuote = true;
			}
			else if (ch == '(')
			{
				depth++;
			}
			else if (ch == ')')
			{
				if (depth == 0)
				{
					throw new ParseException("Unbalanced ')' in parameters: " + current + ch);
				}
				depth--;
			}
			else if (ch == ',' && depth == 0)
			{
				parameters.add(current.toString().trim());
				current.setLength(0);
				continue;
			}
			current.append(ch);
		}
		if (inQuote)
		{
			throw new ParseException("Unterminated quoted literal in parameters: " + current);
		}
		if (depth > 0)
		{
			throw new ParseException("Missing ')' in parameters: " + current);
		}
		String last = current.toString().trim();
		if (parameters.size() > 0 || last.length() > 0)
		{
			parameters.add(last);
		}
		return parameters;
	}
}
