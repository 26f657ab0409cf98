package com.sydalia.shared.connectionpool;

import com.sydalia.shared.connectionpool.trace.ConnectionTrace;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.PsDateFormat;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represent a connection pool.
 * Its responsibility is to create new connection if possible 
 * and to keep a list of free and used connections.
 */
public final class ConnectionPool implements Runnable {

	protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool", null , "IN", "INBA", null, null, false, null);

	/**
	 * Flag that indicates if the maintenance thread should be removed 
	 */
	private boolean m_removeThread = false;

	/**
	 * Lock shared by freeConnections, usedConnections and m_timeoutConnections. Every change to
	 * these lists is made while holding it.
	 */
	private Object m_object = new Object();

	/**
	 * The connection pool alias name
	 */
	private String m_name;
	/**
	 * The database URL
	 */
	private String m_URL;
	/**
	 * The database user
	 */
	private String m_user;
	/**
	 * The database password
	 */
	private String m_password;
	/**
	 * The maximum connections the pool can create
	 */
	private int m_maxConn;
	/**
	 * The minimum connections the pool should create
	 */
	private int m_minConn;
	/**
	 * The request connection timeout
	 */
	public int m_timeout;
	/**
	 * The length of time to demonsdtrate the connection is alive
	 */
	private int m_timeToKeepConnection;
	/**
	 * The transaction isolation level
	 */
	private int m_isolation;
	/**
	 * Indicated the period to check a connection if it's alive
	 */
	private int m_checkConnection = -1;
	/**
	 * Indicates the keeAlive time
	 */
	private int m_keepAlive = 1;
	/**
	 * The SQL commands to execute when a connection is created
	 */
	private String[] m_initializeCommands = null;

	private Properties m_properties = null;

	/**
	 * The list of establish connections (Those updateed in the isUsed list.)
	 */
	private Vector<Connection> freeConnections = new Vector<Connection>();
	/**
	 * The list of used connections
	 */
	private Vector<ConnectionTimestamp> usedConnections = new Vector<ConnectionTimestamp>();

	/**
	 * The list of connections thar are currently running and have a timeout setting
	 */
	private Vector<ConnectionTimestamp> m_timeoutConnections = new Vector<ConnectionTimestamp>();

	/**
	 * Takes one int parameter, the session id of the connection to end (see killConnection).
	 */
	private static final String KILL_SESSION ="begin sys.Precise_Kill_I4o_Session(?); end;";

	/**
	 * The Constructor
	 * @param name The unique name for the pool
	 * @param URL The database URL
	 * @param user The database user ( can be null for connection pools that don't need a user and a password.
	 * @param password The user's password
	 * @param maxConn The maximum connections the pool can create
	 * @param minConn The minimum connections the pool should create
	 * @param timeout The request connection timeout, i.e., a time to check for freed connection
	 * @param timeToKeepConnection The length of time to demonsdtrate the connection is alive
	 */
	public ConnectionPool(String name, String URL, String user, String password, int maxConn,
			int minConn, int timeout, int timeToKeepConnection, int isolation, int checkConnection,
			int keepAlive, String[] initializeCommands, Properties properties) {

		m_name = name;
		m_URL = URL;
		m_user = user;
		m_password = password;
		m_maxConn = maxConn;
		m_minConn = minConn;
		m_timeout = timeout;
		m_timeToKeepConnection = timeToKeepConnection;
		m_isolation = isolation;
		m_checkConnection = checkConnection;
		m_keepAlive = keepAlive;
		m_initializeCommands = initializeCommands;

		if (properties != null) {
			m_properties = properties;
		} else {
			m_properties = new Properties();
		}

		//create a clean-up thread for this pool
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.setName("ConnectionPool-" + name);
		t.start();

	} //constructor

	// --------------------------------------------------------
	/**
	 * This method is responsible to establish the minimum number of 
	 * connection used by each pool. It creates the connections, and then inserts
	 * them to the "free list".
	 * @throws ConnectionPoolException if the minimun number of connections can not be created
	 */
	public void createMinConnections()
	throws ConnectionPoolException {
		// All connections are taken first and only then freed. Freeing each one straight away
		// would let the next getConnection call reuse it, leaving a single connection instead of
		// m_minConn.
		ArrayList<Connection> list = new ArrayList<Connection>(m_minConn);
		try {
			for (int counter = 0; counter < m_minConn ; counter++)
			{
				// Each call counts against m_maxConn, so an m_minConn above a non-zero m_maxConn
				// ends in the limit SQLException and a ConnectionPoolException.
				list.add(getConnection(false, false, m_keepAlive, 0, false));
			}
			//after creating all the connections
			//go over the list and release each connection, so it will be added to the free list
			for (int counter = 0; counter < m_minConn ; counter++)
			{
				freeConnection(list.get(counter));
			}

		} catch (SQLException sqlE) {
			throw new ConnectionPoolException(log.getMSGTranslation(new String("2050600"),
					"ERROR unable to create minimum conenctions for pool %s", new Object[] {m_name}), sqlE);
		}
	} //createMinConnections


	/**
	 * This method looks for an existing, free, connection in the pool.
	 * If an appropriate connection is found, it is returned.
	 *
	 * If no free connection was found, it will attempt to create a new connection.
	 *
	 * @param keepAlive the keep alive time for this connection
	 * @return Connection The connection
	 * @throws SQLException if failed to get a connection
	 */
	public Connection getConnection(boolean usePres, boolean readOnly, int keepAlive, long timeOut, boolean startTimeout)
	throws SQLException {
		ConnectionTimestamp con = null;

		/*
		 * CHECK TO SEE IF THERE IS A POOLED CONNECTION
		 * OTHERWISE NEW ONE WILL BE CREATED
		 */
		log.finer("Getting connection for thread " + Thread.currentThread().toString());

		boolean connectionFound = false;
		// The free list is scanned from its last element down, so the most recently freed
		// connection is tried first.
		synchronized (m_object) { //we gotta be sure that no two threads mess with the same connection

			if (freeConnections.size() > 0) { //there are pooled connections

				/*
				 * ITEARTE OVER THE CONNECTIONS AND POCK THE FIRST AVAILABLE
				 * ONE THAT IS OPEN, OTHERWISE CREATE A NEW ONE.
				 */
				int counter = freeConnections.size() - 1;
				while ((counter >= 0) && !connectionFound) {
					con = (ConnectionTimestamp) freeConnections.get(counter);
					if (con.isAvailible()) {
						try {
							log.finer("removed connection (" + con + ") from free list for thread " + Thread.currentThread().toString());
							// A connection is taken off the free list before it is checked, so a
							// closed or dead one is dropped here and is never put back.
							freeConnections.removeElement(con);
							con.setKeepAlive(keepAlive);
							if (con.isClosed() || !con.isAlive()) {
								log.finer("Removed connection from " + m_name +
										" closed=" + con.isClosed()  +" alive=" + con.isAlive());
							} else {
								if (this.usedConnections.contains(con)) {
									log.finer("Connection (" + con + ") is already in used list for thread " + Thread.currentThread().toString());
									continue;
								}
								log.finer("Adding connection(" + con + ") to used list for thread " + Thread.currentThread().toString());
								this.usedConnections.addElement(con);
								// A reused connection can enter the timeout list here already; the
								// contains check further down keeps it from being added twice.
								if (timeOut > 0) m_timeoutConnections.addElement(con);
								connectionFound = true;
							}
						} catch (SQLException e) {
							//the connection was bad, it was already removed from the free list
							log.log(Level.WARNING, new String("2050601"), "Removed bad connection from pool %s", new Object[] {m_name}, e);
						}
					}
					counter--;
				}
				if (!connectionFound) con = null;
			} //if (freeConnections.size() > 0)
		} // synchronized

		//when there are no connections still established, or all are used now, try and contact the database for any allowable connection

		//this check is appropriate to run only if there is no connection pool, or that the connection pool can assign more conenctions
		if (null == con && (this.m_maxConn == 0 || this.usedConnections.size() < this.m_maxConn)) {

			log.finer("getting new connection for thread " + Thread.currentThread().toString());
			con = (ConnectionTimestamp) newConnection(startTimeout);
			if (null == con) log.fine("Received null connection from the driver for thread " +
					Thread.currentThread().toString() +" (might be due to timeout)");

			//it is possible that the connection was not created (time-out)
			synchronized (m_object) { //we gotta be sure that two different threads will not mess with the connection list
				if (null != con) usedConnections.addElement(con);
			}
		} else { //used connection got the limit.
			// The exception is thrown only when the limit is reached. A null from newConnection is
			// returned to the caller as null.
			if (null == con && this.m_maxConn != 0 && this.usedConnections.size() >= this.m_maxConn)
				throw new SQLException("Used connections got to the limit.");
		}
		//set the last used time
		if (null != con) {
			con.setLastUsed();

			//update who is using this connection... although in the case of a freed connection
			//we already know the user, it might be more correct to update it now.
			con.setUsingConnection(Thread.currentThread().toString());
			con.setActivatePres(usePres);
			con.setReadOnlyConnection(readOnly);
			// Only a positive timeOut registers the connection for the timeout kill in run().
			if (timeOut > 0) {
				con.setConnectionTimeOut(timeOut);
				if (!m_timeoutConnections.contains(con)) m_timeoutConnections.addElement(con); // add the connection to the list of timeout-sessions
			}
		}
		return con;
	} // getConnection (boolean)


	/**
	 * Updated the timeOut property for a specific connection
	 * @param con
	 * @param timeOut
	 */
	public void setTimeOutLong(ConnectionTimestamp con, long timeOut){
		// Does nothing for a null connection or a timeOut of zero or less.
		if (null != con && timeOut > 0) {
			con.setConnectionTimeOut(timeOut);
			m_timeoutConnections.addElement(con); // add the connection to the list of timeout-sessions
		}
	} // setTimeOutLong (ConnectionTimestamp, long)

	// --------------------------------------------------------
	/**
	 * Creates a new connection using the DriverManager
	 * @return Connection The connection
	 * @throws SQLException if an error occurs getting the connection
	 */
	private Connection newConnection(boolean startTimeout)
	throws SQLException {
		ConnectionTimestamp timeCon;
		Connection con = null;
		ConnectionManager cm=null;
		// m_properties is shared by every connection of this pool, so the values put below stay
		// set for all later connections.
		String programName = "Precise - " + Thread.currentThread().getThreadGroup().getName();
		String poolUseWin = null;
		try {
			//get the connection manager to return information
			cm = ConnectionManager.getInstance();
			String poolType = cm.getPoolType(m_name);
			String poolVersion = cm.getPoolVersion(m_name);
			if (poolType.equals("oracle")) {
				if (poolVersion.startsWith("8")) {
					m_properties.put("oracle.jdbc.V8Compatible", "true");
				}
				
				m_properties.put("TCP.NODELAY", "YES");
				// Only the first 63 characters are kept; for example, a 100-character program name
				// is sent as its first 63 characters.
				m_properties.put("v$session.program", programName.subSequence(0, Math.min(63,programName.length())));
			} else if (poolType.equals("mssql")) {
				m_properties.put("applicationName", programName);
				m_properties.put("appName", programName);
			}
		} catch (Exception ex) {
			log.fine("Unable to check db compatiblity.");
		}

		if (null != m_user) {
			poolUseWin = cm.getPoolUseWinAuth(m_name);
			// With Windows authentication set to "true", no user or password is passed to the
			// driver.
			if (poolUseWin == null || !poolUseWin.equals("true")) {
				m_properties.put("user", m_user);
				m_properties.put("password", m_password);
			}
		}

		Driver driver = DriverManager.getDriver(m_URL);
		con = driver.connect(this.m_URL, m_properties);

		if (null == ConnectionManager.getImplementingConnectionClassName()) {
			//create a new connection wrapper that measures the time that the connection has been used.
			if (cm != null && cm.getTraceMode(m_name) != null) {
				timeCon = new ConnectionTrace(con,
						m_name,
						m_checkConnection,
						m_timeToKeepConnection,
						Thread.currentThread().toString(),
						m_keepAlive,
						cm.getTraceFile(m_name), startTimeout);
			} else {
				timeCon =
					new ConnectionTimestamp(con, m_name, m_checkConnection, m_timeToKeepConnection, Thread.currentThread().toString(), m_keepAlive, startTimeout);
			}

		} else {
			timeCon = getConnectionFromImplementingClass(con);
		}

		try {
			// An isolation of -1 keeps the driver default. Clearing the changed flag stops this
			// initial setting from counting as a caller change to undo in freeConnection.
			if (m_isolation != -1) {
				timeCon.setTransactionIsolation(m_isolation);
				timeCon.setIsolationChanged(false);
			}
		} catch (SQLException sqlE) { //assume the default isolation
			log.fine("Unable to set transaction isolation, assuming default");
		}
		/*
		 * START EVERY CONNECTION IN AUTO COMMIT MODE
		 */
		timeCon.setAutoCommit(true);

		//if the user set initialization commands, we should execute them
		//after the connection is created.
		if (null != this.m_initializeCommands && this.m_initializeCommands.length > 0) {
			// The commands run in array order on the new connection. A failing command throws out
			// of this method, and the statement is still closed.
			Statement stmt = null;
			try {
				stmt = timeCon.createStatement();
				for (int i = 0; i < this.m_initializeCommands.length; i++) {
					stmt.execute(this.m_initializeCommands[i]);
				}
			} finally {
				if (null != stmt) stmt.close();
			}
		} //if (null != this.initializeCommands ...

		return timeCon;
	} // newConnection

	//create and instance of the user implemeting class
	//return nulls if error occurs. Should never happen
	private ConnectionTimestamp getConnectionFromImplementingClass(Connection con) {

		try {
			// The named class needs a public constructor taking (Connection, String, int, int,
			// String, int) and must be a ConnectionTimestamp. Any failure is logged and null is
			// returned.
			Class<?> connectionClass = Class.forName(ConnectionManager.getImplementingConnectionClassName());

			Class<?>[] paramTypes = {
					Class.forName("java.sql.Connection"),
					Class.forName("java.lang.String"),
					int.class,
					int.class,
					Class.forName("java.lang.String"),
					int.class };

			Object[] funcParams = {
					con,
					this.m_name,
					Integer.valueOf(m_checkConnection),
					Integer.valueOf(this.m_timeToKeepConnection),
					Thread.currentThread().toString(),
					Integer.valueOf(this.m_keepAlive)};

			Constructor<?> constructor = connectionClass.getConstructor(paramTypes);

			return (ConnectionTimestamp) constructor.newInstance(funcParams);
		} //try
		catch (Exception e) {
			log.log(Level.SEVERE, "unable to construct the " + ConnectionManager.getImplementingConnectionClassName() + " class, return null", e);
			return null;
		}
	} // getConnectionFromImplementingClass

	// --------------------------------------------------------
	/**
	 * Releases a connection by marking the connection
	 * as AVAILABLE so it can be reused
	 * @param con
	 */
	public void freeConnection(Connection con) {
		// Every connection given here is cast to ConnectionTimestamp, including in this log line.
		log.fine("freeing connection("+ con +")(pool="+
				m_name+", using thread="+ ((ConnectionTimestamp)con).getUsingConnection()
				+") from thread " + Thread.currentThread().toString());

		boolean result = false; //will save whether a connection was found on the used-lise

		synchronized (m_object) { //lock the object so no other threads might mess with the lists meanwhile
			//mark a timeout-session as closed.
			//this way we won't kill connections that was send to this pool after they were freed.
			m_timeoutConnections.remove(con);

			//remove the connection from the list of active connections
			result = this.usedConnections.remove(con);

			//if the connection was not found in the used-connections list...we might have a problem
			if (!result) {
				//if smth in NOT not available, it might be that the connection is located on the free
				// list... in this case it is probabloy an error, that two times release was called on
				// the same connection.
				result = this.freeConnections.contains(con);
				// A connection already on the free list is a second free of the same connection
				// and is ignored.
				if (result) {
					return; //return with no action
				} else {
					//the connection is unknown to this pool,
					//close it to make sure no connection stays open for too long.

					try{con.close();} catch (SQLException e){} //try and close

					log.log(Level.FINE, new String("2050603"),
							"Got request to free unknown connection (pool=%s, using thread=%s) from thread %sn",
							new Object[]{m_name, ((ConnectionTimestamp)con).getUsingConnection(), Thread.currentThread().toString()});
					return;
				} //if ! (result = freeConnections.contains(con))
			} //if (!result)

			//change the availability of the connection to be free
			//set the endTime too
			((ConnectionTimestamp)con).setIsAvailible(false);
			((ConnectionTimestamp)con).setFreeTime();
			//re-add the connection to the vector of free connections
			//this is the only place where connections are added to freeConnections.
			log.fine("adding connection to the free list("+ con +")(pool="+
					m_name+", using thread="+ ((ConnectionTimestamp)con).getUsingConnection()
					+") from thread " + Thread.currentThread().toString());
			this.freeConnections.addElement(con);
			/*
			 * ROLLBACK THE CONNECTION WHEN IT IS RETURNED TO MAKE SURE ANY
			 * DANGLING TRANSACTIONS ARE CLEARED
			 */

			//do not roll-back if we know that this connection was called in read only mode should
			//be friendlier.
			boolean rollback = !((ConnectionTimestamp)con).getReadOnlyConnection() ||
			((ConnectionTimestamp)con).isAutoCommitChanged();

			// The rollback is skipped only for a read-only connection whose auto-commit was never
			// changed.
			if (rollback) {
				try {
					if (! ((ConnectionTimestamp)con).getAutoCommit()) {
						con.rollback();
					}

				} catch (Throwable t) {
					//we should not throw anything from this method. However, we log the fact for future analysis
					try {
						//remove the connection from the "free" list
						this.freeConnections.remove(con);
						log.log(Level.SEVERE, new String("2050604"), "Recieved error while checking recieved connection (pool=%s, using connection=%s)", new Object[]{m_name, ((ConnectionTimestamp)con).getUsingConnection()}, t);
						con.close();
					} catch (Throwable t2) {} //don't throw anything
					// After a failed rollback the connection is removed from the free list and
					// closed, so none of the reset steps below run on it.
					return; //should finish this method
				} //try
			} //if (rollback)
			// Undoes the caller's changes so the next user gets auto-commit, read-write and the
			// pool isolation. Errors are ignored.
			try {
				//UNDO ALL THE CHANGES THAT WERE PERFOREMED DURING THE CONNECTION USAGE
				((ConnectionTimestamp)con).setReadOnlyConnection(false);
				if (((ConnectionTimestamp)con).isAutoCommitChanged())
					con.setAutoCommit(true);
				if (((ConnectionTimestamp)con).isReadOnlyChanged())
					con.setReadOnly(false);
				if (((ConnectionTimestamp)con).isIsolationChanged() && this.m_isolation != -1) {
					con.setTransactionIsolation(this.m_isolation);
					((ConnectionTimestamp)con).setIsolationChanged(false);
				}
				if (((ConnectionTimestamp)con).hasTimeout()) {
					((ConnectionTimestamp)con).setHasTimeoutDefinition(false);
				}
			} catch (Exception e) {} //exception in this part are OK and they will be ignored.
			//reset the connection flag to its initial values
			((ConnectionTimestamp)con).resetFlags();

		} //syncronized (m_object...
	} // free connection

	// --------------------------------------------------------


	/**
	 * @return Returns the free Connections.
	 */
	public Vector<Connection> getFreeConnections() {
		// Returns the live list itself, so changes made by a caller change the pool.
		return freeConnections;
	}

	/**
	 * @return Returns the usedConnections.
	 */
	public Vector<ConnectionTimestamp> getUsedConnections() {
		return usedConnections;
	}

	//This function removes the thread and releases the pool.
	public void release(boolean refreshPoolRelease) {
		synchronized (m_object) {
			// The pool thread checks this flag only after its sleep, so it exits up to a minute
			// after release.
			this.m_removeThread = true;
			// Copy connections to create an atomic action, since another thread
			// might modify the status of the connections from free to used
			Vector<Connection> connections = new Vector<Connection>(this.freeConnections);
			// On a refresh only the free connections are closed. The used list is still emptied,
			// and the timeout list is kept so those connections can still be killed.
			if (!refreshPoolRelease) connections.addAll(this.usedConnections);
			Enumeration<Connection> allConnections = connections.elements();

			while (allConnections.hasMoreElements()) {

				Connection con = allConnections.nextElement();

				try {
					con.close();

				} catch (SQLException e) {
					log.log(Level.SEVERE, new String("2050606"), "Cannot close idle connection for pool %s", new Object[]{m_name}, e);
				}
			} //while

			this.freeConnections.removeAllElements();
			this.usedConnections.removeAllElements();
			// When we are refreshing the pool and not shutting the
			// appigent down e don't need to close the connections
			// that are in a timeout cycle (the pools will not change)
			if (!refreshPoolRelease) this.m_timeoutConnections.removeAllElements();
		}
	} //release


	/**
	 * Maintenance loop of the pool, running once a minute until the pool is released:
	 * closes idle free connections above the minimum number of connections,
	 * every 15 minutes closes over due used connections,
	 * and kills connections that reached their timeout.
	 */
	@Override
	public void run() {
		int minuetsCounter = 0; //minutes elapsed since the last check for over due connections
		while (true) {
			// The counter goes up before the check, so overdue connections are checked on every
			// 16th pass (about 16 minutes) and the counter then goes back to 0.
			minuetsCounter++;
			//wait for one minuet
			try {Thread.sleep(1 * 60 * 1000);} catch (InterruptedException ie) {}

			if (m_removeThread) {
				return;
			}

			List<ConnectionTimestamp> connections = new ArrayList<ConnectionTimestamp>();

			//close any of the "free" connections, which are free since a long time.
			//don't touch the m_minConn number of connections. They should keep on living their whole life!

			//This is being done no-matter if the auto keep alive functionality and the keep-alive is turned on or off because
			//in any case we should not leave an open ilde connection, somthing which the pool was not asked to do..
			if (this.freeConnections.size() > this.m_minConn) {
				synchronized (m_object) { //we don't want the connection to be #removed while enstanclished a connection
					// The first m_minConn free connections are never closed here.
					for (int counter = this.m_minConn ; counter < this.freeConnections.size(); counter++) {
						ConnectionTimestamp conn = (ConnectionTimestamp)freeConnections.get(counter);

						if (conn.getTimeToReleaseFreeConnection() < 2) {
							//the connecton should be closed and freed.
							log.fine("removing free connection (" + conn +
									") that was last used to at " + PsDateFormat.format(conn.getLastUsed()));
							this.freeConnections.removeElementAt(counter);
							connections.add(conn);
						}
					} //for
				}

				// Closing happens outside the lock, so other threads can get and free connections
				// while the driver closes.
				for (int counter = 0; counter < connections.size(); counter++) {
					try {
						connections.get(counter).close();
					} catch (SQLException e) {
						log.log(Level.SEVERE, new String("2050605"), "Unable to close idle free connetion", null, e);
					}
				}
			} //if
			connections.clear();

			/*
			 Close all the idle used connection that exceed the close timeout (in minuets).
			 */
			//Each 15 minutes we check for timeout connections.
			if (minuetsCounter > 15) {
				//check if we have a used connection that is over due (auto keep alive + timeout)
				if (this.usedConnections.size() > 0) {
					synchronized (m_object){ //we don't want the connection to be removed while enstanclished a connection
						for (int counter = 0; counter < this.usedConnections.size(); counter++) {
							ConnectionTimestamp conn = this.usedConnections.get(counter);

							if (conn.isConnectionOverDue()) {
								log.config("2050611","Closing overdue connection, used by thread: %s, last used at %s, pool: %s.",
										new Object[] {conn.getUsingConnection() ,PsDateFormat.format(conn.getLastUsed()), conn.getPoolName()});

								this.usedConnections.removeElementAt(counter);
								if (conn.hasTimeout()) m_timeoutConnections.remove(conn);
								connections.add(conn);
							}
						} //for
					}
				}

				minuetsCounter = 0; //reset counter for min number of connections.
				for (int counter = 0; counter < connections.size(); counter++) {
					try {
						connections.get(counter).close();
					} catch (SQLException e) {
						log.config("2050612","Unable to close overdue connection, used by thread: %s, last used at %s.",
								new Object[] {connections.get(counter).getUsingConnection() ,
								PsDateFormat.format(connections.get(counter).getLastUsed())});
					}
				} //for
			} //if (minuetsCounter > ...
			connections.clear();
			connections = null;

			//check if we have connection that run longer than their timeout property
			if (this.m_timeoutConnections.size() > 0) {
				//synchronize over the connection list, so we don't get into interference with other threads
				synchronized(this.m_object){

					//we can't call removing of connections from this list within the iteration it self since it will cause the exception
					//java.util.ConcurrentModificationException
					ArrayList<ConnectionTimestamp> killedConnections = new ArrayList<ConnectionTimestamp>();

					//check all the current connections
					Iterator<ConnectionTimestamp>  itor = this.m_timeoutConnections.iterator();
					while (itor.hasNext()) {
						ConnectionTimestamp con = itor.next();
						//Check if the connection has reached its timeout
						if (con.isConnectionTimeOut()) {
							log.config("2050614","The connection used by thread %s, which started at %s, reached its timeout. The connection will be killed.",
									new Object[] {con.getUsingConnection(), con.getStartTime()});
							//kill the connection otherwise the connection will be alive until
							//the user will decise to commit or rollback
							killConnection(con);
							// Killed connections are only collected here and taken off the lists
							// after the iteration.
							killedConnections.add(con);
						}
					}

					//close all the killed connections
					for (int i=0; i < killedConnections.size(); i++) {
						ConnectionTimestamp con = killedConnections.get(i);
						//remove the connection from the active-timeout-session connection list


						this.m_timeoutConnections.remove(con);

						//remove the connection from the list of active connections
						boolean result = this.usedConnections.remove(con);

						// A killed connection that is not in the used list is removed from the
						// free list instead.
						if (!result) freeConnections.remove(con);

						//try to close the connection to free some resources on the client side
						try{
							con.close();
							con = null;
						} catch (SQLException sqlEx) {
							log.config("2050615","Unable to close a killed session connection, used by thread: %s, which started at %s.",
									new Object[] {con.getUsingConnection(),
									con.getStartTime()});
						}
					} //for

				} //synchronized(this.m_object)

			} //if (this.m_timeoutConnections.size() > 0)

		}
	} //run

	String getURL() { return m_URL; }
	String getUser() { return m_user; }

	//This method will kill a connection with a timeout property.
	public void killConnection(ConnectionTimestamp curCon)
	{
		String poolName = curCon.getPoolName();
		int sessionId = curCon.getSessionId();

		Connection con = null;
		ConnectionManager cm = null;
		CallableStatement stmt = null;

		try {
			cm = ConnectionManager.getInstance();
			//use a connection of the same pool to kill the session
			con = cm.getConnection(poolName);
			stmt = con.prepareCall(KILL_SESSION);
			stmt.setInt(1, sessionId);
			stmt.execute();

		} catch (ConnectionPoolException e) {
			log.config("2050615", "Unable to close kill timeout-connection, used by thread: %s. Reason: %s",
					new Object[] {curCon.getUsingConnection(), e.getMessage()});
		} catch (SQLException e){
			log.config("2050615", "Unable to close kill timeout-connection, used by thread: %s. Reason: %s",
					new Object[] {curCon.getUsingConnection(), e.getMessage()});
		} finally{
			if (stmt != null ) {
				try {
					stmt.close();
				} catch (SQLException e) {}
			}

			//free the connection used for killing the session
			if (cm != null) cm.freeConnection(con);
		}
	}//killConnection
} //ConnectionPool
