package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XMLUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This class is responsible for defining the JDBC connection pools in the registry:
 * it creates new pools, creates aliases to existing pools, or updates the parameters
 * of existing pools.
 */
public class ConnectionPoolsDefinition 
{
	/**
	 * "pw" and "pw-sts" get mssql Windows-authentication entries, and "pw" never gets a
	 * use-partitions entry.
	 */
	public static final String PW_POOL = "pw";
	public static final String PW_STS_POOL = "pw-sts";
	public static final String HSQL_POOL = "hsql";
	public static final String UPGRADED_PW_POOL = "pw-upgraded";

	/**
	 * URL for JDBC drivers in the PSS registry
	 */
	public static final String DRIVERS_URL = "registry/connection-pools/jdbc/drivers";

	/**
	 * URL for JDBC pools in the PSS registry
	 */
	public static final String POOLS_URL = "registry/connection-pools/jdbc/pools";

	/**
	 * URL for pools' compare items
	 */
	public static final String COMPARE_URL = "registry/connection-pools/jdbc/parameters/compare-items";

	/**
	 * URL for pools' update items
	 */
	public static final String UPDATE_URL = "registry/connection-pools/jdbc/parameters/update-items";

	/**
	 * XML Element for pools' compare items
	 */
	public static final String COMPARE_ITEMS = "compare-items";

	/**
	 * XML Element for pools' update items
	 */
	public static final String UPDATE_ITEMS = "update-items";

	/** XML Element for alias link */
	public static final String ALIAS = "alias";

	/** XML Element for alias container */
	public static final String LIST = "list";

	/** XML Element for pool link */
	public static final String POOL = "pool";

	/** XML Element for pools container */
	public static final String POOLS = "pools";

	/** XML Element for type parameter */
	public static final String TYPE = "type";

	/** XML Element for dbms properties */
	public static final String PROPERTIES = "properties";

	/** XML Element for version parameter */
	public static final String VERSION = "version";

	/** XML Element for user parameter */
	public static final String USER = "user";

	/** XML Element for password parameter */
	public static final String PASSWORD = "password";

	/** XML Element to check if password is decrypted */
	public static final String DECRYPTED = "decrypted";

	/** XML Element for host parameter */
	public static final String HOST = "host";

	/** XML Element for port parameter */
	public static final String PORT = "port";

	/** XML Element for url parameter */
	public static final String URL = "url";

	/** XML Element for dbname parameter */
	public static final String DB_NAME = "db-name";

	/** XML Element for timeout parameter */
	public static final String TIMEOUT = "timeout";

	/** XML Element for load type parameter */
	public static final String LOAD_TYPE = "load-type";

	/** XML Element for Use Partitions parameter */
	public static final String USE_PARTITIONS = "use-partitions";

	/*** XML Element for pool supported product layout*/
	public static final String PRODUCT_TYPE = "product-type";

	/** XML Element for Maximum connection parameter */
	public static final String MAX_CONNECTIONS = "max-connections";

	/** XML Element for minimum connection parameter */
	public static final String MIN_CONNECTIONS = "min-connections";

	/** XML Element for time to keep connection parameter */
	public static final String TIME_TO_KEEP = "time-to-keep-connection";

	/** XML Element for signature parameter */
	public static final String SIGNATURE = "signature-password";
	
	/** XML Element for use windows authentication */
	public static final String WIN_AUTH = "use_win_authentication";	

	/** XML Element for Case Sensitive parameter */
	public static final String CASE_SENSITIVE = "case-sensitive";

	/** XML Element for Isolation Level parameter */
	public static final String ISOLATION_LEVEL = "isolation-level";
	/**
	 * These are the values stored under isolation-level. mssql pools get READ_COMMITED.
	 */
	public static final String READ_UNCOMMITED = "1";
	public static final String READ_COMMITED = "2";

	/** XML Element for Check Connection parameter */
	public static final String CHECK_CONNECTION = "check-connection";

	/** XML Element for Keep Alive parameter */
	public static final String KEEP_ALIVE = "keep-alive";

	/** XML Element for Trace Mode parameter */
	public static final String TRACE_MODE = "trace-mode";

	/** XML Element for Trace File parameter */
	public static final String TRACE_FILE = "trace-file";

	/** XML Element for Initialize Parameters */
	public static final String INITIALIZE_PARAMS = "initialize-params";

	/** XML Element for Parameter */
	public static final String PARAMETER = "parameter";

	/** XML Element for Parameter Name */
	public static final String PARAMETER_NAME = "name";

	/** XML Element for Value Name */
	public static final String VALUE = "value";

	/** The singleton of this class */
	private static ConnectionPoolsDefinition cpd = null;

	/** The list of pools */
	private static HashMap<String, HashMap<String, String>> poolsHm = null;

	/** The list of aliase */
	private static HashMap<String, String> aliasProperties = null;

	/** The pool types (pool or alias) by name */
	private static HashMap<String, String> poolsType = null;

	/** The list of params used for updating when pool already exists */
	private static List<String> updateItems = new ArrayList<String>();

	/** The list of params used when comparing pools before or on install */
	private static List<String> compareItems = new ArrayList<String>();

	/** The Logger object */
	protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool", null, "IN", "INBA", null, null,
			false, null);

	/**
	 * The constructor
	 */
	private ConnectionPoolsDefinition() throws ConnectionPoolException
	{
	}

	/**
	 * This method returns an instance from this class
	 * 
	 * @return	The instance from this class
	 */
	public static synchronized ConnectionPoolsDefinition getInstance() throws ConnectionPoolException
	{
		// Lazily created under the class lock. The pool maps are static, so every caller shares
		// them through this instance.
		if (cpd == null)
		{
			cpd = new ConnectionPoolsDefinition();
		}
		return cpd;
	} // end of getInstance

	/**
	 * This method fetches definition about the pool from the registry
	 * 
	 * @param	prefix	The prefix to be used in the URL (external)
	 */
	private void initPools(String prefix) throws ConnectionPoolException
	{
		log.fine("Initialzing lists");
		aliasProperties = new HashMap<String, String>();
		poolsHm = new HashMap<String, HashMap<String, String>>();
		poolsType = new HashMap<String, String>();
		RegistryRequestBuilder rrb;

		try
		{
			rrb = new RegistryRequestBuilder(1);
			// Only the pools path carries the prefix. Compare and update items are read from the
			// shared parameters path.
			rrb.addGet(2, prefix + "/" + POOLS_URL);
			rrb.addGet(3, COMPARE_URL);
			rrb.addGet(4, UPDATE_URL);
			RegistryResponseHandler rrh = rrb.sendRequestToFocal();
			// get and handle the pools
			Element e = rrh.getResponse(2);
			Element pools = e.getChild(POOLS);
			List<Element> ls = XMLUtility.getChildren(pools);
			handlePools(ls);
			// get and handle the compare items
			e = rrh.getResponse(3);
			Element compare = e.getChild(COMPARE_ITEMS);
			initList(compareItems, compare);
			// get and handle the update items
			e = rrh.getResponse(4);
			Element update = e.getChild(UPDATE_ITEMS);
			initList(updateItems, update);

		}
		catch (PssInternalException re)
		{
			// report that there was a problem
			System.out.println("+FAIL");
			System.out.println("+17310:Unable to retrieve pool information from the registry because: %reason%");
			System.out.println("+PARAM reason=" + StringUtil.findAndReplace(re.getMessage(), "\n", " "));
			throw new ConnectionPoolException(re.getMessage(), re);
		}

	} // end of initPools

	/**
	 * This method kicks off handling of the DB pools
	 * 
	 * @param pools	The pools element to handle
	 */
	private void handlePools(List<Element> pools)
	{
		HashMap<String, String> ht;
		Element e;
		String name;

		for (int counter = 0; counter < pools.size(); counter++)
		{
			ht = new HashMap<String, String>();
			e = pools.get(counter);
			name = e.getName();

			List<Element> params = XMLUtility.getChildren(e);
			Element param;
			for (int paramCounter = 0; paramCounter < params.size(); paramCounter++)
			{
				param = params.get(paramCounter);
				ht.put(param.getName(), param.getText());
			}
			// An element with an alias child is recorded only as an alias, and its other children
			// are ignored. Duplicate child names keep the last text.
			if (ht.containsKey(ALIAS))
			{
				poolsType.put(name, ALIAS);
				aliasProperties.put(name, ht.get(ALIAS));
				log.fine("adding alias " + name + "to alias list");
			}
			else
			{
				poolsType.put(name, POOL);
				poolsHm.put(name, ht);
				log.fine("adding pool " + name + "to pools list");
			}
		}
	} // end of handlePools

	/**
	 * This method helps kick unparses the XML element for compare/update items for DB pools
	 * 
	 * @param	listToUpdate	The list to add the compare/update items to
	 *  @param	compare	The compare items element to unparse
	 */
	private static void initList(List<String> listToUpdate, Element compare) throws ConnectionPoolException
	{
		List<Element> values = XMLUtility.getChildren(compare);
		Element values_elem;
		for (int i = 0; i < values.size(); i++)
		{
			values_elem = values.get(i);
			listToUpdate.add(values_elem.getName());
		}
	} // end of initList

	/*
	 * This method adds the new pool to the registry, and either create's an alias, updates an existing pool's parameters, or creates a new
	 * pool, depending of what actions are needed
	 * 
	 * @param	newPool			The name of the pool to add
	 * @param	type			The DBMS type, as used by the pssdb package
	 * 							(e.g DBTypes.oracle for oracle)
	 * @param	user			The DB user for the pool
	 * @param	password		The password for the DB user
	 * @param	host			The host the DB pool is on
	 * @param	port			The port the DB is listening to
	 * @param	DBMSName		The name of the DBMS/sid to connect to
	 * @param	maxConnections	Number of connections the pool can manage
	 * @param	timeout			The timeout for the pool
	 * @param	decrypted		An indication if the password supplied is in encrypted form or not
	 * @throws	ConnectionPoolException If there's an internal error in the class		 
	 */


	public synchronized void addPool(String newPool, DBTypes type, String version, String user, String password, String host, int port,
			String DBMSName, int maxConnections, int timeout, int minConnections, boolean decrypted, boolean usePartitions, String instanceName, String srvName)
	throws ConnectionPoolException
	{
		addPool(newPool, type, version, user, password, host, port, DBMSName, maxConnections, timeout, minConnections, decrypted,
				usePartitions, instanceName, srvName, "", false, false);
	}
	/*
	 * This method adds the new pool to the registry, and either create's an alias, updates an existing pool's parameters, or creates a new
	 * pool, depending of what actions are needed
	 * 
	 * @param	newPool			The name of the pool to add
	 * @param	type			The DBMS type, as used by the pssdb package
	 * 							(e.g DBTypes.oracle for oracle)
	 * @param	user			The DB user for the pool
	 * @param	password		The password for the DB user
	 * @param	host			The host the DB pool is on
	 * @param	port			The port the DB is listening to
	 * @param	DBMSName		The name of the DBMS/sid to connect to
	 * @param	maxConnections	Number of connections the pool can manage
	 * @param	timeout			The timeout for the pool
	 * @param	decrypted		An indication if the password supplied is in encrypted form or not
	 * @param	prefix			The prefix to be used in the registry URL
	 * @throws	ConnectionPoolException If there's an internal error in the class		 
	 */

	public synchronized void addPool(String newPool, DBTypes type, String version, String user, String password, String host, int port,
			String DBMSName, int maxConnections, int timeout, int minConnections, boolean decrypted, boolean usePartitions, String instanceName, String srvName, String prefix)
	throws ConnectionPoolException
	{
		addPool(newPool, type, version, user, password, host, port, DBMSName, maxConnections, timeout, minConnections, decrypted,
				usePartitions, instanceName, srvName, prefix,false, false);
	}


	/**
	 * Reloads the registry state, builds the pool parameters, and then creates the pool, aliases
	 * it to an existing matching pool, or updates the existing pool. Throws if the name exists
	 * with different compare-item values.
	 */
	public synchronized void addPool(String newPool, DBTypes type, String version, String user, String password, String host, int port,
			String DBMSName, int maxConnections, int timeout, int minConnections, boolean decrypted, boolean usePartitions,
			String instanceName, String srvName, String prefix, boolean isManualInstall, boolean isWinAuth) throws ConnectionPoolException
	{
		log.fine("request to add pool " + newPool);
		// Every call rereads the pools from the registry and replaces the in-memory maps, so
		// registry changes made elsewhere are seen.
		initPools(prefix);
		String url = null;
		String stsurl = null;
		String typeStr = type.toString();
		String oldPool;
		try
		{
			String pwd = password;
			if (!decrypted)
			{
				try
				{
					pwd = new I3Encrypt().decrypt(password);
				}
				catch (PssInternalException exp)
				{
					throw new ConnectionPoolException(exp.getMessage(), exp);
				}
			}
			String useWin = "false";
			if(isWinAuth) useWin = "true";
			url = JdbcUrlBuilder.getJdbcUrl(type,host,port,DBMSName,null,null,instanceName,user,pwd,srvName,useWin);
			// A separate STS URL is built only for an mssql pool named "pw".
			if(typeStr.equals("mssql")&&newPool.equals("pw"))
			    stsurl = JdbcUrlBuilder.getSqlSTSJdbcUrl(host,DBMSName,instanceName);
			log.fine("The url is " + url);
			// The version is looked up from the database only for oracle and mssql when none is
			// given. Other types keep a null version.
			if (null == version && (typeStr.equals("oracle") || typeStr.equals("mssql")))
			{
				version = getDbmsVersion(typeStr, url, user, pwd, isWinAuth);
				log.fine("after get DBMS version, version = "+version);
			}
			// Manual installs give release names, which are mapped to major numbers (for example
			// "10g" to "10" and "2005" to "9"). Any other value is kept as given.
			if(isManualInstall && version != null && typeStr.equals("oracle"))
			{
				if(version.equals("8i"))
					version="8";
				else if(version.equals("9i"))
					version="9";
				else if(version.equals("10g"))
					version="10";
				else if(version.equals("11g"))
					version="11";
			}
			else if(isManualInstall && version != null && typeStr.equals("mssql"))
			{
				if(version.equals("2000"))
					version="8";
				else if(version.equals("2005"))
					version="9";
				else if(version.equals("2008"))
					version="10";
			}
			// The map keeps the password as supplied, possibly encrypted. The decrypted form is
			// used only for the URL and the version lookup.
			HashMap<String, String> hm = createHashtablePool(newPool, typeStr, version, user, password, host, port, DBMSName, url,
					maxConnections, timeout, minConnections, usePartitions, isWinAuth, instanceName, null);
			oldPool = doesPoolExist(newPool, hm);
			log.fine("After does pool exists, oldPool= "+oldPool);

			if (null == oldPool)
			{
				log.fine("Creating new pool");
				// The case-sensitivity result is reused for the STS pool, so the database is
				// queried once. On a manual install nothing is queried and the default "YES" comes
				// back.
				String sensetive = createPool(newPool, typeStr, hm, decrypted, prefix, isManualInstall, null, isWinAuth);
				HashMap<String, String> stshm = null;
				if(stsurl != null)
				{
					// The map is built under the "pw" name, so it gets the WIN_AUTH entry and no
					// use-partitions entry, but it is stored as PW_STS_POOL with the STS URL.
					// stsurl is set only for an mssql "pw" pool.
					stshm = createHashtablePool(newPool, typeStr, version, user, password, host, port, DBMSName, stsurl,
							maxConnections, timeout, minConnections, usePartitions, isWinAuth, instanceName, null);
					createPool(PW_STS_POOL, typeStr, stshm, decrypted,prefix, isManualInstall, sensetive, isWinAuth);
				}
			}

			else if (!oldPool.equals(newPool))
			{
				// pools are not the same, but exists so creating an alias to it
				log.fine("Pools names are not the same, creating alias from newPool(" + newPool + "), oldPool(" + oldPool + ")");
				createAlias(newPool, oldPool, prefix);
				log.fine("Updating oldPool(" + oldPool + ") parameters");
				updateParameters(oldPool, hm, decrypted, prefix);
			}
			else if (oldPool.equals(newPool))
			{
				// pools are the same and exist, so only update parameters
				log.fine("Pools are the same, just updating pool(" + oldPool + ") parameters");
				updateParameters(newPool, hm, decrypted, prefix);
			}

		} catch (InvalidDbmsTypeException e)
		{
			throw new ConnectionPoolException("Received invalid dbms type " + DBMSName, e);
		}
		catch (PssInternalException e)
		{
			throw new ConnectionPoolException(e.getMessage(), e);
		}
	} // end of addPool

	/**
	 * Connects to the database and reads its version
	 * @param type
	 * @param url
	 * @param user
	 * @param pwd
	 * @param isWinAuth
	 * @return the DBMS version
	 * @throws ConnectionPoolException
	 */
   private String getDbmsVersion(String type, String url, String user, String pwd, boolean isWinAuth) throws ConnectionPoolException
   {
   	// Opens its own connection only to read the product version, and always closes it.
   	Connection con = null;
   	String version = null;
   	Properties properties = new Properties();
   	try
   	{
   		Class.forName(JdbcUrlBuilder.getDriverClassName(type));
	    Driver drv = DriverManager.getDriver(url);
	    // With Windows authentication no user or password properties are sent.
	    if(!isWinAuth)
	    {
	    	properties.put("user",  user);
	    	properties.put("password",  pwd);
	    }
        con = drv.connect(url, properties);
        DatabaseMetaData dbData = con.getMetaData();
        version = dbData.getDatabaseProductVersion();
        if(type.equals("oracle"))
        {
        	// Adding 8 skips "Release " (seven letters and a space), and the major number runs to
        	// the next dot. For example, "... Release 11.2.0.1.0 - Production" gives "11". Any
        	// parse error is wrapped as a ConnectionPoolException below.
        	int index = version.indexOf("Release")+8;
        	version = version.substring(index, version.indexOf(".", index));
        }
      else if(type.equals("udb"))
      {
      	// Splits the first five characters into 2, 2 and 1 digits. For example, "09075" gives
      	// "09.07.5". The string must be at least five characters long.
      	version = version.substring(0,2)+"."+version.substring(2,4)+"."+
      	version.substring(4,5);
      }
   	}
   	catch (Exception e)
   	{
   		throw new ConnectionPoolException("Unable to get DBMS version ", e);
   	}
   	finally
   	{
   		if(con != null)
   			try{con.close();}catch(Exception ex){}
   	}

   	return version;
   }

   /**
    * Reads the version from an already open connection, which the caller owns and this method does
    * not close.
    */
   public String getDbmsVersion(Connection con, String dbmsType) throws ConnectionPoolException
	{
		String version = null;
		try
		{
			DatabaseMetaData dbData = con.getMetaData();
			version = dbData.getDatabaseProductVersion();
			if(dbmsType.equals("oracle"))
			{
				int index = version.indexOf("Release")+8;
				version = version.substring(index, version.indexOf(".", index));
			}else if(dbmsType.equals("udb"))
			{
				// Drops a leading "SQL" so that the digit split below starts at the version
				// digits. For example, "SQL09075" gives "09.07.5".
				if(version.startsWith("SQL"))
					version= version.substring(3);
				version = version.substring(0,2)+"."+version.substring(2,4)+"."+
						version.substring(4,5);
			}
			return version;

		}catch (Exception e)
		{
			throw new ConnectionPoolException("Unable to get DBMS version ", e);

		}
	}

   /**
    * create a hashtable pool
    * @param poolName
    * @param type
    * @param version
    * @param user
    * @param password
    * @param host
    * @param port
    * @param DBMSName
    * @param url
    * @param maxConnections
    * @param timeout
    * @param minConnections
    * @param usePartitions
    * @param useWin
    * @param instanceName
    * @param installationType
    * @return the pool parameters
    */
   private HashMap<String, String> createHashtablePool(String poolName, String type, String version, String user, String password,
						String host, int port, String DBMSName, String url, int maxConnections, int timeout, int minConnections,
						boolean usePartitions, boolean useWin, String instanceName, String installationType)
   {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(TYPE, type);
		hm.put(VERSION, version);
		hm.put(USER, user);
		hm.put(PASSWORD, password);
		hm.put(HOST, host);
		hm.put(PORT, Integer.toString(port));
		hm.put(DB_NAME, DBMSName);
		hm.put(URL, url);
		hm.put(MAX_CONNECTIONS, Integer.toString(maxConnections));
		hm.put(MIN_CONNECTIONS, Integer.toString(minConnections));
		hm.put(TIMEOUT, Integer.toString(timeout));

		hm.put(CHECK_CONNECTION, "4");

		hm.put(KEEP_ALIVE, "1");
		if(installationType != null)
			hm.put(PRODUCT_TYPE, installationType);
		// use-partitions is written, as "false", only for pools other than "pw" that do not use
		// partitions; otherwise the key is absent.
		if(!poolName.equals(PW_POOL) && !usePartitions)
			hm.put(USE_PARTITIONS, "false");

		// mssql pools always get the read-committed isolation level. Only "pw" and "pw-sts" record
		// the Windows authentication flag.
		if(type.equals("mssql"))
		{
			hm.put(ISOLATION_LEVEL,READ_COMMITED);
			if(poolName.equals(PW_POOL)||poolName.equals(PW_STS_POOL))
			{
				if(useWin)
					hm.put(WIN_AUTH,"true");
				else
					hm.put(WIN_AUTH,"false");
			}
		}
		return hm;
	}

	/**
	 * This method checks if a pool with that name exists, or another pool with the same parameters
	 * exists.
	 *
	 * @param	poolName	The name of the pool to check.
	 * @param	newPool		The parameters of the pool to check.
	 * @throws	ConnectionPoolException	if a pool with that name exists with different parameters
	 * @return	null if pool name does not exist, or another pool with the same parameters
	 * 			does not exist, or the name of the pool with those parameters otherwise.
	 */
	private String doesPoolExist(String poolName, HashMap<String, String> newPool) throws ConnectionPoolException
	{
		// the name of the matching pool, or null
		String result = null;
		String type = null;
		String oldPoolName = null;
		// first check if a pool with this name already exists
		if ((type = poolsType.get(poolName)) != null)
		{
			if (type.equals(ALIAS))
			{
				oldPoolName = getOriginalPool(poolName);
			}
			else oldPoolName = poolName;
			HashMap<String, String> oldPool = poolsHm.get(oldPoolName);
			// The name is registered but no pool parameters resolve for it, so it is treated as
			// new and createPool writes it.
			if (oldPool == null) return null;
			// name exists, so check if the severs/dbs are the same
			if (!comparePoolParameters(newPool, oldPool)) throw new ConnectionPoolException("ERROR connection pool " + poolName
					+ " exists with different parameters");
			else result = poolName;

		}
		else
		{
			// The key and value iterators walk the same unmodified HashMap, so they advance in
			// step and each value belongs to the key read just before it. The first matching pool
			// in hash order wins, and aliases are never candidates because only real pools are in
			// poolsHm.
			Iterator<HashMap<String, String>> values = poolsHm.values().iterator();
			Iterator<String> keys = poolsHm.keySet().iterator();
			String oldName = null;

			while (values.hasNext() && null == result)
			{
				oldName = keys.next();
				if (comparePoolParameters(newPool, values.next())) result = oldName;
			}
		}
		return result;
	} // end of doesPoolExist

	/**
	 * This method returns the name of the original pool connected to the alias which
	 * will be created for this pool.
	 * @param	poolName	The name of the pool for which we want to create an alias.
	 * @return	String		The name of the pool for which this pool will be an alias
	 */
	private String getOriginalPool(String poolName)
	{
		// Follows alias links until a name registered as a pool is reached. A real pool name comes
		// back unchanged.
		String type = poolsType.get(poolName);
		String name = poolName;
		while (type.equals(ALIAS))
		{
			name = aliasProperties.get(name);
			type = poolsType.get(name);
		}
		return name;
	} // end of getOriginalPool

	/**
	 * This method compares the parameters of two pools (by looking at the compare items)
	 * and returns true or false, depending on the comparison results
	 *
	 * @param	newParams	The parameters of the new pool to create
	 * @param	oldParams	The parameters of the existing pool
	 */
	private boolean comparePoolParameters(HashMap<String, String> newParams, HashMap<String, String> oldParams)
	{
		boolean result = true;
		String key = null;
		if (oldParams == null) return false;
		for (int counter = 0; counter < compareItems.size() && result; counter++)
		{
			key = compareItems.get(counter);

			// Only keys that the existing pool defines are compared, and a key the new pool lacks
			// counts as a mismatch. With an empty compare-items list every existing pool matches,
			// so a new name would be aliased to whichever pool is found first.
			if (oldParams.get(key) != null)
				if (!oldParams.get(key).equals(newParams.get(key)))
					result = false;
		} // end of for each key
		return result;
	} // end of comparePoolParameters

	/**
	 * This method creates the alias in the registry.
	 * @param	newPool	The name of the new pool to create (and is an alias for another pool)
	 * @param	oldPool	The name of the old pool for which the new will be created
	 * @throws	ConnectionPoolException If there's an internal error in the class
	 */
	private void createAlias(String newPool, String oldPool, String prefix) throws ConnectionPoolException
	{
		try
		{
			// The registry is written first, so a failure leaves the in-memory alias maps
			// unchanged.
			QuickRegistry.setValue(prefix + "/" + POOLS_URL + "/" + newPool + "/" + ALIAS, oldPool);
			aliasProperties.put(newPool, oldPool);
			poolsType.put(newPool, ALIAS);
		}
		catch (PssInternalException re)
		{
			throw new ConnectionPoolException("ERROR creating the pool in registry", re);
		}
	} // end of createAlias

	/**
	 * This method creates a new POOL in the registry, and then in memory
	 * @param	newPool	The name of the pool to create
	 * @param	typeStr			The DBMS type of the pool
	 * @param	newParams		The parameters required to create the pool (Type,User,Host,DB Name,URL,max Connections)
	 * @param	decrypted		A indication to the method if the password is decrypted or not
	 * 							If the password is decrypted, the method will encrypt it
	 * @throws	ConnectionPoolException If there's an internal error in the class
	 */
	private String createPool(String newPool, String typeStr, HashMap<String, String> newParams, boolean decrypted, String prefix,
			boolean isManualInstall, String caseSensetive, boolean isWinAuth)
	throws ConnectionPoolException
	{
		// write pools parameters into registry
		Iterator<String> keys = newParams.keySet().iterator();
		String key = null;
		String value = null;
		String host = null;
		String dbName = null;
		String sensetive = "YES";
		try
		{
			while (keys.hasNext())
			{
				key = keys.next();
				value = newParams.get(key);
				// The password is encrypted only when it was supplied in plain form; an already
				// encrypted value is stored as is.
				if (key.equalsIgnoreCase(PASSWORD) && decrypted) value = new I3Encrypt().encrypt(value);
				if (key.equals(DB_NAME)) dbName = value;
				else if (key.equals(HOST)) host = value;
				QuickRegistry.setValue(prefix + "/" + POOLS_URL + "/" + newPool + "/" + key, value);
			}
			// The case-sensitive entry is written only for non-manual installs. A non-null
			// caseSensetive skips the database query.
			if(!isManualInstall)
			{
				if(caseSensetive == null)
					sensetive = isCaseSensetive(newParams, decrypted, isWinAuth);
				else
					sensetive = caseSensetive;
				QuickRegistry.setValue(prefix + "/" + POOLS_URL + "/" + newPool + "/" + CASE_SENSITIVE,sensetive);
			}
			// The signature is the encrypted concatenation of the pool name, host and database
			// name, in that order. For example, "pw", "db1" and "ORCL" encrypt "pwdb1ORCL". It
			// must come after the loop, which captures host and dbName. A missing entry
			// concatenates as "null".
			value = newPool + host + dbName;
			value = new I3Encrypt().encrypt(value);
			QuickRegistry.setValue(prefix + "/" + POOLS_URL + "/" + newPool + "/" + SIGNATURE, value);
			if(typeStr.equals("mssql"))
				if(newPool.equals(PW_POOL)||newPool.equals(PW_STS_POOL))
				{
					String useWin = "false";
					if(isWinAuth)
						useWin = "true";
					QuickRegistry.setValue(prefix + "/" + POOLS_URL + "/" + newPool + "/" + WIN_AUTH,useWin);
				}
			// Memory is updated only after every registry write succeeds. A failure part way
			// leaves earlier keys written in the registry but not in memory.
			poolsHm.put(newPool, newParams);
			poolsType.put(newPool, POOL);
		}
		catch (PssInternalException re)
		{
			throw new ConnectionPoolException("ERROR creating the pool in registry", re);
		}
		return sensetive;
	} // end of createPool

	/**
	 * This method gets the DB dialect for a specified datatabase URL/Pool and determines if it is case sensitive
	 *
	 * @param	newParams	The hashmap containg all the pool parameters
	 * @param	decrypted	The status of the password stored in the parameters
	 */
	private String isCaseSensetive(HashMap<String, String> newParams, boolean decrypted, boolean isWinAuth)
	throws ConnectionPoolException
	{
		Statement stmt = null;
		Connection con = null;
		try
		{
			String url = newParams.get(URL);
			String user = newParams.get(USER);
			String pass = newParams.get(PASSWORD);
			if (!decrypted) pass = new I3Encrypt().decrypt(pass);
			String poolType = newParams.get(TYPE);
			String poolVersion = newParams.get(VERSION);
			log.fine("URL: " + url);

			Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(poolType)).newInstance();
			SyntaxParser parser = new SyntaxParser();
			// Each call registers a new driver instance with DriverManager.
			DriverManager.registerDriver(driver);
			// With Windows authentication the connection is opened from the URL alone, without a
			// user or password.
			if(!isWinAuth)
				con = DriverManager.getConnection(url, user, pass);
			else
				con = DriverManager.getConnection(url);
			stmt = con.createStatement();

			// The query returns a row only when the database treats 'a' and 'A' as equal, so a row
			// means comparisons ignore case and the pool is marked "NO" (not case-sensitive); an
			// empty result gives "YES". The {pss ...} command is rewritten by SyntaxParser for the
			// pool's type and version.
			ResultSet rs = stmt.executeQuery(parser.substitutePresCommands("select 1 as a {pss from_dual()} where 'a' = 'A'", poolType, poolVersion));
			boolean res = rs.next();

			rs.close();

			stmt.close();
			con.close();
			return res?"NO":"YES";
		}
		catch (Exception e)
		{
			try
			{
				if (stmt != null) stmt.close();
			}
			catch (SQLException e1) {}
			try
			{
				if (con != null) con.close();
			}
			catch (SQLException e1) {}
			throw new ConnectionPoolException(e.getMessage(), e);
		}
	}

	/**
	 * This method updates the pool's parameters
	 *
	 * @param	newParams	The parameters of the new pool to create
	 * @throws	ConnectionPoolException If there's an internal error in the class
	 */
	private void updateParameters(String newPool, HashMap<String, String> newParams, String prefix) throws ConnectionPoolException
	{
		// This overload treats the password as already encrypted.
		updateParameters(newPool, newParams, false, prefix);
	}

	/**
	 * This method updates the pool's parameters
	 *
	 * @param	newParams	The parameters of the new pool to create
	 * @param	decrypted	An indication if the password is decrypted
	 * @throws	ConnectionPoolException If there's an internal error in the class
	 */
	private void updateParameters(String newPool, HashMap<String, String> newParams, boolean decrypted, String prefix) throws ConnectionPoolException
	{
		RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
		String oldPool = getOriginalPool(newPool);
		HashMap<String, String> oldParams = poolsHm.get(oldPool);
		String newParam = null;
		String oldParam = null;
		int id = 0;
		String key = null;
		for (int counter = 0; counter < updateItems.size() ; counter++)
		{
			key = updateItems.get(counter);
			try
			{
				newParam = newParams.get(key);
				oldParam = oldParams.get(key);
				// TODO maybe we should not pull out the whole pool from the registry and compare, but only
				// the needed params
				if (newParam != null && !newParam.equals(oldParam))
				{
					if (key.equalsIgnoreCase(PASSWORD) && decrypted)
					{
						try
						{
							rrb.addSet(id++, prefix + "/" + POOLS_URL + "/" + oldPool + "/" + key, new I3Encrypt().encrypt(newParam));
						}
						catch (PssInternalException exp)
						{
							throw new ConnectionPoolException(exp.getMessage(), exp);
						}
					}
					else
					{
						rrb.addSet(id++, prefix + "/" + POOLS_URL + "/" + oldPool + "/" + key, newParam);
					}
					// update in memory
					oldParams.remove(key);
					oldParams.put(key, newParam);
				}
			}
			catch (NumberFormatException nfe) {}
		} // end of for
		// The request is sent only if at least one update item changed.
		if (id > 0) // if there's something to do
		{
			try
			{
				rrb.sendRequestToFocal();
			}
			catch (PssInternalException re)
			{
				throw new ConnectionPoolException("ERROR creating the pool in registry", re);
			}
		}
	} // end of updateParameters
}
