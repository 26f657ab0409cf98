package com.sydalia.shared.util.files;

import java.util.Hashtable;

/**
 * A folder listing made by FilesHandler: its entries by file name.
 */
public class Files
{
	private Hashtable<String, FileInfo> m_files;

	Files(Hashtable<String, FileInfo> files)
	{
		m_files = files;
	}

	/**
	 * @return the entries of the folder, by file name (no folder part)
	 */
	public Hashtable<String, FileInfo> getFiles()
	{
		return m_files;
	}
}
