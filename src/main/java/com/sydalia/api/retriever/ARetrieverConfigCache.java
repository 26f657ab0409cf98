package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache of retriever configuration read from XML files: when it is made, every file of its folder
 * (relative to the working directory, the i3 root) whose name ends with its filter string is loaded
 * by the subclass into entries keyed by ARetrieverConfigCacheKey.
 */
public abstract class ARetrieverConfigCache
{
	private String m_cacheXmlFolderName;
	private String m_fileNameFilterString;
	private Map<ARetrieverConfigCacheKey, Object> m_cache = new Hashtable<ARetrieverConfigCacheKey, Object>();

	/**
	 * @throws FocalPointException when the folder cannot be listed or a file cannot be loaded
	 */
	protected ARetrieverConfigCache() throws FocalPointException
	{
		initConfigXmlFolderName();
		initFileNameFilterString();
		File[] files = new File(m_cacheXmlFolderName).listFiles();
		if (files == null)
		{
			throw new FocalPointException(9020013, "Cannot list the configuration folder " + m_cacheXmlFolderName);
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(m_fileNameFilterString))
			{
				loadCacheFromXml(files[i]);
			}
		}
	}

	/** sets the folder of the cache's files (setCacheXmlFolderName) */
	protected abstract void initConfigXmlFolderName();

	/** sets the end of the names of the cache's files (setFileNameFilterString) */
	protected abstract void initFileNameFilterString();

	protected abstract void loadCacheFromXml(File xmlConfigFile) throws FocalPointException;

	protected void setCacheXmlFolderName(String folderName)
	{
		m_cacheXmlFolderName = folderName;
	}

	protected void setFileNameFilterString(String filterString)
	{
		m_fileNameFilterString = filterString;
	}

	protected void addToCache(ARetrieverConfigCacheKey key, Object value)
	{
		m_cache.put(key, value);
	}

	/**
	 * @return the value cached for the key, null when there is none
	 */
	protected Object getCachedValue(ARetrieverConfigCacheKey key)
	{
		return m_cache.get(key);
	}

	/**
	 * @return an iterator over the cache's entries (Map.Entry of key and value)
	 */
	protected Iterator<Map.Entry<ARetrieverConfigCacheKey, Object>> getCacheEntriesIterator()
	{
		return m_cache.entrySet().iterator();
	}
}
