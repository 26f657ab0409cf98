package com.sydalia.shared.util;

/**
 * Literal (not regular expression) text replacement, and the level suffix of DDML entity names.
 */
public class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * @return the text with every occurrence of find replaced by replace; null when the text is null
	 *         (callers pass exception messages, which may be null)
	 */
	public static String findAndReplace(String text, String find, String replace)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace(find, replace);
	}

	/**
	 * Replaces, in the buffer itself, every occurrence of find by replace.
	 * @return the same buffer
	 */
	public static StringBuffer findAndReplace(StringBuffer buffer, String find, String replace)
	{
		int index = buffer.indexOf(find);
		while (index >= 0)
		{
			buffer.replace(index, index + find.length(), replace);
			index = buffer.indexOf(find, index + replace.length());
		}
		return buffer;
	}

	/**
	 * Replaces the suffix of a DDML entity name, its last character (the summary level literal, as
	 * StatisticsTable.getLevelLiteral takes it: PW_XXXX_STATS_H), by the given suffix (a level literal, e.g. "T").
	 * @return null when the name or the suffix is null
	 */
	public static String replaceSuffix(String name, String suffix)
	{
		if (name == null || suffix == null)
		{
			return null;
		}
		return name.substring(0, name.length() - 1) + suffix;
	}
}
