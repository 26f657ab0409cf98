package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Title: InstallParamsManager</p>
 * <p>Description: Manages the Installation parameters from the Registry.</p>
 */
public class InstallParamsManager
{
	public static final String PARAMS_URL = "registry/products/pw/focalpoint/";
	public static final String TMP_PARAMS_URL = "products/dbms/files/tmp/pw_params.backup";
	
	/**
	 * Static maps shared by every instance. The getters hand out these live maps, so a caller's
	 * changes are seen everywhere.
	 */
	private static HashMap<String, String> paramsHash = new HashMap<String, String>();
	private static HashMap<String, String> installedHash = new HashMap<String, String>();
	private static HashMap<String, String> customSpecificParamsHash = new HashMap<String, String>(); 
	
	/**
	 * This constructor will set the installation parameters
	 * from the Registry to the hashtable.
	 * @throws PssInternalException
	 */
	public InstallParamsManager() throws PssInternalException
	{
		// The registry is read only while the parameters are still empty. If the database section
		// is empty, it is read again on every construction.
		if (paramsHash.isEmpty())
		{
			this.readFromRegistry();
		}
	}

	/**
	 * @param refresh Whether to re-read the parameters from the registry.
	 * @throws PssInternalException
	 */
	public InstallParamsManager(boolean refresh) throws PssInternalException
	{
		// With refresh false nothing is read, and the getters return whatever an earlier read
		// left, possibly nothing.
		if (refresh)
		{
			this.readFromRegistry();
		}
	}
	
	/**
	 * This constructor will set the customer specific parameters
	 * (parameters that are not taken from the registry) 
	 * @param path
	 * @throws PssInternalException
	 */
	public InstallParamsManager(String path) throws PssInternalException
	{
		// A null or empty path falls back to the default customer-specific file.
		if(path == null || path.equals(""))
		{
			path = "products/i3fp/install/pw-manual-schemas/customer-specific-params.xml";
		}
		// This map is never cleared. Files read later add to it and overwrite keys with the same
		// name.
		readCustomerSpecificParams(path);
	}

	/**
	 * Gets from the registry the focalpoint params and 
	 * inserts them to the hashtable.
	 */
	private void readFromRegistry() throws PssInternalException
	{
		Element paramsEl = QuickRegistry.getTree(PARAMS_URL,TMP_PARAMS_URL);
		// Only the installed map is cleared. Database keys no longer in the registry stay in
		// paramsHash from earlier reads.
		installedHash.clear();

		Element databaseParamsEl = paramsEl.getChild("database");
		List databadeParamList = XMLUtility.getChildren(databaseParamsEl);
		Iterator databaseParamsIter = databadeParamList.iterator();
		Element currEl;	
			
		while(databaseParamsIter.hasNext())
		{			
			currEl = (Element)databaseParamsIter.next();
			// A repeated element name keeps the last value.
			paramsHash.put(currEl.getName(),currEl.getValue());
		}				
			
		Element installedEl = paramsEl.getChild("installed");
		// The installed section is optional. When it is missing, the installed map stays empty
		// after the clear above.
		if(installedEl != null)
		{
			List installedList = XMLUtility.getChildren(installedEl);
			Iterator installedIter = installedList.iterator();

			while(installedIter.hasNext())
			{			
				currEl = (Element)installedIter.next();
				installedHash.put(currEl.getName(),currEl.getValue());
			}
		}
	}
	
	private void readCustomerSpecificParams(String paramsPath) throws PssInternalException
	{
		Element paramsEl = new XmlBuilder(paramsPath).getRoot();

		Element databaseParamsEl = paramsEl.getChild("database");
		List databadeParamList = XMLUtility.getChildren(databaseParamsEl);
		Iterator databaseParamsIter = databadeParamList.iterator();
		Element currEl;	
			
		while(databaseParamsIter.hasNext())
		{			
			currEl = (Element)databaseParamsIter.next();
			customSpecificParamsHash.put(currEl.getName(),currEl.getValue());
		}				
	}

	/**
	 * Removes the key and its fields from the "installed"
	 * section of the registry.
	 * @param product Product to be removed.
	 * @throws PssInternalException Thrown if registry-error occurs. 
	 */
	public static synchronized void removeInstalled(String product) throws PssInternalException
	{
		// Removes the entry from the registry only. The in-memory installed map keeps it until the
		// next registry read.
		QuickRegistry.delete(PARAMS_URL+"installed/"+product+"/");
	}
	
	/**
	 * Gets the params from the registry.
	 * @return HashMap Contains the installation parameters.
	 */
	public HashMap<String, String> getParams()
	{
		return paramsHash;
	}
	
	/** 
	 * Gets the installed parameters from the registry.
	 * @return HashMap Contains the installed parameters.
	 */
	public HashMap<String, String> getInstalled()
	{
		return installedHash;
	}
	
	/**
	 * Gets the customer specific parameters.
	 * @return HashMap Contains the customer specific parameters.
	 */
	public HashMap<String, String> getCustomerSpecificParams()
	{
		return customSpecificParamsHash;
	}
}
