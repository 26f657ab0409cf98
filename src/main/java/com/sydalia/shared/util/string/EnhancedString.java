package com.sydalia.shared.util.string;

import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * A text with literal replacement and a stream view; also locale-independent case conversion.
 */
public class EnhancedString
{
	private final String m_text;

	public EnhancedString(String text)
	{
		m_text = text;
	}

	/**
	 * @return the text with every occurrence of find replaced by replace, taken literally (no regular expression)
	 */
	public String replaceAll(String find, String replace)
	{
		return m_text.replace(find, replace);
	}

	/**
	 * @return the UTF-8 bytes of the text as a stream
	 */
	public InputStream getInputStream() throws PssInternalException
	{
		try
		{
			return new ByteArrayInputStream(m_text.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PssInternalException(e);
		}
	}

	public static String upper(String text)
	{
		return text.toUpperCase(Locale.ENGLISH);
	}

	public static String lower(String text)
	{
		return text.toLowerCase(Locale.ENGLISH);
	}
}
