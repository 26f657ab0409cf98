package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.FPConf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The kinds of PW data files to load: one per data folder of the configuration
 * (pw-data-load/data-load-files/data-dirs/dir*), with the default extensions of FileExtensions.
 */
public class FileTypesHolder
{
	private static FileTypesHolder s_instance = null;

	private List<FileExtensions> m_fileTypes = new ArrayList<FileExtensions>();

	private FileTypesHolder()
	{
		String[] dirs = FPConf.getConf().getConf("pw-data-load").getConf("data-load-files").getStringArray("data-dirs", "dir");
		for (int i = 0; dirs != null && i < dirs.length; i++)
		{
			FileExtensions fileType = new FileExtensions();
			fileType.dirPath = dirs[i];
			m_fileTypes.add(fileType);
		}
	}

	public static synchronized FileTypesHolder getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new FileTypesHolder();
		}
		return s_instance;
	}

	public Iterator<FileExtensions> getIterator()
	{
		return m_fileTypes.iterator();
	}
}
