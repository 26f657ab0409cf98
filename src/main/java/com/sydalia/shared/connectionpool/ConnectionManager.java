package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sun.security.auth.module.NTSystem;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Element;

/**
 * 
 * This class provides an interface for connection pool's to other classes.
 * This class is a singleton .
 *
 */
public class ConnectionManager {

	private static ConnectionManager instance = null;

	private static int clients;

	private Vector<Driver> drivers = new Vector<Driver>();

	private Hashtable<String, ConnectionPool> pools = new Hashtable<String, ConnectionPool>();

	private HashMap<String, Element> poolsTrees = new HashMap<String, Element>();

	private HashMap<String, String> aliasTable = new HashMap<String, String>();

	private HashMap<String, Boolean> isCaseSensitivePools = new HashMap<String, Boolean>();

	private static final int TIME_TO_KEEP_CONNECTION = 15;

	protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool", null, "IN", "INBA", null, null,
			false, null);

	private static String m_implementingConnectionClassName = null;

	private int keepAlive = 1;

	private boolean m_enableConnections = true;

	/**
	 * Private constructor for singleton.
	 * <BR>Load the JDBC drivers .
	 * @throws ConnectionPoolException if can't read from registry
	 */
	private ConnectionManager() throws ConnectionPoolException {
		initDrivers();
	}

	public Hashtable<String, ConnectionPool> getPools() {
		return pools;
	}

	/**
	 * Static getInstance method returns reference to singleton instance.
	 * @return the instance
	 * @throws ConnectionPoolException
	 */
	public static synchronized ConnectionManager getInstance() throws ConnectionPoolException {
		if (instance == null)
			instance = new ConnectionManager();
		clients++;
		return instance;
	}

	/**
	 * Initialize drivers from registry.
	 * @throws ConnectionPoolException
	 */
	private void initDrivers() throws ConnectionPoolException {
		try {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder("products/dbms/files/tmp/connection_manager.backup");

			rrb.addGet(2, "registry/connection-pools/jdbc/drivers");

			RegistryResponseHandler rh = rrb.sendRequestToFocal();
			loadDrivers(ConnectionPoolRegistryHelper.transformResponseToProerties(rh, 2));
		} catch (PssInternalException re) {
			throw new ConnectionPoolException("Error unable to read drivers from registry", re);
		}

	}
	
	/**
	 * Frees a connection.
	 * @param con the connection to free
	 */
	public void freeConnection(Connection con) {
		if (null == con) {
			log.fine("Recieved null connection to free from thread " + Thread.currentThread().toString());
			return;
		}
		String poolName = ((ConnectionTimestamp) con).getPoolName();
		ConnectionPool pool = pools.get(poolName);
		if (pool != null)
			pool.freeConnection(con);
		else {
			try {
				con.close();
			} catch (Exception e) {/*Do nothing. This is just in case.*/
			}

			log.log(Level.FINE,new String("2050607"), "Got free connection request for unrecognized pool (pool = %s, using thread = %s) " +
				"closing the connection." , new Object[] { poolName, Thread.currentThread().toString() });
		}
	}

	/**
	 * Frees a connection. The name param is ignored.
	 * @param name the pool name
	 * @param con the connection
	 */
	public void freeConnection(String name, Connection con) {
		freeConnection(con);
	}

	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name - the name of the pool
	 * @return A connection from the pool
	 * @throws ConnectionPoolException if can't get a connection
	 */
	public Connection getConnection(String name) throws ConnectionPoolException {
		return this.getConnection(name, false, false, keepAlive);
	}

	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name - the name of the pool
	 * @param usePres - if true uses a connection that makes setComment and setWarnings calls
	 * @return A connection from the pool
	 * @throws ConnectionPoolException if can't get a connection
	 */
	public Connection getConnection(String name, boolean usePres) throws ConnectionPoolException {
		return this.getConnection(name, usePres, false, keepAlive);
	}

	/**
	 * Get a read only connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name - the name of the pool
	 * @return A connection from the pool
	 * @throws ConnectionPoolException if can't get a connection
	 */
	public Connection getReadOnlyConnection(String name) throws ConnectionPoolException {
		return this.getConnection(name, false, true, keepAlive);
	}

	/**
	 * Get a read only connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name - the name of the pool
	 * @param usePres - if true uses a connection that makes setComment and setWarnings calls
	 * @return A connection from the pool
	 * @throws ConnectionPoolException if can't get a connection
	 */
	public Connection getReadOnlyConnection(String name, boolean usePres) throws ConnectionPoolException {
		return this.getConnection(name, usePres, true, keepAlive);
	}

	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name the pool name
	 * @param timeOut the timeout
	 * @return a connection
	 * @throws ConnectionPoolException if there is a problem.
	 */
	public Connection getConnection(String name, long timeOut) throws ConnectionPoolException {
		return this.getConnection(name, false, false, keepAlive, timeOut, false);
	}

	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name the pool name
	 * @param timeOut the timeout
	 * @param startTimeout a flag indicating when to start the timeout count.
	 * @return a connection
	 * @throws ConnectionPoolException if there is a problem.
	 */
	public Connection getConnection(String name, long timeOut, boolean startTimeout) throws ConnectionPoolException {
		return this.getConnection(name, false, false, keepAlive, timeOut, startTimeout);
	}
	
	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name the pool name
	 * @param usePres if true uses a connection that makes setComment and setWarnings calls
	 * @param readOnly the read only flag
	 * @param keepAlive2 the keep alive value
	 * @return a pool connection
	 * @throws ConnectionPoolException if there is a problem
	 */
	public Connection getConnection(String name, boolean usePres, boolean readOnly, int keepAlive2) throws ConnectionPoolException {
		return this.getConnection(name, usePres, readOnly, keepAlive2, 0, false);
	}

	/**
	 * Get a connection from a pool.
	 * <BR>The pool is identified by its name
	 * @param name the pool name
	 * @param usePres if true uses a connection that makes setComment and setWarnings calls
	 * @param readOnly the read only flag
	 * @param keepAlive2 the keep alive value
	 * @param timeOut the timeout
	 * @param startTimeout a flag indicating when to start the timeout count.
	 * @return a connection
	 * @throws ConnectionPoolException if there is a problem.
	 */
	public Connection getConnection(String name, boolean usePres, boolean readOnly, int keepAlive2, long timeOut, boolean startTimeout)
			throws ConnectionPoolException {
		String poolName = this.getOriginalPoolName(name);
		ConnectionPool pool = this.pools.get(poolName);

		/*
		 * A missing pw-sts pool falls back to the pw pool.
		 */
		if (null == pool && poolName.equals("pw-sts")) {
			pool = this.pools.get("pw");
			poolName = "pw";
		}

		if (null == pool) {
			initPool(poolName, true);
			pool = this.pools.get(poolName);
		}
		if (null == pool)
			throw new ConnectionPoolException("Error connection pool does not exists: " + poolName);	
		Connection conn = null;
		try {
			if ((poolName.equals("pw") || poolName.equals("pw-sts")) && m_enableConnections == false)
			  throw new ConnectionPoolException("Could not get connection for PW because the PW password is being changed at this time.");
			conn = pool.getConnection(usePres, readOnly, keepAlive2, timeOut, startTimeout);
		} catch (SQLException sqlE) {
			ConnectionPoolException e = new ConnectionPoolException("get connection failed", sqlE);
			e.setErrorNumber(8101);
			e.setParameter("name", name);
			e.setParameter("error", sqlE.getMessage());
			throw e;
		}

		if (null != conn) {
			return conn;
		} else
			throw new ConnectionPoolException("Error could not get connection for connection pool " + poolName + " name "
					+ name);

	}

	/**
	 * Set the timeout of a connection in a pool.
	 * @param name the pool name
	 * @param timeOut the timeout
	 * @param con the connection 
	 */	
	public void setTimeOutLong(String name, long timeOut, ConnectionTimestamp con) {
		String poolName = this.getOriginalPoolName(name);
		ConnectionPool pool = this.pools.get(poolName);
		pool.setTimeOutLong(con, timeOut);
	}

	/**
	 * Get the pool's details.
	 * @param name the pool name
	 * @return the pool details
	 */
	public String getPoolInformation(String name) {
		String poolName = this.getOriginalPoolName(name);
		ConnectionPool pool = this.pools.get(poolName);
		if (pool != null)
			return pool.getURL() + " user-name=" + pool.getUser();
		else
			return "pool: " + poolName + "does not exists";
	}

	/**
	 * Decrease the number of clients of the singleton.
	 */
	public void release() {

		--ConnectionManager.clients;

		if (ConnectionManager.clients != 0)
			return;
	}

	/**
	 * Release all the driver and pool even if other instances of ConnectionManager are open.
	 */
	public synchronized void forceRelease() {
		Enumeration<ConnectionPool> allPools = pools.elements();

		while (allPools.hasMoreElements()) {
			ConnectionPool pool = allPools.nextElement();
			pool.release(false);
		}

		Enumeration<Driver> allDrivers = drivers.elements();

		while (allDrivers.hasMoreElements()) {
			Driver driver = allDrivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
			}
			;
		}
		ConnectionManager.instance = null;
	}
	
	/**
	 * Force release a connection pool even if other instances of ConnectionManager are open.
	 * @param poolName string value, the pool name
	 * @param refreshPoolRelease boolean - indicates if force release is due to a pool refresh
	 */
    public void forceRelease(String poolName, boolean refreshPoolRelease) {

		ConnectionPool pool = this.pools.get(poolName);

		if (null == pool)
			return;

		pool.release(refreshPoolRelease);

	}

	/**
	 * Load all the drivers needed for the pools.
	 * <BR>Drivers that can't be loaded are skipped.
	 * @param driversProp the drivers
	 * @throws ConnectionPoolException
	 */
	private void loadDrivers(Properties driversProp) throws ConnectionPoolException {
		Enumeration<Object> driversNames = driversProp.elements();

		DriverManager.setLoginTimeout(300);

		while (driversNames.hasMoreElements()) {
			String driverClassName = ((String) driversNames.nextElement()).trim();

			// make sure we don't treat an empty string in the properties file as a driver class name
			if (driverClassName.equals(""))
				continue;

			try {
				// Instantiate the driver
				Driver driver = (Driver) Class.forName(driverClassName).newInstance();

				// Register the driver with DriverManager
				DriverManager.registerDriver(driver);

				// Add the driver to drivers vector
				drivers.addElement(driver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Get the original pool name from the aliases table.
	 * @param name the pool name 
	 * @return the original pool name
	 */	
	public String getOriginalPoolName(String name) {
		String alias = name;
		try {
			initPool(name, true);
		} catch (Exception e1) {/* Do nothing, that's not an alias*/
		}
		while ((alias = aliasTable.get(alias)) != null)
			name = alias;
		return name;
	}

	/**
	 * Return the pool time out.
	 * @param poolName the pool name
	 * @return the time out
	 */
	public int getPoolTimeout(String poolName) {
		String timeout = getPoolAttribute(poolName, "timeout");
		if (null == timeout)
			return 10000;
		return Integer.parseInt(timeout);
	}

	/**
	 * Checks if a pool uses partitions.
	 * For the pw and pw-sts pools the database is asked; for other pools the "use-partitions"
	 * attribute is used, defaulting to true when missing.
	 * 
	 * @param poolName
	 *        the pool to check.
	 * @param conn
	 *        the connection.
	 * @return true if partitions are used, false otherwise
	 * @throws ConnectionPoolException
	 *         if there is a problem
	 */
	public boolean isUsingPartitions(String poolName, Connection conn) throws ConnectionPoolException {
		if (poolName.equals("pw") || poolName.equals("pw-sts"))
			return isPWUsePartitions(conn);
		else if (null == getPoolAttribute(poolName, "use-partitions"))
			return true;
		else if (getPoolAttribute(poolName, "use-partitions").equals("true"))
			return true;
		return false;
	}

	/**
	 * Checks if PW should use partitions.
	 * @param conn the connection
	 * @return a boolean indicating if true 
	 * @throws ConnectionPoolException if there is a problem
	 */
	public boolean isPWUsePartitions(Connection conn) throws ConnectionPoolException {
		String poolType = getPoolType("pw");
		boolean usePartitions = true;
		try {
			DBUtility dbUtill = DBUtility.handlerFactory(poolType);
			usePartitions = dbUtill.isUsedPartition(conn);
		} catch (Exception e) {
			log.log(Level.SEVERE, "6600003", null, new Object[] { e.getMessage() }, e);
			throw new ConnectionPoolException(e.getMessage(), e);
		}
		return usePartitions;
	}

	/**
	 * Get the installation product type.
	 * @param poolName the pool name
	 * @return the installation type
	 */
	public String getInstallationType(String poolName) {
		return getPoolAttribute(poolName, "product-type");
	}

	/**
	 * Get the dirty block isolation level.
	 * @param poolName the pool name
	 * @return a boolean indicating the dirty block
	 */
	public boolean getPoolDirtyBlock(String poolName) {
		final String dirty = getPoolAttribute(poolName, "isolation-level");

		if (null == dirty)
			return false;
		if (dirty.equals("1"))
			return true;
		return false;
	}

	/**
	 * Authenticate a pool.
	 * @param poolName the pool name
	 * @return always true
	 * @throws ConnectionPoolException
	 */
	public boolean authenticatePool(String poolName) throws ConnectionPoolException {
		return true;
	}

	/**
	 * Get the pool's type.
	 * @param poolName the pool name
	 * @return the pool type
	 */
	public String getPoolType(String poolName) {
		return getPoolAttribute(poolName, "type");
	}

	/**
	 * Get the flag indicating if the pool should use windows authentication.
	 * @param poolName the pool name
	 * @return a flag with true or false in text
	 */
	public String getPoolUseWinAuth(String poolName) {
		return getPoolAttribute(poolName, "use_win_authentication");
	}

	/**
	 * Get the pool version.
	 * @param poolName the pool name 
	 * @return the pool version
	 */
	public String getPoolVersion(String poolName) {
		return getPoolAttribute(poolName, "version");
	}

	/**
	 * Get the pool user name. 
	 * @param poolName the pool name 
	 * @return the pool user name
	 */
	public String getPoolUserName(String poolName) {
		return getPoolAttribute(poolName, "user");
	}

	/**
	 * Get the password of a pool.
	 * @param poolName the pool name 
	 * @return the pool's password
	 */
	public String getPoolPassword(String poolName) {
		return getPoolAttribute(poolName, "password");
	}
	
	/**
	 * Get an attribute of a pool's XML definition.
	 * @param poolName the pool name
	 * @param attributeName the attribute name
	 * @return the attribute value
	 */
	public synchronized String getPoolAttribute(String poolName, String attributeName) {
		Element poolE = poolsTrees.get(getOriginalPoolName(poolName));
		if (null == poolE.getChild(attributeName))
			return null;
		return poolE.getChild(attributeName).getText();
	}

	/**
	 * Refresh the all the pools of the manager.
	 * <BR>Will force release them if needed and create new ones based on registry info.
	 * @throws ConnectionPoolException If can't force release of pool or can't read from registry
	 */
	public void refreshPools(String poolName, boolean allPools) throws ConnectionPoolException {
		refreshPools(poolName, allPools, false);
	}

	/**
	 * Refresh the all the pools of the manager or a specific pool.
	 * <BR>Will force release them if needed and create new ones based on registry info.
	 * @param poolName the pool name 
	 * @param allPools if all pools should be rrefreshed
	 * @param withInitPool if the minimum number of connections should be created
	 * @throws ConnectionPoolException If can't force release of pool or can't read from registry
	 */
	public synchronized void refreshPools(String poolName, boolean allPools, boolean withInitPool)
			throws ConnectionPoolException {

		if (!allPools) {
			if (poolName != null) {
				forceRelease(poolName, true);
				poolsTrees.remove(poolName);
				pools.remove(poolName);
				initPool(poolName, withInitPool);
			}
		} else {
			ArrayList<String> list = new ArrayList<String>(poolsTrees.size());
			for (Iterator<String> itor = poolsTrees.keySet().iterator(); itor.hasNext();) {
				String name = itor.next();
				list.add(name);
				forceRelease(name, true);
			}
			poolsTrees.clear();
			pools.clear();
			for (Iterator<String> itor = list.iterator(); itor.hasNext();) {
				String name = itor.next();
				initPool(name, withInitPool);
			}
		}
	}
	
	/**
	 * Refresh the pw pool.
	 * <BR>Will force release them and create new ones based on registry info.
	 * @throws ConnectionPoolException If can't force release of pool or can't read from registry
	 */
	public synchronized void refreshPWPool() throws ConnectionPoolException {

		forceRelease("pw", true);
		poolsTrees.remove("pw");
		pools.remove("pw");
		initPool("pw", true);

		if (getPoolType("pw").equals("mssql")) {
			forceRelease("pw-sts", true);
			poolsTrees.remove("pw-sts");
			pools.remove("pw-sts");
			initPool("pw-sts", true);
		}
	}

	/**
	 * Init a pool from the registry, if it doesn't exist yet.
	 * 
	 * @param poolName
	 *        The name of the pool of info to get
	 * @param withMinConnections
	 *        if the minimum number of connections should be created
	 * @throws ConnectionPoolException
	 *         Problems reading from registry
	 */
	private synchronized void initPool(String poolName, boolean withMinConnections) throws ConnectionPoolException {
		if (isPoolExists(poolName))
			return;

		Element poolElement = null;
		String poolLoc = "registry/connection-pools/jdbc/pools/" + poolName;
		try {
			poolElement = QuickRegistry.getTree(poolLoc, "products/dbms/files/tmp/connection_manager_" + poolName + ".backup");
		} catch (PssInternalException re) {
			throw new ConnectionPoolException("Error unable to read pool information from registry. URL=" + poolLoc, re);
		}

		createPool(poolElement, withMinConnections);
	}

	/**
	 * Create a pool from Element.
	 *
	 * @param poolElement Element containing pool information
	 * @throws ConnectionPoolException If the pool can't be created
	 */
	private void createPool(Element poolElement, boolean withMinConnections) throws ConnectionPoolException {
		ConnectionPool pool = null;
		if (poolElement.getChild("alias") != null) 
			createAliasPool(poolElement);
		else
			pool = createFullPool(poolElement);
		
		poolsTrees.put(poolElement.getName(), poolElement);
			
		if (pool != null && withMinConnections)
			pool.createMinConnections();			
	}

	private ConnectionPool createFullPool(Element poolElement) throws ConnectionPoolException {
		ConnectionPool pool;
		String poolName = poolElement.getName();
		String url = poolElement.getChild("url").getText();
		String user = poolElement.getChild("user").getText();
		String password = poolElement.getChild("password").getText();
		if (null == url || null == user || null == password) {
		    throw new ConnectionPoolException("ERROR user, password or url are not defined");
		}
			
		if (poolElement.getChild("decrypted") == null) {
			try {
				password = new I3Encrypt().decrypt(password);
			} catch (PssInternalException exp) {
				throw new ConnectionPoolException(exp.getMessage(), exp);
			}
		}

		int max = 30;
		int min = 0;
		int timeout = 10000;
		int keepConn = TIME_TO_KEEP_CONNECTION;
		int isolation = 2;
		int checkConnection = 4;
		int keepAlive = 1;
		String[] initializeCommands = null;
		
		Element tempElement = poolElement.getChild("max-connections");
		if (tempElement != null)
			try {
				max = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,new String("2050609"), "Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "max connections", tempElement.getText(),
						poolName, "30" });
				max = 30;
			}

		tempElement = poolElement.getChild("min-connections");
		if (tempElement != null)
			try {
				min = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, new String("2050609"),"Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "min connections", tempElement.getText(),
						poolName, "0" });
				min = 0;
			}

		tempElement = poolElement.getChild("timeout");
		if (tempElement != null)
			try {
				timeout = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,new String("2050609"), "Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "timeout", tempElement.getText(),
						poolName, "10000" });
				timeout = 10000;
			}

		tempElement = poolElement.getChild("time-to-keep-connection");
		if (tempElement != null)
			try {
				keepConn = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING,new String("2050609"), "Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "time to keep connection", tempElement.getText(),
						poolName, new Integer(ConnectionManager.TIME_TO_KEEP_CONNECTION).toString() });
				keepConn = ConnectionManager.TIME_TO_KEEP_CONNECTION;
			}

		// check if min connection is higher than max
		if (min > max) {
			log.log(Level.WARNING, new String("2050610"),"Minimum number of connections (%s) is larger than "
					+ "the maximum number of connections(%s), setting max to min", new Object[] {
							Integer.toString(min), Integer.toString(max) });
			max = min;
		}

		tempElement = poolElement.getChild("isolation-level");
		if (tempElement != null)
			try {
				isolation = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, new String("2050609"),"Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "isolation level", tempElement.getText(),
						poolName, "READ_COMMITED" });
				isolation = 2;
			}
		tempElement = poolElement.getChild("keep-alive");
		if (tempElement != null)
			try {
				keepAlive = Integer.valueOf(tempElement.getText()).intValue();				
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, new String("2050609"), "Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "keep alive", tempElement.getText(),
						poolName, "1" });
				keepAlive = 1;
			}
		tempElement = poolElement.getChild("check-connection");
		if (tempElement != null)
			try {
				checkConnection = Integer.valueOf(tempElement.getText()).intValue();
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, new String("2050609"), "Invalid %s value %s for pool %s, setting default value to %s", new Object[] { "check connection interval",
						tempElement.getText(), poolName, "30" });
				checkConnection = -1; //an invalid value disables this feature
			}

		//Initialize params
		Element typeEl = poolElement.getChild("type");
		if (typeEl != null && typeEl.getText().equals("oracle")) {
			tempElement = poolElement.getChild("initialize-params");
			if (tempElement != null) {
				List<String> initializeParamsList = new ArrayList<String>();
						List<Element> commands = XMLUtility.getChildren(tempElement, "parameter");
						Element commandEl;
						for (Iterator<Element> iter = commands.iterator(); iter.hasNext();) {
							commandEl = iter.next();

							initializeParamsList.add("alter session set " + commandEl.getChildText("name") +
									" = " + commandEl.getChildText("value"));
				}
			
			initializeCommands = new String[initializeParamsList.size()];

					for (int i = 0; i < initializeParamsList.size(); i++)
						initializeCommands[i] = initializeParamsList.get(i);
			}
		} else if (typeEl != null && typeEl.getText().equals("mssql") && poolName.equals("pw-sts")) {
			tempElement = poolElement.getChild("use_win_authentication");

			if (tempElement != null && tempElement.getText().equals("true")) {
				NTSystem NTSystem = new com.sun.security.auth.module.NTSystem();
				String domain = NTSystem.getDomain();
				url += ";domain=" + domain;
			}
		}

		// create properties
		Element propertiesElement = poolElement.getChild("properties");
		Properties properties = null;
		if (propertiesElement != null) {
			properties = new Properties();
			List<Element> props = XMLUtility.getChildren(propertiesElement, "parameter");
			for (Iterator<Element> itor = props.iterator(); itor.hasNext();) {
				Element param = itor.next();
				String name = param.getChildText("name");
				String value = param.getChildText("value");
				properties.put(name, value);
			}
		}

		pool = new ConnectionPool(poolName, url, user, password, max, min, timeout, keepConn, isolation,checkConnection,keepAlive,
				initializeCommands, properties);
		pools.put(poolName, pool);

		log.finer("Initialized pool " + poolName);
		return pool;
	}

	private void createAliasPool(Element poolElement) throws ConnectionPoolException {
		String alias = poolElement.getChild("alias").getText();
		initPool(alias,true);
		aliasTable.put(poolElement.getName(), alias);
	}

	/**
	 * Is the pool defined.
	 * @param poolName the pool name 
	 * @return a boolean indicating status
	 */
	public boolean isPoolDefined(String poolName) {
		try {
			initPool(poolName,true);
		} catch (Exception e1) {/* Do nothing, the pool can't be read from the registry*/
		}
		return isPoolExists(poolName);
	}

	/**
	 * Is the pool defined.
	 * @param poolName the pool name 
	 * @return a boolean indicating status
	 */
	private boolean isPoolExists(String poolName) {
		return poolsTrees.containsKey(poolName);
	}
	
	/**
	 * Create a pool connection based on a DB.
	 * 
	 * @throws ConnectionPoolException If can't connect with the values supplied
	 */

	public void createDBConnectionPool(DBTypes type, String poolName, String user, String password, String host,
			String port, String sid) throws ConnectionPoolException {
		createDBConnectionPool(type, poolName, user, password, host, port, sid, true);
	}

	/**
	 * Create a pool connection based on a DB.
	 *
	 * @param type the pool type
	 * @param poolName the pool name
	 * @param user the user name of the pool
	 * @param password the password 
	 * @param host the host address
	 * @param port the host port
	 * @param sid the sid
	 * @param decrypted a boolean indicating for the pool wasn't encrypted
	 * @throws ConnectionPoolException If can't connect with the values supplied
	 */
	public void createDBConnectionPool(DBTypes type, String poolName, String user, String password, String host,
			String port, String sid, boolean decrypted) throws ConnectionPoolException {
		createDBConnectionPool(type, poolName, user, password, host, port, sid, decrypted, TIME_TO_KEEP_CONNECTION);
	}
	
	/**
	 * Create a pool connection based on a DB.
	 * 
	 * @param type The Type of DBMS needed. Supports all those in <code>DBTypes</code>
	 * @param poolName The pool name to be created
	 * @param user The user to connect with
	 * @param password The password
	 * @param host Host name or ip to connect to
	 * @param port Port in which the DBMS is running
	 * @param sid Name of DB to be connected to
	 * @param decrypted a boolean indicating for the pool wasn't encrypted
	 * @param timeToKeep the time to keep a connection in pool
	 * @throws ConnectionPoolException If can't connect with the values supplied
	 */
	public void createDBConnectionPool(DBTypes type, String poolName, String user, String password, String host,
			String port, String sid, boolean decrypted, int timeToKeep) throws ConnectionPoolException {

		String url = null;

		int portInt = 0;
		try {
			portInt = Integer.parseInt(port);
		} catch (Exception exp) {
			throw new ConnectionPoolException(exp.getMessage(), exp);
		}

		// Get URL
		try {
			url = JdbcUrlBuilder.getJdbcUrl(type, host, portInt, sid, null, poolName, null, user, password, null);
		} catch (InvalidDbmsTypeException exp) {
			throw new ConnectionPoolException(exp.getMessage(), exp);
		}// try

		try {
			if (!decrypted)
				password = new I3Encrypt().decrypt(password);
		} catch (PssInternalException exp) {
			throw new ConnectionPoolException(exp.getMessage(), exp);
		}

		ConnectionPool pool = new ConnectionPool(poolName, url, user, password, 20, 0, 10000, timeToKeep, 2, -1, 1,
				null, null);
		Element poolE = new Element(poolName);
		Element poolType = new Element("type").setText(type.toString());
		poolE.addContent(poolType);
		pools.put(poolName, pool);
		poolsTrees.put(poolName, poolE);
	}

	/**
	 * Remove connection pool .
	 * 
	 * @param poolName
	 *        The name of the pool to remove
	 */
	public void removeOracleConnectionPool(String poolName) {

		if (isPoolExists(poolName) == false) {
			return;
		}

		ConnectionPool pool = this.pools.get(poolName);

		pool.release(false);
		pools.remove(poolName);
		poolsTrees.remove(poolName);
	}
	public boolean isCaseSensitivePool(String poolName) {
		Boolean res = isCaseSensitivePools.get(poolName);
		if(null == res){
			ConnectionTimestamp con = null;
			try {
				con = (ConnectionTimestamp) getReadOnlyConnection(poolName);
				res = new Boolean(con.isCaseSensetive());
				freeConnection(con);
				isCaseSensitivePools.put(poolName,res);
				return res.booleanValue();
			} catch (Exception e) {
				if(con != null)
					freeConnection(con);
			}
			return true;
		}else
		return res.booleanValue();
	}

	/**
	 * If the optional implementing class has
	 * been defined, return it.
	 *
	 * @return  String
	 */
	public static String getImplementingConnectionClassName() {
		return m_implementingConnectionClassName;
	}
	
	/**
	 * Sets the optional implementing connection class name.
	 * @param implementingConnectionClassName the class name
	 */
	public static void setImplementingConnectionClassName(String implementingConnectionClassName) {
		m_implementingConnectionClassName = implementingConnectionClassName;
	}

	/**
	 * Sets the enableConnections flag to true.
	 */
	public void enableConnections() {
		m_enableConnections = true;
	}

	/**
	 * Sets the enableConnections flag to false.
	 */
	public void disableConnections() {
		m_enableConnections = false;
	}

	/**
	 * Retrieve a tracing mode from pool's XML definition.
	 * @param poolName the pool name
	 * @return the tracing mode
	 */
	public String getTraceMode(String poolName) {
		return getPoolAttribute(poolName, "trace-mode");
	}

	/**
	 * Retrieve a trace file of a pool's XML definition.
	 * @param poolName the pool name
	 * @return the trace file
	 */
	public String getTraceFile(String poolName) {
		return getPoolAttribute(poolName, "trace-file");
	}
	
	/**
	 * Centralized way to close a statement.
	 * @param s the statement to close
	 */
	public static void closeStatement(Statement s) {
		if (s == null)
			return;
		try {
			s.close();
		} catch (SQLException se) {
			//nothing...
		}
	}
}
