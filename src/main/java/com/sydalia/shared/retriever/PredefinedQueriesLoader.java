package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class loads the {@link Element} of predefined queries XML files
 * to {@link #files_ht}.
 * 
 * The location of the predefined queries XML files is read from the registry;
 * a default location is used if the registry cannot be read.
 */
public class PredefinedQueriesLoader
{
	/** The registry path of the location of the predefined queries XML files */
	private static final String FILE_URL = "registry/products/pw/parameters/predefined-queries-location";
	/**
	 * This key is read from the properties built out of the registry response.
	 */
	private static final String PREDEFINED_LOCATION = "predefined-queries-location";
	
    protected Logger log = LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA",null, null, false, null, null);
    
	/** The instance of the predefined queries loader */
    private static PredefinedQueriesLoader pdl = null;
    
    /** A Hashtable containing the queries file name as key, and the {@link Element}
     *  representing the root element of the file 
     */
    private static Hashtable<String, Element> files_ht = new Hashtable<>();
    
    private String xmlLocation = null;

    /**
     * If reading the registry fails for any reason, a fixed relative location is used and the
     * failure is not logged.
     */
    private PredefinedQueriesLoader()
    {
    	try {
    		RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/predefined_queries_loader.backup");
            rrb.addGet(2, FILE_URL);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            Properties locations = RetrieverRegistryHelper.transformResponseToProerties(rh, 2);
            // getProperty returns null when the key is absent. The later path concatenation then
            // starts with the text "null".
            xmlLocation = locations.getProperty(PREDEFINED_LOCATION);
    	}
        catch (Exception e) {
		    	xmlLocation = "products/dbms/files/predefined_queries/";
		      
	        }
    }

    
    /**
     * Synchronized so that only one loader is created and the registry is read only once.
     */
    public static synchronized PredefinedQueriesLoader getInstance()
	{
		if(null == pdl)  
			pdl = new PredefinedQueriesLoader();
		
		return pdl;
	}
    
	/**
	 * Put to the hash table an {@link Element} of the predefined query file
	 * currently needed.
	 * 
	 * @param pathToLook			The predefined queries XML files location.
	 * @param fileName				The currently needed predefined queries file.
	 */
    private void setHashTable(String pathToLook, String fileName) throws RetrieverException
    {
    	try
    	{	
    		// Get the xml file's root Element
    		SAXBuilder builder = new SAXBuilder();
    		// The location is used as a plain prefix, so it must end with a path separator, as the
    		// fallback location does.
    		Document doc = builder.build(pathToLook + fileName);
    		Element root = doc.getRootElement();
    		
    		// Add to the hashtable
    		files_ht.put(fileName, root);
    		log.finer("file " + pathToLook + fileName + " was added to files hash table");
    	}
    	catch(JDOMException e){
                  // Parse errors and read errors become the same RetrieverException message,
                  // naming the full path.
                  throw new RetrieverException(this.log.getMSGTranslation("2050116",null,new Object[]{(pathToLook+fileName)}), e);
                }
    	catch(IOException e){
                  throw new RetrieverException(this.log.getMSGTranslation("2050116",null,new Object[]{(pathToLook+fileName)}), e);
               }
    }
    
    
    
    /**
     * Returns an {@link Element} of the predefined query file by given file name.     
     * 
     * @param fileName			The predefined queries file name.
     * @return The {@link Element} correlated with the given predefined query file.
     * @throws RetrieverException
     */
    public synchronized Element getElement(String fileName)
    throws RetrieverException
    {
    	// Files are parsed on first request and cached by name. A file that failed to load is
    	// tried again on the next request.
    	if(!files_ht.containsKey(fileName)){
    		setHashTable(this.xmlLocation, fileName);
    	}
    	return files_ht.get(fileName);
    }
    
    public synchronized void refresh(){
      // The cache is replaced, so files are parsed again on their next request. The location is
      // not read again from the registry.
      files_ht = new Hashtable<String, Element>();
    }
    
}
