package com.sydalia.shared.connectionpool;

import com.sydalia.shared.connectionpool.trace.StatementTrace;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.pres.SyntaxParser;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection that a connection pool hands out: it delegates every call to the driver's connection and keeps
 * the state the pool reads (last use, using thread, availability, free time, timeout, and the auto-commit, read-only
 * and isolation changes the pool undoes when the connection is freed).
 * While pres is activated, every SQL text given to the connection or to its statements goes through the pres
 * {pss ...} substitution with the dbms type and version of the connection's pool.
 */
public class ConnectionTimestamp implements Connection
{
	/** the query of the Oracle session id, the argument of the pool's kill procedure */
	private static final String SESSION_ID_QUERY = "select sys_context('USERENV', 'SID') from dual";

	/** returns a row when the database compares strings case insensitively */
	private static final String CASE_TEST_QUERY = "select 1 as a {pss from_dual()} where 'a' = 'A'";

	private static final long MINUTE = 60 * 1000;

	private Connection m_connection;
	private String m_poolName = null;
	private String m_poolType;
	private String m_poolVersion;

	/** minutes a free connection may stay idle before it is checked again by isAlive(); negative: never checked */
	private int m_checkTime;
	/** minutes a free connection is kept before the pool closes it */
	private int m_freeMinutesToKeep;
	private boolean m_keepAlive;
	/** true: a timeout counts from setConnectionTimeOut; false: from the first SQL text given afterwards */
	private boolean m_startTimeout;

	private String m_usingConnection;
	private Timestamp m_lastUsed = new Timestamp(System.currentTimeMillis());
	private long m_freeTime = 0;
	private boolean m_isAvailible = true;

	private boolean m_activatePres = false;
	private boolean m_readOnlyConnection = false;
	private boolean m_autoCommitChanged = false;
	private boolean m_readOnlyChanged = false;
	private boolean m_isolationChanged = false;

	private boolean m_hasTimeout = false;
	private long m_timeOut = 0;
	private Timestamp m_startTime = null;
	private int m_sessionId = -1;

	/**
	 * A connection of the pool poolName: its dbms type and version are the pool's, as the connection manager
	 * defines them.
	 * @param keepAlive greater than 0 to check idle connections (isAlive) and never close used ones as over due
	 */
	public ConnectionTimestamp(Connection conn, String poolName, int checkTime, int freeMinutesToKeep,
			String usingConnection, int keepAlive, boolean startTimeout)
	{
		this(conn, checkTime, freeMinutesToKeep, usingConnection, keepAlive > 0, startTimeout);
		m_poolName = poolName;
		try
		{
			ConnectionManager cm = ConnectionManager.getInstance();
			m_poolType = cm.getPoolType(poolName);
			m_poolVersion = cm.getPoolVersion(poolName);
		}
		catch (ConnectionPoolException e)
		{
			throw new PssInternalRuntimeException("Unable to read the definition of connection pool " + poolName, e);
		}
	}

	/**
	 * A connection outside the pools, of the given dbms type and version.
	 * isUsingPartitions is not used.
	 */
	public ConnectionTimestamp(Connection conn, String poolType, String poolVersion, boolean isUsingPartitions,
			int checkTime, int freeMinutesToKeep, String usingConnection, boolean doKeepAlive, boolean startTimeout)
	{
		this(conn, checkTime, freeMinutesToKeep, usingConnection, doKeepAlive, startTimeout);
		m_poolType = poolType;
		m_poolVersion = poolVersion;
	}

	private ConnectionTimestamp(Connection conn, int checkTime, int freeMinutesToKeep, String usingConnection,
			boolean keepAlive, boolean startTimeout)
	{
		m_connection = conn;
		m_checkTime = checkTime;
		m_freeMinutesToKeep = freeMinutesToKeep;
		m_usingConnection = usingConnection;
		m_keepAlive = keepAlive;
		m_startTimeout = startTimeout;
	}

	// ------------------------------------------------------------------ pool state

	/** @return the pool name, null for a connection made with a dbms type */
	public String getPoolName()
	{
		return m_poolName;
	}

	public String getPoolType()
	{
		return m_poolType;
	}

	public String getPoolVersion()
	{
		return m_poolVersion;
	}

	public void setLastUsed()
	{
		m_lastUsed = new Timestamp(System.currentTimeMillis());
	}

	public Timestamp getLastUsed()
	{
		return m_lastUsed;
	}

	public void setUsingConnection(String usingConnection)
	{
		m_usingConnection = usingConnection;
	}

	public String getUsingConnection()
	{
		return m_usingConnection;
	}

	/**
	 * false while the pool frees the connection; resetFlags() makes it available again.
	 */
	public boolean isAvailible()
	{
		return m_isAvailible;
	}

	public void setIsAvailible(boolean isAvailible)
	{
		m_isAvailible = isAvailible;
	}

	public void setKeepAlive(int keepAlive)
	{
		m_keepAlive = keepAlive > 0;
	}

	/**
	 * Records the time the connection was returned to the pool.
	 */
	protected void setFreeTime()
	{
		m_freeTime = System.currentTimeMillis();
	}

	/**
	 * @return the minutes left before the pool closes this free connection
	 */
	public int getTimeToReleaseFreeConnection()
	{
		return m_freeMinutesToKeep - minutesSince(m_freeTime);
	}

	/**
	 * @return true when keep alive is off, or the connection was idle less than the check time, or the driver
	 * says the connection is valid
	 */
	public boolean isAlive() throws SQLException
	{
		if (!m_keepAlive || m_checkTime < 0 || minutesSince(m_freeTime) < m_checkTime)
			return true;
		return m_connection.isValid(0);
	}

	/**
	 * @return true when keep alive is off and the connection was not handed out again for more than the
	 * minutes to keep a connection
	 */
	public boolean isConnectionOverDue()
	{
		return !m_keepAlive && minutesSince(m_lastUsed.getTime()) > m_freeMinutesToKeep;
	}

	public void setActivatePres(boolean activatePres)
	{
		m_activatePres = activatePres;
	}

	/**
	 * The pool's read only mode of the connection (a freed read only connection is not rolled back).
	 */
	public void setReadOnlyConnection(boolean readOnlyConnection)
	{
		m_readOnlyConnection = readOnlyConnection;
	}

	public boolean getReadOnlyConnection()
	{
		return m_readOnlyConnection;
	}

	public boolean isAutoCommitChanged()
	{
		return m_autoCommitChanged;
	}

	public boolean isReadOnlyChanged()
	{
		return m_readOnlyChanged;
	}

	public boolean isIsolationChanged()
	{
		return m_isolationChanged;
	}

	public void setIsolationChanged(boolean isolationChanged)
	{
		m_isolationChanged = isolationChanged;
	}

	/**
	 * Clears the change flags and makes the connection available, once the pool undid the changes.
	 */
	public void resetFlags()
	{
		m_autoCommitChanged = false;
		m_readOnlyChanged = false;
		m_isolationChanged = false;
		m_isAvailible = true;
	}

	/**
	 * Sets a timeout in milliseconds and reads the session id the pool kills when the timeout is reached.
	 */
	public void setConnectionTimeOut(long timeOut)
	{
		m_timeOut = timeOut;
		m_hasTimeout = true;
		m_startTime = m_startTimeout ? new Timestamp(System.currentTimeMillis()) : null;
		m_sessionId = readSessionId();
	}

	public boolean hasTimeout()
	{
		return m_hasTimeout;
	}

	public void setHasTimeoutDefinition(boolean hasTimeout)
	{
		m_hasTimeout = hasTimeout;
	}

	/**
	 * @return the time the timeout count started, null if not started
	 */
	public Timestamp getStartTime()
	{
		return m_startTime;
	}

	public boolean isConnectionTimeOut()
	{
		return m_hasTimeout && m_startTime != null
				&& System.currentTimeMillis() - m_startTime.getTime() > m_timeOut;
	}

	/**
	 * @return the Oracle session id read by setConnectionTimeOut, -1 if it could not be read
	 */
	public int getSessionId()
	{
		return m_sessionId;
	}

	/**
	 * @return true if the database compares strings case sensitively
	 */
	public boolean isCaseSensetive() throws SQLException
	{
		Statement stmt = m_connection.createStatement();
		try
		{
			return !stmt.executeQuery(substitute(CASE_TEST_QUERY)).next();
		}
		finally
		{
			stmt.close();
		}
	}

	private int readSessionId()
	{
		Statement stmt = null;
		try
		{
			stmt = m_connection.createStatement();
			ResultSet rs = stmt.executeQuery(SESSION_ID_QUERY);
			rs.next();
			return rs.getInt(1);
		}
		catch (SQLException e)
		{
			return -1; //the kill of the pool will fail and be logged
		}
		finally
		{
			try
			{
				if (stmt != null) stmt.close();
			}
			catch (SQLException e) {}
		}
	}

	private static int minutesSince(long time)
	{
		return (int) ((System.currentTimeMillis() - time) / MINUTE);
	}

	/**
	 * Every SQL text given to the connection or its statements goes through here:
	 * starts a waiting timeout count and applies pres when it is activated.
	 */
	private String sql(String sql) throws SQLException
	{
		if (m_hasTimeout && m_startTime == null)
			m_startTime = new Timestamp(System.currentTimeMillis());
		return m_activatePres ? substitute(sql) : sql;
	}

	private String substitute(String sql) throws SQLException
	{
		try
		{
			return new SyntaxParser().substitutePresCommands(sql, m_poolType, m_poolVersion);
		}
		catch (Exception e)
		{
			throw new SQLException("Unable to substitute the pres commands of: " + sql, e);
		}
	}

	/**
	 * The statement of createStatement: gives its SQL texts to the connection's sql(String).
	 */
	private class PresStatement extends StatementTrace
	{
		PresStatement(Statement statement)
		{
			super(statement);
		}

		public ResultSet executeQuery(String sql) throws SQLException
		{
			return super.executeQuery(sql(sql));
		}

		public int executeUpdate(String sql) throws SQLException
		{
			return super.executeUpdate(sql(sql));
		}

		public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
		{
			return super.executeUpdate(sql(sql), autoGeneratedKeys);
		}

		public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
		{
			return super.executeUpdate(sql(sql), columnIndexes);
		}

		public int executeUpdate(String sql, String[] columnNames) throws SQLException
		{
			return super.executeUpdate(sql(sql), columnNames);
		}

		public boolean execute(String sql) throws SQLException
		{
			return super.execute(sql(sql));
		}

		public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
		{
			return super.execute(sql(sql), autoGeneratedKeys);
		}

		public boolean execute(String sql, int[] columnIndexes) throws SQLException
		{
			return super.execute(sql(sql), columnIndexes);
		}

		public boolean execute(String sql, String[] columnNames) throws SQLException
		{
			return super.execute(sql(sql), columnNames);
		}

		public void addBatch(String sql) throws SQLException
		{
			super.addBatch(sql(sql));
		}
	}

	// ------------------------------------------------------------------ java.sql.Connection

	public Statement createStatement() throws SQLException
	{
		return new PresStatement(m_connection.createStatement());
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return new PresStatement(m_connection.createStatement(resultSetType, resultSetConcurrency));
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return new PresStatement(m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return m_connection.prepareStatement(sql(sql));
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return m_connection.prepareStatement(sql(sql), autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return m_connection.prepareStatement(sql(sql), columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return m_connection.prepareStatement(sql(sql), columnNames);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return m_connection.prepareStatement(sql(sql), resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareStatement(sql(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return m_connection.prepareCall(sql(sql));
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.prepareCall(sql(sql), resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareCall(sql(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return m_connection.nativeSQL(sql(sql));
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		m_connection.setAutoCommit(autoCommit);
		m_autoCommitChanged = true;
	}

	public boolean getAutoCommit() throws SQLException
	{
		return m_connection.getAutoCommit();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		m_connection.setReadOnly(readOnly);
		m_readOnlyChanged = true;
	}

	public boolean isReadOnly() throws SQLException
	{
		return m_connection.isReadOnly();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		m_connection.setTransactionIsolation(level);
		m_isolationChanged = true;
	}

	public int getTransactionIsolation() throws SQLException
	{
		return m_connection.getTransactionIsolation();
	}

	public void commit() throws SQLException
	{
		m_connection.commit();
	}

	public void rollback() throws SQLException
	{
		m_connection.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		m_connection.rollback(savepoint);
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return m_connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return m_connection.setSavepoint(name);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		m_connection.releaseSavepoint(savepoint);
	}

	public void close() throws SQLException
	{
		m_connection.close();
	}

	public boolean isClosed() throws SQLException
	{
		return m_connection.isClosed();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return m_connection.isValid(timeout);
	}

	public void abort(Executor executor) throws SQLException
	{
		m_connection.abort(executor);
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return m_connection.getMetaData();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		m_connection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return m_connection.getCatalog();
	}

	public void setSchema(String schema) throws SQLException
	{
		m_connection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return m_connection.getSchema();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return m_connection.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		m_connection.clearWarnings();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return m_connection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		m_connection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		m_connection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return m_connection.getHoldability();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		m_connection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return m_connection.getNetworkTimeout();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		m_connection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		m_connection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return m_connection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return m_connection.getClientInfo();
	}

	public Clob createClob() throws SQLException
	{
		return m_connection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return m_connection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return m_connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return m_connection.createSQLXML();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return m_connection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return m_connection.createStruct(typeName, attributes);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return m_connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return m_connection.isWrapperFor(iface);
	}
}
