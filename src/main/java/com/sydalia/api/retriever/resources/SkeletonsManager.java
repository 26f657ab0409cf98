package com.sydalia.api.retriever.resources;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/*
 * Handles all the skeletons parsing
 */
public class SkeletonsManager
{
	private static final String RESOURCES_MAP_FILE_NAME = "resources-map.xml";

	private String m_resourcesFolderName;

	/**
	 * TreeMap with no comparator, so SkeletonKey must be Comparable and lookups match by
	 * compareTo, not equals.
	 */
	private TreeMap<SkeletonKey, SkeletonEntry> m_map;

	private class SkeletonEntry
	{
		public String m_column;

		public String m_fileName;

		public QueryInfo m_queryInfo;

		/**
		 * Stays null when the map element has no "special" children; checkIfSpecial relies on that
		 * null check.
		 */
		public ArrayList<SkeletonEntry> m_specials;

		public SkeletonEntry()
		{
			m_column = null;
			m_fileName = null;
			m_queryInfo = null;
			m_specials = null;
		}
	}

	/**
	 * Used only from loadQueryFromFile, which is reached only under the getQueryInfo lock.
	 */
	private SAXBuilder m_saxBuilder;

	/***
	 * Constructor for skeletons manager
	 * 
	 * @param resourcesFolderName
	 *            the resources folder */
	public SkeletonsManager(String resourcesFolderName) throws FocalPointException
	{
		m_resourcesFolderName = resourcesFolderName;
		m_map = new TreeMap<SkeletonKey, SkeletonEntry>();

		m_saxBuilder = new SAXBuilder();

		// A missing or unreadable map file makes construction fail with 9020013.
		loadResourcesMap();
	}

	/***
	 * Load all metrics from map file */
	private void loadResourcesMap() throws FocalPointException
	{
		List<Element> resourcesList = null;
		try
		{
			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(new File(m_resourcesFolderName + File.separator + RESOURCES_MAP_FILE_NAME));
			resourcesList = XMLUtility.getChildren(doc.getRootElement());
		}
		catch (Exception jdomex)
		{
			String errorCode = "9020013";
			Logger.severe(errorCode, new Object[] {getClass().getName()}, null);
			throw new FocalPointException(9020013, Logger.getLogMSG(errorCode, new Object[] {getClass().getName()}), jdomex);
		}

		// A later element with the same sphere/method/entity replaces the earlier one, since put
		// overwrites.
		for (Element currElement : resourcesList)
		{
			// Construct the skeleton key
			SkeletonKey currKey = new SkeletonKey();
			currKey.setSphere(currElement.getAttributeValue(ResourcesTags.SPHERE));
			currKey.setMethod(currElement.getAttributeValue(ResourcesTags.METHOD));
			currKey.setEntity(currElement.getAttributeValue(ResourcesTags.ENTITY));

			// Construct the skeleton data
			String fileName = currElement.getAttributeValue(ResourcesTags.FILE_NAME);
			SkeletonEntry entry = new SkeletonEntry();
			entry.m_fileName = fileName;
			List<Element> specialsList = XMLUtility.getChildren(currElement, "special");
			if (specialsList.size() > 0)
			{
				entry.m_specials = new ArrayList<SkeletonEntry>(specialsList.size());
				for (Element col : specialsList)
				{
					SkeletonEntry specialEntry = new SkeletonEntry();
					specialEntry.m_column = col.getAttributeValue("name");
					specialEntry.m_fileName = col.getAttributeValue("file-name");
					entry.m_specials.add(specialEntry);
				}
			}

			// Store the entry
			m_map.put(currKey, entry);
		}
	}

	/***
	 * Get the appropriate query skeleton to be processed. Handles special queries (e.g. work type = *)
	 * 
	 * @param key
	 *            holds all KEY info pulled out of the request
	 * @param requestElement
	 *            the xml element of the request, for special handling
	 * @param productId
	 *            the product ID
	 * @return the QueryInfo element with the skeleton info
	 * @throws FocalPointException
	 *             if file not found or other error in processing
	 */
	public synchronized QueryInfo getQueryInfo(SkeletonKey key, Element requestElement, String productId) throws FocalPointException
	{
		// The exact key is tried first, then the wildcard entity. The fallback changes the
		// caller's key, which keeps entity "*" after return.
		SkeletonEntry entry = m_map.get(key);
		if (entry == null)
		{
			key.setEntity(ResourcesTags.ENTITY_WILDCARD);
			entry = m_map.get(key);
			if (entry == null)
			{
				Logger.severe("9020014");
				throw FocalPointException.createException("9020014");
			}
		}

		try
		{
			// A matching special entry takes precedence over the parent entry's file.
			SkeletonEntry specialEntry = checkIfSpecial(requestElement, entry);

			QueryInfo query = null;
			if (specialEntry != null)
			{
				query = specialEntry.m_queryInfo;
				// Parsed lazily once and cached on the entry. Later calls reuse it, even when they
				// pass a different productId.
				if (query == null)
				{
					specialEntry.m_queryInfo = loadQueryFromFile(specialEntry.m_fileName, productId);
					query = specialEntry.m_queryInfo;
				}
			}
			else
			{
				query = entry.m_queryInfo;
				if (query == null)
				{
					entry.m_queryInfo = loadQueryFromFile(entry.m_fileName, productId);
					query = entry.m_queryInfo;
				}
			}

			// Callers get a copy so that they never modify the cached query.
			return (QueryInfo) query.createCopy();
		}
		catch (FocalPointException fe)
		{
			// FocalPointException is logged and rethrown as it is. Any other exception becomes
			// 9020015 without the original cause attached.
			Logger.severe("9020606", new Object[] {entry.m_fileName}, new Object[] {fe});
			throw fe;
		}
		catch (Exception e)
		{
			String errorCode = "9020015";
			Logger.severe(errorCode, new Object[] {entry.m_fileName}, new Object[] {e});
			throw new FocalPointException(9020015, Logger.getLogMSG(errorCode, new Object[] {entry.m_fileName}));
		}

	}

	/**
	 * The actual loading of XML file into memory
	 * 
	 * @param fileName
	 *            the name of the file in the resource folder
	 * @param productId
	 *            the product id
	 * @return the actual query info object
	 */
	private QueryInfo loadQueryFromFile(String fileName, String productId) throws JDOMException, IOException, FocalPointException
	{
		Document doc = m_saxBuilder.build(new File(m_resourcesFolderName + File.separator + fileName));
		Element rootElement = doc.getRootElement();
		Logger.finest("The resource file", new Object[] {rootElement});

		QueryInfo query = new QueryInfo(productId);
		query.parseFromXML(rootElement, productId);

		return query;
	}

	/***
	 * Check if a request is special - e.g. work_type=all
	 * 
	 * @param request
	 *            the request in the format of: columns, parameters
	 * @param parentEntry
	 *            the entry whose special entries are checked
	 * @return the special entry if it is found, null otherwise
	 */
	private SkeletonEntry checkIfSpecial(Element request, SkeletonEntry parentEntry)
	{
		SkeletonEntry rcEntry = null;
		if (parentEntry.m_specials != null)
		{
			// Specials are tried in map-file order, and the first match wins.
			for (int i = 0; (i < parentEntry.m_specials.size()) && (rcEntry == null); i++)
			{
				SkeletonEntry currEntry = parentEntry.m_specials.get(i);
				// The request must contain referral/entity and parameters children. JDOM getChild
				// returns null, so a missing one throws NullPointerException.
				String val = request.getChild("referral").getChild("entity").getText();
				// Prefix match: column "WORK_TYPE" also matches "WORK_TYPE_ID".
				if (val.indexOf(currEntry.m_column) == 0)
					rcEntry = currEntry;

				// check in params
				if (rcEntry == null)
				{
					Element currElement = request.getChild("parameters").getChild("context");
					if (currElement != null)
					{
						currElement = currElement.getChild("filter");

						// first pass checks the filter, second pass the navigation
						for (int j = 0; (j < 2) && (rcEntry == null); j++)
						{
							if (checkIfSpecialInPredicates(currElement, currEntry.m_column))
								rcEntry = currEntry;

							// The context is fetched again here because currElement now points at
							// the filter.
							if ((rcEntry == null) && (j == 0))
								currElement = request.getChild("parameters").getChild("context").getChild("navigation");
						}
					}

					// check in columns
					if (rcEntry == null)
					{
						Iterator<Element> iterator = XMLUtility.getChildrenIterator(request.getChild("columns"));
						while (iterator.hasNext() && (rcEntry == null))
						{
							Element currPredicate = iterator.next();
							val = currPredicate.getAttributeValue("key");
							if (val.indexOf(currEntry.m_column) == 0)
								rcEntry = currEntry;
						}
					}
				}
			}
		}

		return rcEntry;
	}

	/***
	 * @param conds
	 *            the predicates or the navigation
	 * @param columnName
	 *            the column name to search, e.g. WORK_TYPE
	 * @return true if column is present in predicates, false otherwise
	 */
	private boolean checkIfSpecialInPredicates(Element conds, String columnName)
	{
		boolean found = false;
		if (conds != null)
		{
			Iterator<Element> predicateElementsIterator = XMLUtility.getChildren(conds, ResourcesTags.PREDICATE).iterator();
			while (predicateElementsIterator.hasNext() && !found) // stop at the first match
			{
				Element predicateElement = predicateElementsIterator.next();
				if (predicateElement != null)
				{
					String val = predicateElement.getAttributeValue(ResourcesTags.KEY);
					if ((val != null) && (val.indexOf(columnName) == 0))
						found = true;
				}
			}

			if (!found)
			{
				Iterator<Element> predicatesElementsIterator = XMLUtility.getChildren(conds, ResourcesTags.PREDICATES).iterator();
				while (predicatesElementsIterator.hasNext() && !found)
				{
					Element predicatesElement = predicatesElementsIterator.next();
					if (predicatesElement != null)
						found = checkIfSpecialInPredicates(predicatesElement, columnName);
				}
			}
		}

		return found;
	}
}
