/*
 * Removes an installed product's database schema and its installation records, using an XML
 * control file that lists DDML files. removeSchema runs the stages in order. First a parameter
 * step, either interactive prompts or a parameter stream, fills the connection fields and uses a
 * short-lived connection to learn whether partitions are in use. Then readDdmlFiles parses the
 * control file into four index-aligned vectors plus lists of uninstall classes and service
 * commands. Then removeEntireSchema runs those classes, drops each DDML file's tables in reverse
 * order, runs the service commands and, for the pw product, drops a control table;
 * removeControlFiles last renames the control file and removes the product from the installed
 * list. Each stage returns false to stop the chain, usually after it reports an error or a
 * completion message through the shared ScriptOutputHandler.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.install.PasswordReader;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * One instance serves one removal run: the fields are filled stage by stage, and later stages read
 * what earlier ones set, so the stages must run in the order removeSchema uses.
 */
public class SchemaUnInstaller
{
	// The input and output streams.
	private InputStream		m_in;
	/**
	 * A null m_in makes setInputParameters take parameters from InstallParamsManager instead of
	 * parsing the stream; m_out goes to the stream parser for its own messages.
	 */
	private PrintStream m_out;
    
	// Database connection parameters.
	private String m_host = null;
	/**
	 * Used as the database name in the JDBC URL; getConnectionFromDriver uses it only for oracle
	 * and udb and uses "master" otherwise.
	 */
	private String m_sid = null;
	private String m_srvName = null;
    /**
     * Stays null on the MSSQL path, which makes removeEntireSchema pass port 0 to the URL builder.
     */
    private String m_port = null;
    private String m_instanceName =null;
	/**
	 * Both parameter setters copy the regular user ID and password into these DBA fields, so a
	 * "DBA" step connects with the same credentials.
	 */
	private String m_dbaUserid = null;
	private String m_dbaPassword = null;
    private String m_userid = null;
    private String m_dbmsType = null;
	private String m_password = null;
	/**
	 * Only a value equal to "Windows", ignoring case, lets removeServices run the service
	 * commands.
	 */
	private String m_osFlavor = null;
	private String m_requestedProduct = null;
    /**
     * Overwritten from the database before the DDML files are read, because DdmlFileReader takes
     * it as input.
     */
    private boolean m_usePartitions = true;
    /**
     * Only setInputParameters sets this from the database, so in manual mode it stays null when
     * passed to DdmlFileReader.
     */
    protected String m_dbmsVersion = null;
    private String m_installationType = null;
    


	// The DDML file name.
	private String m_ddmlName = null;
	/**
	 * Product key used in the DDML file name, passed to the uninstall classes and compared with
	 * "pw". It is upper case in stream mode and lower case in manual mode, so comparisons with it
	 * ignore case.
	 */
	private String m_shortDdmlName = null;
	// Parameters.
	private Map<String, String> m_parameters = null;

	// DBA was connected.
	private boolean	m_dbaConnected = false;

	// JDBC Driver.
	private Driver	m_driver = null;

	// JDBC URL.
	private String	m_url = null;

	// Indicate if we're running in manual (interactive) mode.
	private boolean	m_manualMode = false;
	
	/** logger */
	private Logger m_logger;	

    // Tables to create.
    private Vector<Tables> m_tables;
	// Uninstall description for above tables.
	private Vector<String> m_uninstall_descriptions;
	// User for whom to connect.
	private Vector<String> m_users;
	// The prudct name.
	private Vector<String> m_products;
	
	/** uninstallation commands */
	private List<Element> m_uninstallClasses;
	/**
	 * Elements of the uninstall-service tag; removeServices reads the "description" and "command"
	 * attribute of each.
	 */
	private List<Element> m_serviceClasses;


	// DBMS version.
	private static String m_dbVersion = "8.0";

	// Uninstall description used in ddml file.
	private static final String UNINSTALL_DESC_ATTR = "uninstall-description";
	// Uninsatll step.
	private static final String STEP_UNINSTALL = "DROP";
	// Uninstall event.
	private static final String EVENT_UNINSTALL = "UNINSTALL";
	
	// constants
	private final static String UNINSTALL_CALSS_TAG = "uninstall-class";
	private final static String UNINSTALL_SERVICE_TAG = "uninstall-service";
	
	// Sax Default Driver Value
	private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";

	/**
	 * A new builder is created on each readDdmlFiles call, using the Xerces SAX parser class named
	 * in the constant.
	 */
	private SAXBuilder	m_builder;

	/**
	 * Shared progress and error sink; every stage reports through it, and removeEntireSchema
	 * places its steps on a 0–100 scale.
	 */
	protected ScriptOutputHandler m_outputHandler = new ScriptOutputHandler(true);
	

	//**********************************************************************************************
	// Name: SchemaUnInstaller(InputStream iIn, PrintStream iOut, boolean iManualMode, String requestedProduct)
	// Description: Constructor
	// Arguments:   iIn - The input stream.
	//				iOut - The output stream.
	//			    iManualMode - Whether to run in manual (interactive) mode.
	//				requestedProduct - The product to uninstall.
	// Returns:
	// Throws:
	//**********************************************************************************************
	public SchemaUnInstaller(InputStream iIn, PrintStream iOut, boolean iManualMode, String requestedProduct)
	{
		// Copy arguents.
		m_manualMode = iManualMode;
		// m_in decides between stream mode and direct mode only when manual mode is off; manual
		// mode prompts on System.in instead.
		m_in = iIn;
		m_out = iOut;
        
        // Create tables vectors.
		m_tables = new Vector<Tables>();
		m_uninstall_descriptions = new Vector<String>();
		m_users = new Vector<String>();

		// Cache the requested product.
		m_requestedProduct = requestedProduct;
        // m_tables, m_uninstall_descriptions, m_users and m_products are filled together in
        // getObjects, one element per DDML file, so one index refers to the same file in all four.
        m_products = new Vector<String>();
		// get the logger service
		m_logger = LogService.loadLogger("com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null, false, null);
		
	}

	/**
	 * This method reports an error to the progress output handler.
	 */
	private void reportError(UiMessage message)
	{
		// Errors go to the progress handler, not to m_out, so a caller watching progress sees
		// them.
		m_outputHandler.reportProgressError(message);
	}



	//**********************************************************************
	// Name: setManualInputParameters
	// Input Arguments:
	// Return Value: true on success, false otherwise
	// Description: Get the manual input parameters and set them.
	// Postcondition:
	// Assumptions:
	// Exceptions:
	// Overloaded: No
	// Processing:
	//**********************************************************************
	private boolean setManualInputParameters()
	{
		// Interactive variant: it starts from the stored installation parameters and prompts on
		// the console only for keys that are missing. It echoes the values already known and
		// returns false when the product, the parameters, the OS flavor or the partition check
		// cannot be obtained.
		m_logger.fine("inside setManualInputParameters");

		try {
			// When no product was given, getProduct offers the installed products, and an empty
			// answer there arrives here as a PssInternalException.
			InstallParamsManager ipm = new InstallParamsManager(true);
			m_parameters = ipm.getParams();


			if (m_requestedProduct == null)
			{
				m_requestedProduct = getProduct();
				m_logger.fine("setManualInputParameters - product: " + m_requestedProduct);
			}
			else
			{
				m_logger.fine("setManualInputParameters - product: " + m_requestedProduct);
			}
		}
		catch (PssInternalException re)
		{
			// Every PssInternalException in this block, including "No product selected" from
			// getProduct, produces this same message.
			UiMessage message = new UiMessage(8532, "Unable to create new installation file %file%");
			message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
			reportError(message);
			return false;
		}

		if (m_parameters == null)
		{
			m_logger.fine("setManualInputParameters - null parameters");
			return false;
		}

		// Set PWD.
		m_parameters.put ("pwd", System.getProperty ("user.dir"));
		// Set file separator.
		m_parameters.put ("file_separator", System.getProperty ("file.separator"));


		// Get DBMS Type if necessary.
		if ((m_dbmsType = m_parameters.get ("dbms")) == null)
		{
			// The typed value is upper-cased, so an entry of "mssql" becomes "MSSQL", which
			// matches the case-insensitive MSSQL test below.
			String prompt = getPrompt ("Dbms Type(MSSQL\\ORALCE): ");
			m_dbmsType = EnhancedString.upper(prompt);			
		}
		else
		{
			System.out.println ("Dbms Type: " + m_dbmsType);
		}
		m_logger.fine("setManualInputParameters - dbmsType: " + m_dbmsType);

		// Get installation type if available
		if ((m_installationType = m_parameters.get ("installation_type")) != null)
		{
			System.out.println ("Installation Type: " + m_installationType);		
		}
		
		m_logger.fine("setManualInputParameters - installationType: " + m_installationType);
		
		 		

		// Get Host if necessary.
		if ((m_host = m_parameters.get ("db_server")) == null)
		{
			m_host = getPrompt ("Host: ");
		}
		else
		{
			System.out.println ("Host: " + m_host);
		}
		m_logger.fine("setManualInputParameters - host: " + m_host);

		// Get SID if necessary.
		if ((m_sid = m_parameters.get ("sid")) == null)
		{
			m_sid = getPrompt ("Database Name: ");
		}
		else
		{
			System.out.println ("Database Name: " + m_sid);
		}
		// The service name is optional and may stay null; it is only passed on to the JDBC URL
		// builder.
		m_srvName = m_parameters.get ("service_name");
		
        // MSSQL needs an instance name and no port; every other DBMS type needs a port and leaves
        // the instance name null.
        if(m_dbmsType.equalsIgnoreCase("MSSQL"))
        {
        	//	Get Instance Name if necessary.
        	if ((m_instanceName = m_parameters.get("instanceName")) == null)
        	{
        		m_instanceName = getPrompt("Instance Name: ");
        	}
        	else
        	{
        		System.out.println ("Instance Name: " + m_instanceName);
        	}       
        }
        else
        	{
        // Get Port if necessary.
        if ((m_port = m_parameters.get ("port")) == null)
		{
			m_port = getPrompt ("Port: ");
		}
		else
		{
			System.out.println ("Port: " + m_port);
		}
			}

		// Get User ID if necessary.
		if ((m_userid = m_parameters.get ("userid")) == null)
		{
			m_userid = getPrompt ("User: ");
		}
		else
		{
			System.out.println ("User: " + m_userid);
		}

		// Get password if necessary.
		if ((m_password = m_parameters.get("password")) == null)
		{
			// PasswordReader prompts twice and checks that both entries match.
			m_password = PasswordReader.readAndVerifyPassword(
					"Please enter password: ",
					"Please retype Password: ",
					"Passwords do not match!");
		}
		else
		{
			System.out.println ("Password: *********");
			// decrypt the password
			try {
			    // A stored password is expected to be encrypted; if decryption throws, the stored
			    // text is used as the password itself.
			    m_password = (new I3Encrypt()).decrypt(m_password);
			}
			catch (Exception e) {
			    // if decryption fails, keep the password as given
			}
		}

		
		// DBA user ID and password are the same.
		m_dbaUserid = m_userid;
		// A "DBA" step in the DDML list therefore connects with the same account as regular steps.
		m_dbaPassword = m_password;

		// Get the OS flavor.
		if ((m_osFlavor = m_parameters.get("os_flavor")) == null)
		{
			// The prompt repeats until the answer is empty or starts with W or O. An empty answer
			// ends the method with false; "w…" becomes "Windows", while any "o…" answer is kept as
			// typed, so service commands are skipped.
			m_osFlavor = getPrompt("Operating System (W-Windows/O-Other): ");
			while (m_osFlavor.length() > 0 &&
					m_osFlavor.substring(0,1).equalsIgnoreCase("W") == false &&
					m_osFlavor.substring(0,1).equalsIgnoreCase("O") == false)
			{
				m_osFlavor = getPrompt("Invalid Operating System.\nOperating System (W-Windows/O-Other): ");
			}
			if (m_osFlavor.length() == 0)
			{
				m_logger.fine("setManualInputParameters - no operating system");
				return false;
			}

			if (m_osFlavor.substring(0,1).equalsIgnoreCase("W"))
			{
				m_osFlavor = "Windows";
			}
		}
		else
		{
			System.out.println ("OS Flavor: " + m_osFlavor);
		}

		// check in the db whether partitions are used
		Connection tempConn = null;
		// A short-lived connection, closed in the finally block, asks the DBMS helper whether
		// partitions are in use. Any failure returns false, and getConnectionFromDriver has
		// already reported a failure to connect.
		try {
		    tempConn = this.getConnectionFromDriver();
		    DBUtility dbUtill = DBUtility.handlerFactory(m_dbmsType);
		    m_usePartitions = dbUtill.isUsedPartition(tempConn);
		} catch (Exception e) {
		    return false;
		}
		finally {
		    // close connection
		    if (tempConn != null) {
		        try {
		            tempConn.close();
		            tempConn = null;
		        }
		        catch (Exception e) {
		            // nothing to do
		        }
		    }
		}
		
		// report whether the installation uses partitioning
		if(m_usePartitions)
		{
			  System.out.println ("The installation was made with the partitioning option");
		}
		else
		{
			 System.out.println ("The installation was made without the partitioning option");
		}
		
		
		// Make the DDML file name.
		m_ddmlName =  EnhancedString.upper(m_requestedProduct);
		// Example: product "pw" with DBMS "ORACLE" gives the short name "pw" and the file
		// DDMLS_FOLDER + "pw_ORACLE_ddmls.xml"; the DBMS part keeps the case it was typed in.
		m_shortDdmlName = EnhancedString.lower(m_ddmlName);

		m_ddmlName = BaseSchemaInstaller.DDMLS_FOLDER + m_shortDdmlName + '_' + m_dbmsType + '_' + "ddmls.xml";
		System.out.println ("Ddml Name: " + m_ddmlName);
		
		return true;
	}



	//*****************************************************************************
	// Name: setInputParameters
	// Input Arguments:
	// Return Value: true on success, false otherwise
	// Description: Reads input parameters and set them.
	// Postcondition:
	// Assumptions:
	// Exceptions:
	// Overloaded: No
	// Processing:
	//*****************************************************************************
	protected boolean setInputParameters()
	{
		// Non-interactive variant: every connection value must be present, and any missing key is
		// reported and returns false instead of prompting. The host key here is "host", while
		// manual mode reads "db_server".
		m_logger.fine("starting setInputParameters for SchemaUnInstaller");

		String inputStreamProduct = null;
		// Check if we got the input parameters from stream or in direct mode.
		if (m_in != null)
		{
			
			m_logger.fine("input stream is not null");
			// Stream parameters may include "product", which takes precedence over the product
			// given to the constructor.
			m_parameters = ParametersReader.parseParameters(m_in, m_out);
			
			// Kept aside until the DDML name is built below, where it replaces m_requestedProduct.
			inputStreamProduct = m_parameters.get("product");
		}
		else
		{
			m_logger.fine("input stream is null");
			
			try {
				// Direct mode uses the stored installation parameters, the same source manual mode
				// starts from.
				InstallParamsManager ipm = new InstallParamsManager(true);
				m_parameters = ipm.getParams();
			} catch (PssInternalException e) {
				m_logger.fine("unable to create the parameters object");
			UiMessage message = new UiMessage(8532, "Unable to create new installation file %file%");
			message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
			reportError(message);
				return false;
			}

		}


		if (m_parameters == null)
		{
			m_logger.fine("the parameters are null - exit");
			return false;
		}

		// Set PWD.
		m_parameters.put ("pwd", System.getProperty ("user.dir"));
		// Set file separator.
		m_parameters.put ("file_separator", System.getProperty ("file.separator"));
		// Set Version String.
		m_parameters.put("pwVersion", "PW-I3V80-20070101");

		// Get DBMS Type if necessary.
		if ((m_dbmsType = m_parameters.get("dbms")) == null)
		{
			// Message 11100 carries only the "details" parameter; the same pattern reports each
			// missing key below.
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting dbms for installing schema");
			reportError(message);
			return false;
		}

		m_logger.fine("DBMS: " + m_dbmsType);

		// Get Host if necessary.
		if ((m_host = m_parameters.get ("host")) == null)
		{
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting host for installing schema");
			reportError(message);
			return false;
		}

		m_logger.fine("HOST: " + m_host);

		// Get SID if necessary.
		if ((m_sid = m_parameters.get ("sid")) == null)
		{
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting sid for installing schema");
			reportError(message);
			return false;
		}

		m_logger.fine("SID: " + m_sid);
		
		m_srvName = m_parameters.get ("service_name");
		
		//	Get Instance Name if necessary.
		if(m_dbmsType.equalsIgnoreCase("udb"))
		 {
		 // For udb the instance name is required here, and because udb is not MSSQL, the port
		 // check below also applies.
		 if ((m_instanceName = m_parameters.get("instanceName")) == null)
		 {
		 UiMessage message = new UiMessage(11100);
		  message.setParameterSafe("details", "Error getting instanceName for uninstalling schema");
		  reportError(message);
		  return false;
		  }
		  m_logger.fine("INSTANCE_NAME: " + m_instanceName);  
		 }
		 
        // As in manual mode, MSSQL takes an instance name and no port.
        if(m_dbmsType.equalsIgnoreCase("MSSQL"))
        {
        	//	Get Instance Name if necessary.
        	if ((m_instanceName = m_parameters.get("instanceName")) == null)
        	{
        		UiMessage message = new UiMessage(11100);
        		message.setParameterSafe("details", "Error getting instanceName for installing schema");
        		reportError(message);
        		return false;
        	}
        	m_logger.fine("INSTANCE_NAME: " + m_instanceName);        
        }
        else
        	{
        // Get Port if necessary.
        if ((m_port = m_parameters.get ("port")) == null)
        {
        	UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting port for installing schema");
        	reportError(message);
        	return false;
        }
		m_logger.fine("PORT: " + m_port);
        	}

		// Get User ID if necessary.
		if ((m_userid = m_parameters.get ("userid")) == null)
		{
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting userid for installing schema");
			reportError(message);
			return false;
		}
			
		m_logger.fine("USERID: " + m_userid);
		

		// Get password if necessary.
		if ((m_password = m_parameters.get("password")) == null)
		{
			// Unlike manual mode, the password from this source is used as given, without
			// decryption.
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting password for installing schema");
			reportError(message);
			return false;
		}
		

		// DBA user ID and password are the same.
		m_dbaUserid = m_userid;
		m_dbaPassword = m_password;

		// Get the OS flavor.
		if ((m_osFlavor = m_parameters.get("os_flavor")) == null)
		{
			UiMessage message = new UiMessage(11100);
            message.setParameterSafe("details", "Error getting os_flavor for installing schema");
			reportError(message);
			return false;
		}


		m_logger.fine("inputStreamProduct: " + inputStreamProduct);
		m_logger.fine("m_requestedProduct: " + m_requestedProduct);
		
		// check if input contained product
		if (inputStreamProduct != null) {
			// Example: stream product "pw" sets m_shortDdmlName to "PW" and m_requestedProduct to
			// "pw"; without a stream product, the constructor's product is upper-cased instead.
			m_shortDdmlName = EnhancedString.upper(inputStreamProduct);
			 m_requestedProduct = inputStreamProduct;
		}
		// else get from the command line
		else {
			m_shortDdmlName = EnhancedString.upper(m_requestedProduct);
			 
		}
		
		
		m_logger.fine("m_shortDdmlName: " + m_shortDdmlName);
		// get the partitioning usage and DBMS version from db
		Connection tempConn = null;
               
		try {
		    // The temporary connection reads both the partition flag and the DBMS version, which
		    // DdmlFileReader needs later; any failure returns false, and the finally block closes
		    // the connection.
		    tempConn = this.getConnectionFromDriver();
		    DBUtility dbUtill = DBUtility.handlerFactory(m_dbmsType);
		    m_usePartitions = dbUtill.isUsedPartition(tempConn);
		    m_dbmsVersion = ConnectionPoolsDefinition.getInstance().getDbmsVersion(tempConn, m_dbmsType);
		} catch (Exception e) {
		    return false;
		}
		finally {
		    // close connection
		    if (tempConn != null) {
		        try {
		            tempConn.close();
		            tempConn = null;
		        }
		        catch (Exception e) {
		            // nothing to do
		        }
		    }
		}
		
		m_logger.fine("USE_PARTITIONS: " + m_usePartitions);
		m_logger.fine("DBMS_VERSION: " + m_dbmsVersion);
		
		String sn = EnhancedString.lower(m_shortDdmlName);
		
		// Example: "PW" lower-cased to "pw" with dbms "oracle" gives DDMLS_FOLDER +
		// "pw_oracle_ddmls.xml".
		m_ddmlName = BaseSchemaInstaller.DDMLS_FOLDER + sn + '_' + m_dbmsType + '_' + "ddmls.xml";		
		m_logger.fine("m_ddmlName: " + m_ddmlName);
		

		HashSet<String> exclude = new HashSet<String>();
		exclude.add("dbapassword");
		exclude.add("password");

		return true;
	}

	
	/**
	 * Get the product from the user
	 * @return the key of the selected installed product
	 * @throws PssInternalException 
	 */
	public String getProduct() throws PssInternalException
	{
		// Lists the installed products from InstallParamsManager and returns the key the user
		// picks by index. The numbering follows the order of the entry-set array, so it is not
		// sorted.
		int p = 0;
		String prodStr = new String ("product ( ");
        InstallParamsManager ipm = new InstallParamsManager(true);
        HashMap<String, String> installedProducts = ipm.getInstalled();
        Set<Map.Entry<String, String>> entrySet = installedProducts.entrySet();
        Map.Entry<String, String>[] installedProductsArray = entrySet.toArray(new Map.Entry[0]);
        
        // A single installed product is returned without any prompt.
        if (installedProducts.size() == 1) {
            return installedProductsArray[0].getKey();
        }
        if (installedProducts.size() == 0) {
            throw new PssInternalException("No installed product to remove");
        }
        
		// Each entry becomes "index-label", with the label chosen from the key's prefix; for
		// example keys pw_x and fs_y give "product ( 0-PMDB 1-Foresight  ): ".
		for (int count = 0; count < installedProductsArray.length; count++)
		{
			String name = installedProductsArray[count].getKey();
			if (name.startsWith("pw"))
			{
				prodStr += count + "-PMDB ";
			}
			else if (name.startsWith("pu") || name.startsWith("pf"))
			{
				prodStr += count + "-Inform/Alerts ";
			}
			else if (name.startsWith("fs"))
			{
				prodStr += count + "-Foresight ";
			}
			else if (name.startsWith("or"))
			{
				prodStr += count + "-Indepth/Oracle ";
			}
			else if (name.startsWith("sq"))
			{
				prodStr += count + "-Indepth/SQL Server ";
			}
			else if (name.startsWith("sp"))
			{
				prodStr += count + "-Indepth/SAP ";
			}
			else if (name.startsWith("ww"))
			{
				prodStr += count + "-Indepth/Web ";
			}
			else if (name.startsWith("je"))
			{
				prodStr += count + "-Indepth/J2EE ";
			}
			else if (name.startsWith("is_"))
			{
				// "is_" is tested before the other "is" prefixes; those prefixes do not start with
				// "is_", so each reaches its own branch.
				prodStr += count + "-Insight ";
			}
			else if (name.startsWith("isor"))
			{
				prodStr += count + "-Insight/Oracle ";
			}
			else if (name.startsWith("issq"))
			{
				prodStr += count + "-Insight/SQL server ";
			}
			else if (name.startsWith("issp"))
			{
				prodStr += count + "-Insight/SAP ";
			}
			else if (name.startsWith("isww"))
			{
				prodStr += count + "-Insight/Web ";
			}
			else
			{
				// Keys with no known prefix are shown by their first two characters.
				prodStr += count + "-" + name.substring(0,2) + " ";
			}
		}

		prodStr += " ): ";

		boolean ok = false;

		while (ok == false)
		{
			// An empty answer aborts with an exception; a non-numeric or out-of-range answer
			// leaves ok false, so the prompt repeats.
			String productNo = getPrompt (prodStr);
			if (productNo.length() == 0)
			{
				throw new PssInternalException("No product selected");
			}

			try
			{
				p = Integer.parseInt(productNo);
				if (p >= 0 && p < installedProductsArray.length)
				{
					ok = true;
				}
			}
			catch (Exception e)
			{
                // eat it
            }
        }
        
		return installedProductsArray[p].getKey();
	}



	//*****************************************************************************
	// Name: readDdmlFiles
	// Input Arguments:
	// Return Value:
	// Description: Read and parse the DDML file
	// Postcondition:
	// Assumptions:
	// Exceptions:
	// Overloaded: No
	// Processing:
	//*****************************************************************************
	private boolean readDdmlFiles()
	{
		// Loads the product's control file and collects the steps to undo. Returning false stops
		// removeSchema, also in the two cases that report a successful end: a missing file and a
		// file that cannot be parsed.
		m_builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
		Document doc = null;
		
		try {
		
			File ddmlFile = null;
			ddmlFile = new File (m_ddmlName);
			if (!ddmlFile.exists())
			{
				// no schema to remove
				 m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
				 return false; 
			}
			
			// Build the document with SAX and Xerces.
			doc = m_builder.build(ddmlFile);
		} catch (PssInternalException exp) {
			return false;
			
	   } catch (JDOMException e) {
			// an unparsable control file is treated as nothing to remove
			try {
				 // reportProgress can throw PssInternalException, so the call is wrapped here; in
				 // the try block above, that exception is caught by the first catch.
				 m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
			}
			catch (PssInternalException exp) {

			}
			return false;
		}
		catch (IOException e) {
			// A read failure, unlike a missing or unparsable file, is reported as an error, with
			// line breaks in the message replaced by spaces.
			UiMessage message = new UiMessage(8533, "Unable to read installation control file: %file%. The following error occurred: %message%.");
			message.setParameterSafe("file", m_ddmlName);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}

		// Get the root element.
		Element root = doc.getRootElement();

		// Validate the root element.
		if (!root.getName().equals("ddml-files"))
		{
			// The root must be exactly "ddml-files"; otherwise nothing is collected.
			UiMessage message = new UiMessage(8534, "Invalid root element found in installation control file: %file%.");
			message.setParameterSafe("file", m_ddmlName);
			reportError(message);
			return false;
		}

		// pw-ddml-file entries are collected before ps-ddml-file entries, so the vectors hold them
		// first and the reverse drop loop handles them last.
		List<Element> filesList = XMLUtility.getChildren(root, "pw-ddml-file");
		if (!getObjects(filesList))
		{
			return false;
		}

		filesList.clear();
		// Get the PS files
		filesList = XMLUtility.getChildren(root, "ps-ddml-file");
		// getObjects appends to the same vectors, so this second pass extends the list and does
		// not replace it.
		if (!getObjects(filesList))
		{
			return false;
		}
	
		//Add Uninstall commands
		m_uninstallClasses = XMLUtility.getChildren(root, UNINSTALL_CALSS_TAG);
		// These lists stay null if this method returns early; removeEntireSchema reads their sizes
		// and must therefore only run after a true return.
		m_serviceClasses = XMLUtility.getChildren(root, UNINSTALL_SERVICE_TAG);
		
		return true;
	}



	/**
	 * Get objects of uninstall.
	 */
	private boolean getObjects(List<Element> filesList)
	{
		// Reads each DDML file named by the given elements and appends its tables, description,
		// connecting user and product name to the four vectors at one shared index. The first file
		// that fails stops the whole method with false, and the files already added stay in the
		// vectors.
		Element element = null;
		Iterator<Element> i = filesList.iterator();
		while (i.hasNext())
		{
			element = i.next();

			// Make sure this step of the file is relevant to us.
			boolean skip = false;
			String event = element.getAttributeValue("event");
			// An element without an event attribute is always included; one with an event is
			// included only when the event is "UNINSTALL", ignoring case.
			if (event != null && !event.equalsIgnoreCase(EVENT_UNINSTALL)) 
			{
				// Skip this file.
				skip = true;
			}

			if (!skip)
			{
				// Read and parse the DDML file.
				DdmlFileReader reader = null;
				ByteArrayOutputStream ddmlLog = null;

				try
				{
					// Read the DDML file.
					reader = new DdmlFileReader (DEFAULT_SAX_DRIVER_CLASS,
									 m_parameters,
									 m_dbmsType,
                                     m_usePartitions,
                                     m_installationType,
                                     m_dbmsVersion);
					ddmlLog = new ByteArrayOutputStream();
					PrintStream ddmlPrint = new PrintStream(ddmlLog);
					// The reader writes its diagnostics into an in-memory buffer, so they can be
					// quoted in the error below when the tables turn out invalid.
					reader.read(BaseSchemaInstaller.DDMLS_FOLDER + element.getAttributeValue("name"), ddmlPrint);
				}
				catch (Exception e)
				{
					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following exception while reading the DDML file \"" + element.getAttributeValue("name") + "\":" + e.getMessage());
					reportError(message);
					return false;
				}

				// A read that does not throw can still produce invalid tables; the buffered reader
				// log is then the error detail.
				if (!reader.getTables().isValid())
				{
					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following error while reading the DDML file \"" + element.getAttributeValue("name") + "\": " + ddmlLog.toString() );
					reportError(message);
					return false;
				}

				String uninstall_description = element.getAttributeValue(UNINSTALL_DESC_ATTR);
				if (uninstall_description == null)
					uninstall_description = "";
				String user = element.getAttributeValue("user");
				// The user attribute is normalized: only "DBA", in any case, stays "DBA", and
				// anything else or a missing attribute becomes "regular".
				if (user == null || !user.equalsIgnoreCase("DBA"))
				{
					user = "regular";
				}
				else
				{
					user = "DBA";
				}
				String productName = element.getAttributeValue("product-name");
				if (productName == null)
					productName = "?";

				// The four appends run together, so the vectors always have equal sizes.
				m_tables.addElement (reader.getTables());
				m_uninstall_descriptions.addElement(uninstall_description);
				m_users.addElement(user);
				m_products.addElement(productName);
			}
		}

		return true;
	}



    /**
	 * Remove the schema from the database & file system.
	 */
	private boolean removeEntireSchema()
	{
        //////////
        ///////JDBC Driver stuff.
        //////////
		try
		{
			// Does the database part of the removal on connections the method opens itself. It
			// loads the driver and builds the URL, runs the uninstall classes, drops tables in
			// reverse file order with reconnection when the user changes, runs service commands,
			// drops the pw control table, and reports 100% at the end.
			m_driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(m_dbmsType)).newInstance();
			DriverManager.registerDriver (m_driver);
		}
		catch (Exception e)
		{
			UiMessage message = new UiMessage(8528, "Unable to load JDBC driver %driver% beacuse %message%");
			try
            {
                message.setParameter("driver", JdbcUrlBuilder.getDriverClassName(m_dbmsType));
            }
            catch (Throwable th)
            {
                message.setParameterSafe("driver", "Unknown");
            }
            message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}


		// check whether Windows authentication is used
		String useWinAuth = null;
		Element pwFpElement = null;
		try
		{
			// The Windows-authentication flag comes from a registry backup file; if it cannot be
			// read, the flag stays null and user/password logins are used.
			pwFpElement = QuickRegistry.getTree ("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
			useWinAuth = pwFpElement.getChild("database").getChildText("use_win_authentication");
		}
		catch (PssInternalException e)
		{
			// do nothing
		}

		//////////
		////////JDBC URL
		//////////
		try
		{
		    int portInt = 0;
		    // MSSQL leaves m_port null, so port 0 goes to the URL builder, together with the
		    // instance name.
		    if (m_port != null)
		    {
		        portInt = Integer.parseInt(m_port);
		    }
			m_url = JdbcUrlBuilder.getJdbcUrl (DBTypes.getDBType(m_dbmsType), m_host, portInt, m_sid, null, null, m_instanceName, m_userid, m_password, m_srvName, useWinAuth);
		}
		catch (InvalidDbmsTypeException e)
		{
			UiMessage message = new UiMessage(8529, "Unable to connect to url %url%. reason %message%");
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}

		/////////
		///  Connect.
		/////////
		ConnectionTimestamp	conn	= null;
		
		// Progress share per step: 98 is divided by the total number of DDML files, uninstall
		// classes and service commands using integer division. For example 3 + 2 + 1 = 6 gives 98
		// / 6 = 16, so Math.round receives an integer that is already truncated.
		int currentWeight = 0;
		// calculate the weight for each class to be uninstalled
		int weightIncrement = Math.round((98-currentWeight)/(m_tables.size()+m_uninstallClasses.size()+m_serviceClasses.size()));
		
		try
		{
			// Try to connect.
			java.sql.Connection conn1 = null;
			// With Windows authentication the URL alone is used; otherwise the regular user and
			// password are passed. This connection is the one the uninstall classes receive.
			if (useWinAuth != null && useWinAuth.equals("true"))
			{
				conn1 = DriverManager.getConnection(m_url);
			}
			else
			{
				conn1 = DriverManager.getConnection(m_url, m_userid, m_password);
			}
			conn	= new ConnectionTimestamp(
											conn1,
											"pw",
											4,
											15,
											"Uninstall",
											0,
											false);
		}
		catch (Exception e)
		{
			UiMessage message = new UiMessage(8537, "Unable to connect to URL: %url% with user: %user%. The following error occurred: %message%.");
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("user", m_userid);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}
		
		// Now, run the uninstall classes.
		if (!runUninstallClasses(conn, weightIncrement, m_shortDdmlName))
		{
			// A failing uninstall class stops everything before any table is dropped.
			return false;
		}
		
		// done with classes
		currentWeight += weightIncrement*m_uninstallClasses.size();
		
		
		// loop over the tables, the last created first (its drop reads tables of the earlier ones)
		String lastUser = "";
		// Files are handled from last to first, so objects created by later files are dropped
		// before the earlier objects they may depend on.
		for (int i=m_tables.size()-1; i>=0; i--) 
		{
			Tables tabs	= m_tables.elementAt(i);

			// Report the progress of this step.
			try
			{
				m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", m_uninstall_descriptions.elementAt(i)+" ...");
			}
			catch (PssInternalException exp)
			{
			}
			
			m_logger.info("2050037", "%s", new Object[]{m_uninstall_descriptions.elementAt(i)});

			// Check if we need to re-connect.
			String currentUser = m_users.elementAt(i);
			// lastUser starts empty, so the first file always reconnects, which closes the
			// connection the uninstall classes used; after that, a new connection is opened only
			// when the normalized user changes.
			if (!lastUser.equals(currentUser))
			{
				try
				{
					// First, close the old connection.
			    conn.close ();

					// Now, open the new one.
					java.sql.Connection conn1 = null;
					// The DBA and regular branches differ only in credentials, and both setters
					// make these credentials equal.
					if (currentUser.equalsIgnoreCase("DBA"))
					{
						if (useWinAuth != null && useWinAuth.equals("true"))
						{
							conn1 = DriverManager.getConnection(m_url);
						}
						else
						{
							conn1 = DriverManager.getConnection(m_url, m_dbaUserid, m_dbaPassword);
						}

						conn	= new ConnectionTimestamp(
														conn1,
														"pw",
														4,
														15,
														"Uninstall",
														0,
														false);
					}
					else
					{
						if (useWinAuth != null && useWinAuth.equals("true"))
						{
							conn1 = DriverManager.getConnection(m_url);
						}
						else
						{
							conn1 = DriverManager.getConnection(m_url, m_userid, m_password);
						}
						conn	= new ConnectionTimestamp(
														conn1,
														"pw",
														4,
														15,
														"Uninstall",
														0,
														false);
					}

					lastUser	= currentUser;
				}
				catch(SQLException e)
				{
					// The message differs once a DBA step has succeeded earlier in this loop;
					// either way the removal stops here.
					if (m_dbaConnected)
					{
						UiMessage message = new UiMessage(11100);
						message.setParameterSafe("details", "The following error received from the DBMS while trying to connect to the database with user " + currentUser + ": " + e.getMessage() + " Perhaps the user already existed with a different password.");
						reportError(message);
					}
					else
					{
						UiMessage message = new UiMessage(11100);
						message.setParameterSafe("details", "Encountered the following error while trying to connect to the database with user " + currentUser + ": " +  e.getMessage());
						reportError(message);
					}

					return false;
				}
			}

			// Drop the tables.
			try
			{
			    // Each drop gets its own wrapper around the current connection, with a 30 limit
			    // and presentation turned on.
			    ConnectionTimestamp conT = new ConnectionTimestamp(
			            conn,
			            "pw",
			            4,
			            30,
			            "schema uninstaller",
			            0,
			            false);
			    conT.setActivatePres(true);
				// The drop uses the static version "8.0", not the version read from the database.
				tabs.executeDBMSSpecificDropDDL(m_dbmsType, m_dbVersion, conT, true, m_logger, m_installationType);
			}
			catch (SqlDetailException sde)
            { 
			    UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Encountered the following error while removing database entities: " +  sde.getSQLException().getMessage() + " with error code: " +  sde.getSQLException().getErrorCode() + " on command: " + sde.getStatement());
				reportError(message);
				return false;
            }
			catch (SQLException e)
			{
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Encountered the following error while removing database entities: " +  e.getMessage());
				reportError(message);
				return false;
			}
			catch (InvalidDbmsTypeException e)
			{
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Internal error: DBMS type is invalid");
				reportError(message);
				return false;
			}
			
			// Each file advances progress by one share, starting after the uninstall classes'
			// shares.
			currentWeight += weightIncrement;
			
			// Save DBA In Connected flag for error report in case needed later.
			if (currentUser.equalsIgnoreCase("DBA"))
			{
				// Set only after a DBA drop succeeds, and read only by the reconnect error message
				// above.
				m_dbaConnected = true;
			}
		}
		// remove the services
		if (!removeServices(currentWeight,weightIncrement))
		{
			return false;
		}
		
		// now deleted the installation control table
		Statement stmt = null;
		
		try
		{
		
			// The control table exists only for the pw product; the comparison ignores case
			// because the short name is upper case in stream mode and lower case in manual mode.
			if (this.m_shortDdmlName.equalsIgnoreCase("pw"))
			{
				m_outputHandler.reportProgress(98, 100, STEP_UNINSTALL, "START", "removing installation's control table...");
				conn	= null;
				java.sql.Connection conn1 = null;
				if (useWinAuth != null && useWinAuth.equals("true"))
				{
					conn1 = DriverManager.getConnection(m_url);
				}
				else
				{
					conn1 = DriverManager.getConnection(m_url, m_userid, m_password);
				}
				conn	= new ConnectionTimestamp(
												conn1,
												"pw",
												4,
												15,
												"Uninstall",
												0,

											false);
				stmt = conn.createStatement();
				// Any failure from here on is ignored: the resources are closed in the catch, and
				// success is reported anyway.
				stmt.execute("DROP TABLE PW_PWGI_GENERAL_INFORMATION");
				stmt.close();
				conn.close();
			}
			
		}
		catch (Exception e)
		{
			// ignore - just release the resources
			try
			{
				if (conn != null)
				{
					conn.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		
		try
        {
			// Reached whenever the classes, drops and services all succeeded, whatever happened to
			// the control table drop.
			m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
        }
		catch (PssInternalException exp)
		{
		}

		return true;
	}

	/**
	 * This method runs the uninstall classes
	 * @param conn
	 * @param weightIncrement
	 * @param product
	 * @return true if all classes ran successfully, false otherwise
	 */
	private boolean runUninstallClasses(Connection conn, int weightIncrement, String product)
	{
		// Loads each uninstall-class element's "name" as a class, creates it with its no-argument
		// constructor, and calls uninstall with the shared connection and product key. The first
		// failure reports and returns false; work done by classes before it is not undone.
		Element uninstallTag = null;
		
		int counter = 0;
		// loop over the uninstall classes
		while (counter < m_uninstallClasses.size())
		{
			// set the current weight

			int currentWeight = weightIncrement*counter;
			
			// get the tag
			uninstallTag = m_uninstallClasses.get(counter);
			String description = uninstallTag.getAttributeValue("description");
			String className = uninstallTag.getAttributeValue("name");
			// execute the class
			try
	        {
				if (description != null)
				{
					m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", description+"...");
				}
				else
				{
					m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", "Executing class "+className+" ...");
				}
	        }
			catch (PssInternalException exp)
			{
			}
			
			try
			{
				Class<?> object = Class.forName(className);
				
				// The named class must implement SchemaUnInstall; a failed cast or failed
				// instantiation is caught below like any other exception.
				SchemaUnInstall scu = (SchemaUnInstall) object.newInstance();
				
				// counter advances only after success, and on failure the method returns, so the
				// loop cannot repeat a class.
				scu.uninstall(conn, product);
				
				// next
				counter++;
			}
			catch (Exception e)
			{
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Error: Encountered the following exception while removing defaults for class  " + className + ":" + e.getMessage());
				reportError(message);
				return false;
			}
			
			
		}
		return true;
	}
	
	/**
	 * This method runs a process with given name for each service.
	 */
	private boolean removeServices(int currentWeight, int weightIncrement)
	{
		// Starts one operating-system command for each uninstall-service element, and only when
		// the OS flavor is "Windows"; on other flavors it returns true without doing anything.
		Element uninstallTag = null;

		
		if (this.m_osFlavor.equalsIgnoreCase("Windows"))
		{
			// loop over the classes
		

			int counter = 0;
			while (counter < m_serviceClasses.size())
			{
				// set the weight
				
				currentWeight += weightIncrement*counter;
				// set the description
				uninstallTag = m_serviceClasses.get(counter);
				
				String description = uninstallTag.getAttributeValue("description");
				String command = uninstallTag.getAttributeValue("command");
				
				try
		         {
					if (description != null)
					{
						m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", description+"...");
					}
					else
					{
						m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", "Executing command "+command+" ...");
					}
		         }
				catch (PssInternalException exp)
				{
				}
			
				// execute the command
				InputStream inputStream = null;
				OutputStream outputStream = null;
				InputStream errorStream = null;
				try
				{
					// Runtime.exec splits the command string on whitespace. The process's streams
					// are closed at once, and the loop goes on without waiting for the command to
					// finish or checking its exit code; only a failure to start it is reported.
					Process p = Runtime.getRuntime().exec(command);
					inputStream = p.getInputStream();
					outputStream = p.getOutputStream();
					errorStream = p.getErrorStream();
			
					if (inputStream != null)
					{
						inputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (errorStream != null)
					{
						errorStream.close();
					}
				}
				catch (IOException io)
				{
					try
					{
						if (inputStream != null)
						{
							inputStream.close();
						}
						if (outputStream != null)
						{
							outputStream.close();
						}
						if (errorStream != null)
						{
							errorStream.close();
						}
					}
					catch (IOException ioExp)
					{
						//do nothing
					}
					
					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following exception while removing service  " + command + ":" + io.getMessage());
					reportError(message);
					return false;
				}
				
				//next
				counter++;
			}
		}
		return true;
	}
	
	/** This method runs the uninstall procedure
	 */
	protected void removeSchema()
	{
		// Get input parameters.
		if (m_manualMode)
		{
			// Stages run in the fixed order parameters, control file, database removal, control
			// files, and each stage's false return ends the run silently here, since the stage has
			// done its own reporting.
			if (!setManualInputParameters())
			{
				return;
			}
		}
		else
		{
			if (!setInputParameters())
			{
				return;
			}
		}

		// Read the DDML file into JDOM elements.
		if (!readDdmlFiles ())
		{
			return;
		}


		// Remove entire schema (drop tables, etc.).
		if (!removeEntireSchema ())
		{
			return;
		}

		// remove control files
		if (!removeControlFiles())
		{
			return;
		}

	}

	//****************************************************************************
	// Name: getPrompt(String prompt)
	// Description: Prompts user for input.
	// Arguments: prompt - The text to display.
	// Returns: The line entered, or an empty string if none.
	// Throws:
	//****************************************************************************
	private String getPrompt(String prompt)
	{
		// Always reads System.in, even when the instance was built with another input stream.
		System.out.print (prompt);
		
		// A new reader is made on each call; end of input and read errors both give an empty
		// string, which callers treat as no answer.
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader br = new BufferedReader(isr);
		
		String s = "";
		
		try
		{
			s = br.readLine();
		}
		catch (IOException ioe)
		{
			// Do nothing. Return default.
		}
		
		if (s == null)
		{
		   return "";
		}

		return s;
		
	}
	
	//**********************************************************************************************
	// Name: removeControlFiles()
	// Description: This method renames the DDML control file and removes the product from the
	//              installed products list on the uninstallation
	// Arguments:
	// Returns: 
	// Throws:
	//**********************************************************************************************
	private boolean removeControlFiles()
	{
 		// The control file is renamed with a ".uninstall" suffix, so a later readDdmlFiles finds
 		// no file and reports that there is nothing to remove.
 		File pwDdmlsFolder = new File(m_ddmlName);
 		File newPwDdmlsFolde = new File(m_ddmlName+".uninstall");
 		
 		// The product is removed from the installed list only if the rename succeeds.
 		if (pwDdmlsFolder.renameTo(newPwDdmlsFolde))
 		{
 			// remove uninstalled product
 			
 			try
 			{
 				// The pw product is never removed from that list, since it is the entry that holds
 				// the others.
 				if (!m_requestedProduct.equalsIgnoreCase("pw"))
 				{
 					m_logger.fine("removing product: "+EnhancedString.upper(m_requestedProduct) +" from the pw focalpoint.xml file");
					InstallParamsManager.removeInstalled (EnhancedString.upper(m_requestedProduct));
 				}
 			}
 			catch (PssInternalException pss)
 			{
 				m_logger.log(Level.WARNING, "6600002", null, null, pss);
 				UiMessage message = new UiMessage(11100);
 				message.setParameterSafe("details", "Error: Encountered the following exception while product from the focalpoint.xml file: " + pss.getMessage());
 				reportError(message);
 				return false;
 			}
 		}
 		
	    return false;

	}
	
	
	/**
	 * Opens a connection for the preliminary checks, choosing the target by DBMS type. oracle uses
	 * the port, SID and DBA credentials; udb uses the port and SID with the instance name; any
	 * other type gets port 0, the "master" database and the instance name. The type comparisons
	 * are exact, so only lowercase values take the first two branches. Any failure is reported,
	 * logged and rethrown to the caller.
	 */
	protected Connection getConnectionFromDriver () throws Exception
    {
        Connection tempConn = null;

	try {
	    int port = 0;
	    String dbName = "master";
	    String instanceName = m_instanceName;
	    String userid = m_userid;
	    String password = m_password;

	    if (m_dbmsType.equals("oracle"))
	    {
	        port = Integer.parseInt (m_port);
	        dbName = m_sid;
	        instanceName = null;
	        userid = m_dbaUserid;
	        password = m_dbaPassword;
	    }
	    else if (m_dbmsType.equals("udb"))
	    {
	        port = Integer.parseInt (m_port);
	        dbName = m_sid;
	    }

		// check whether Windows authentication is used
		Element pwFpElement = null;
		String useWinAuth = null;
		try
		{
			pwFpElement = QuickRegistry.getTree ("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
			useWinAuth = pwFpElement.getChild("database").getChildText("use_win_authentication");
		}
		catch (PssInternalException e)
		{
			// do nothing
		}

	    String url = JdbcUrlBuilder.getJdbcUrl (DBTypes.getDBType(m_dbmsType), m_host, port, dbName, null, null, instanceName, userid, password, m_srvName, useWinAuth);

	    Driver driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(m_dbmsType)).newInstance();
	    DriverManager.registerDriver(driver);
		// As in removeEntireSchema, a registry flag of "true" connects without credentials.
		if (useWinAuth != null && useWinAuth.equals("true"))
		{
			tempConn = DriverManager.getConnection(url);
		}
		else
		{
			tempConn = DriverManager.getConnection(url, userid, password);
		}
	}
             catch (Exception e) {
                // The same message is used for every failure in this method, whether it comes from
                // URL building, driver loading or the connection itself.
                UiMessage message = new UiMessage(8250, "Unable to determine database edition: %reason%");
                message.setParameterSafe("reason", e.getMessage());
                reportError(message);
                m_logger.log(Level.SEVERE, "6600003", null, new Object[] {e.getMessage()}, e);
                throw e;
             }

        return tempConn;
    }

	/**
	 * Removes the schema in stream mode: the parameters on stdin, as the installer takes them.
	 */
	public static void main(String[] args)
	{
		// Stream mode with no product on the command line, so the product must come from the
		// stream's "product" key.
		new SchemaUnInstaller(System.in, System.out, false, null).removeSchema();
	}
}
