package com.sydalia.api.pwdataload;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The files of a folder whose names are &lt;prefix&gt;*&lt;ext&gt;, in the order of their names.
 */
public class FileIterator implements Iterator<File>
{
	private Iterator<File> m_files;

	/**
	 * @throws ParseException when the name pattern holds a path separator (it can only name files of the folder)
	 */
	public FileIterator(String dir, String prefix, String ext) throws ParseException
	{
		String pattern = prefix + "*" + ext;
		int separator = Math.max(pattern.indexOf('/'), pattern.indexOf('\\'));
		if (separator >= 0)
		{
			throw new ParseException("The file name pattern " + pattern + " holds a path separator", separator);
		}
		List<File> files = new ArrayList<File>();
		File[] all = new File(dir).listFiles();
		if (all != null)
		{
			Arrays.sort(all);
			for (File file : all)
			{
				String name = file.getName();
				if (file.isFile() && name.startsWith(prefix) && name.endsWith(ext))
				{
					files.add(file);
				}
			}
		}
		m_files = files.iterator();
	}

	public boolean hasNext()
	{
		return m_files.hasNext();
	}

	public File next()
	{
		return m_files.next();
	}
}
