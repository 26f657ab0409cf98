package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Holds one IExecuter per product and datasource, read from "executers.xml" files in the
 * "executers" folder.
 */
public class ExecutersCache extends ARetrieverConfigCache {
	
	private static final String EXECUTERS_CONFIG_FOLDER_NAME = "executers";
	private static final String EXECUTERS_CONFIG_FILE_FILTER_STRING = "executers.xml";
	
	private static final String EXECUTER_DATASOURCE_ATTRIBUTE = "datasource";
	
	private static final String EXECUTER_CLASS_ATTRIBUTE = "class";

	//	singleton instance of this cache
	private static ExecutersCache m_instance = null;
	
	/**
	 * Hidden, for Singleton Design Pattern.
	 */
	private ExecutersCache() throws FocalPointException {
		super();
	}
	
	public static ExecutersCache getInstance() throws FocalPointException {
		
		// Created on first use. If the constructor throws, m_instance stays null and the next call
		// tries again.
		if (m_instance == null) {
			m_instance = new ExecutersCache();
		}
		
		return m_instance;
	}

	protected void initConfigXmlFolderName() {
		
		setCacheXmlFolderName(EXECUTERS_CONFIG_FOLDER_NAME);
	}

	protected void initFileNameFilterString() {
		
		setFileNameFilterString(EXECUTERS_CONFIG_FILE_FILTER_STRING);
	}
	
	protected void loadCacheFromXml(File xmlConfigFile) throws FocalPointException {
		
		Document doc = null;
		
		try {
		
			//	Build the JDOM parser
			SAXBuilder saxBuilder = new SAXBuilder();
			//	do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			//	parse the document
			doc = saxBuilder.build(xmlConfigFile);
			
			//	Get the root element and its children iterating object
			Iterator<?> docIterator = doc.getRootElement().getChildren().iterator();
			
			//	While there are elements to process
			while (docIterator.hasNext()) {
				
				//	get the next "executer" element
				Element executerElement = (Element)docIterator.next();
				
				//	get product ID
				String productId = executerElement.getAttributeValue("product");
				
				//	get the datasource name
				String datasource = executerElement.getAttributeValue(EXECUTER_DATASOURCE_ATTRIBUTE);
				
				//	get the executer class name
				Element executerClassElement = executerElement.getChild(EXECUTER_CLASS_ATTRIBUTE);
				// A missing class child makes this throw. The outer catch then fails the whole
				// file, although entries read before it stay cached.
				String executerClassName = executerClassElement.getText();
				
				Class<?> executerClass = null;
				IExecuter executer = null;
				
				//	try to resolve the executer class by name
				try {
					// An unknown class name is logged at finest and its entry skipped, without
					// failing the file.
					executerClass = Class.forName(executerClassName);
				} catch (ClassNotFoundException e) {
					executerClass = null;
				}
				
				//	the executer class was found
				if (executerClass != null) {
					
					//	try to instantiate it
					try {
						// The class needs a public no-argument constructor and must implement
						// IExecuter. Otherwise the failure is logged as severe and the entry
						// skipped.
						executer = (IExecuter) executerClass.newInstance();
					} catch (Exception e) {
						Logger.severe("9020604", new Object[] {executerClassName, "executer"}, null);
						executer = null;
					}
					
					//	adjust the cache
					if (executer != null) {
						// addExecuter drops entries lacking a product or datasource attribute
						// without logging.
						addExecuter(productId, datasource, executer);				
					}
				} else {
					Logger.finest("9020605", new Object[] {executerClassName, "executers"});
				}
			}
		} catch(Exception jdomex) {
			
			// Any other parse or element error aborts loading of this file with code 9020013,
			// keeping the cause.
			String errorCode = "9020013";
			Logger.severe(errorCode, new Object[] { this.getClass().getName() }, null);
			throw new FocalPointException(9020013, Logger.getLogMSG(errorCode, new Object[] { this.getClass().getName() }), jdomex);
		}
	}

	/**
	 * This method is the visible public interface for this cache.  Return the Executer
	 * object for the given product and datasource.
	 * @param productId
	 * @param datasource
	 * @return the IExecuter instance for this product and datasource
	 */
	public IExecuter getExecuter(String productId, String datasource) {
		//	create key for this config cache entry
		ExecuterConfigCacheKey key = new ExecuterConfigCacheKey(productId, datasource);
		//	get the executer object from the cache.
		IExecuter executer = (IExecuter) getCachedValue(key);
		
		//	fall back to the psai executer for this datasource when the
		//	product has none of its own
		if (executer == null)
		{
			// A product-specific executer wins. Otherwise the "psai" entry for the same datasource
			// is used, and null is returned if neither exists.
			ExecuterConfigCacheKey apiExecuterKey = new ExecuterConfigCacheKey("psai", datasource);
			executer = (IExecuter) getCachedValue(apiExecuterKey);
		}
		
		return executer;
	}
	
	private void addExecuter(String productId, String datasourceName, IExecuter executer) {
		
		if (productId != null && datasourceName != null && executer != null) {
			ExecuterConfigCacheKey key = new ExecuterConfigCacheKey(productId, datasourceName);
			addToCache(key, executer);
		}
	}
	
	private void printCache() {	
		
		//	instantiate an iterator on the cache entries
		Iterator<?> it = getCacheEntriesIterator();
		//	while there is another element
		while (it.hasNext()) {
			//	get the next pair
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
			//	get the executer key
			String executerName = (String)entry.getKey();
			//	get the Executer object
			IExecuter executer = (IExecuter)entry.getValue();
			
			System.out.println("Printing cache");
			System.out.println("executer name: " + executerName);
			System.out.println("executer object: " + executer);
		}	//	while there is another element
	
	}
	
	/**
	 * Builds the cache and prints its entries to standard output for manual checking.
	 */
	public static void main(String[] args) {
		
		try {
			ExecutersCache cache = ExecutersCache.getInstance();
			cache.printCache();
		} catch (Exception e) {
			System.err.println("Exception ... :-(");
			e.printStackTrace();
		}
	}
}
