package com.sydalia.shared.pres;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Holds the pres properties, mapping each command name to the class name that implements it. They
 * are static, so all instances share one load.
 */
public class Configuration {
	public static final Logger logger = LogService.loadLogger("com.sydalia.shared.pres", null, "IN", "INBA", null, null, false, null);
	
	/** Backup file passed to the Registry request builder.*/
	public static final String PRES_TEMP_FILE   = "products/dbms/files/tmp/pres_file.backup";

	/** Registry access key of the pres log parameters.*/
	public static final String PRES_REGISTRY  = "registry/products/pw/pres/parameters/log/";
	
	/** This is Registry access key to read pres properties file location.*/
	public static final String PRES_FILE  = "registry/products/pw/pres/parameters/properties-file-loc/";
	
	/** Property name of the pres properties file location in the Registry response.*/	
	public static final String PRES_FILE_SHORT  = "properties-file-loc";
	
	/**
	 * Set only after a successful load, so a failed load is retried by the next constructor call.
	 */
	static boolean propertiesAlreadyRead = false;
	static Properties presProperties;
	
	public Configuration() throws PresException{
		readProperties();
	}
	
	/**
	 * This method will check Registry for the properties file and will go to that file to read properties.
	 * If Registry is not responding, properties file will be taken from 'products/dbms/files/pres/pres.properties' location.
	 */
	private synchronized void readProperties() throws PresException{
		if(propertiesAlreadyRead){
			return;
		}
		
		String fileName = null;
		try{
			RegistryRequestBuilder rrb = new RegistryRequestBuilder(PRES_TEMP_FILE);
			rrb.addGet(2, PRES_FILE);
			RegistryResponseHandler rh = rrb.sendRequestToFocal();
			Properties file = PresRegistryHelper.transformResponseToProerties(rh,2);
			// When the Registry has no answer for id 2, the helper returns null and this line
			// throws. Like any other lookup failure, that falls back to the default file below.
			fileName = file.getProperty(PRES_FILE_SHORT); 
		} catch(Exception e){
			logger.log(Level.WARNING, "2050140", null, null, e);
			fileName = "products/dbms/files/pres/pres.properties";//in case focal doesn't respond.
		}
		
		presProperties = new Properties();
		try{
			presProperties.load(new FileInputStream(fileName));
		} catch(Exception e){
			logger.log(Level.SEVERE, "2050141", null, new Object[]{fileName}, e);
			throw new PresException(logger.getMSGTranslation("2050141", null, new Object[]{System.getProperty("user.dir") + fileName}), e);
		}
		propertiesAlreadyRead = true;
	}
	
	/**
	 * Returns null for a command name that is not in the file.
	 */
	public String getClassName(String command){
		return presProperties.getProperty(command);
	}
	
	/**
	 * Loads the pres properties directly from the given file.
	 *  
	 * @param fileName
	 * @throws Exception
	 */
	public static void setPresProperties(String fileName) throws Exception{
		// Skips the Registry and marks the properties as loaded, so later constructors keep these
		// instead of reading again.
		presProperties = new Properties();
		presProperties.load(new FileInputStream(fileName));
		propertiesAlreadyRead = true;
	}
	
}
