package com.sydalia.stubs.mssql;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The connection, statements and database metadata of the SQL Server stand-in: wrappers around HSQLDB's that
 * pass the SQL through SqlServerSyntax, give SQL Server's error numbers where the project's code tests them,
 * keep each partitioned view's insert trigger with the view, and report the server as Microsoft SQL Server 8.0
 * (SQL Server 2000 SP4).
 */
class SqlServerStandInHandler implements InvocationHandler
{
	static final String PRODUCT_NAME = "Microsoft SQL Server";
	static final String PRODUCT_VERSION = "8.00.2039";

	/** the methods whose first argument, when a String, is SQL */
	private static final List<String> SQL_METHODS = Arrays.asList(new String[] {
		"execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch", "prepareStatement", "prepareCall"});

	/** HSQLDB's error codes: object not found, object name already exists */
	private static final int HSQL_NOT_FOUND = -5501;
	private static final int HSQL_EXISTS = -5504;

	/** the view statements of this JVM, one at a time */
	private static final Object VIEW_LOCK = new Object();
	/** the INSERT statements of this JVM under way, and their shared lock of the lock file while there are any */
	private static int s_inserts = 0;
	private static FileLock s_insertsLock = null;
	private static final Pattern INSERT = Pattern.compile("^\\s*INSERT\\b", Pattern.CASE_INSENSITIVE);

	private Object m_target;
	private Connection m_connection;
	private String m_sql;
	/** the result set of the statement's last executeQuery, which SQL Server's getResultSet gives again (HSQLDB's gives null) */
	private Object m_resultSet = null;

	private SqlServerStandInHandler(Object target, Connection connection, String sql)
	{
		m_target = target;
		m_connection = connection;
		m_sql = sql;
	}

	/**
	 * @param con a connection to the HSQLDB server
	 * @return the connection as the stand-in gives it
	 */
	static Connection wrap(Connection con)
	{
		SqlServerStandInHandler handler = new SqlServerStandInHandler(con, null, null);
		handler.m_connection = (Connection) Proxy.newProxyInstance(SqlServerStandInHandler.class.getClassLoader(),
			new Class<?>[] {Connection.class}, handler);
		return handler.m_connection;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (name.equals("equals") && method.getParameterTypes().length == 1)
		{
			return Boolean.valueOf(proxy == args[0]);
		}
		if (name.equals("hashCode") && args == null)
		{
			return Integer.valueOf(System.identityHashCode(proxy));
		}
		if (m_target instanceof DatabaseMetaData && name.equals("getDatabaseProductName"))
		{
			return PRODUCT_NAME;
		}
		if (m_target instanceof DatabaseMetaData && name.equals("getDatabaseProductVersion"))
		{
			return PRODUCT_VERSION;
		}

		String sql = m_sql;
		if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name))
		{
			sql = (String) args[0];
			args[0] = SqlServerSyntax.rewrite(sql);
		}
		Object result;
		if ((name.equals("execute") || name.equals("executeUpdate")) && sql != null && SqlServerSyntax.getPartitionedViewTriggerDrop(sql) != null)
		{
			result = executeViewStatement(method, args, sql);
		}
		else if ((name.startsWith("execute") || name.startsWith("prepare")) && sql != null && INSERT.matcher(sql).find())
		{
			result = executeInsert(method, args, sql);
		}
		else
		{
			result = invokeTarget(method, args, sql);
		}

		if (name.equals("executeQuery"))
		{
			m_resultSet = result;
		}
		if (name.equals("getResultSet") && result == null)
		{
			result = m_resultSet;
		}
		Class<?> type = method.getReturnType();
		if (type == Connection.class)
		{
			return m_connection;
		}
		if (result != null && (Statement.class.isAssignableFrom(type) || type == DatabaseMetaData.class))
		{
			String prepared = name.startsWith("prepare") ? sql : null;
			return Proxy.newProxyInstance(SqlServerStandInHandler.class.getClassLoader(), new Class<?>[] {type},
				new SqlServerStandInHandler(result, m_connection, prepared));
		}
		return result;
	}

	private Object invokeTarget(Method method, Object[] args, String sql) throws Throwable
	{
		try
		{
			return method.invoke(m_target, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof SQLException)
			{
				throw getSqlServerError((SQLException) e.getCause(), sql);
			}
			throw e.getCause();
		}
	}

	/**
	 * Runs a CREATE or ALTER VIEW between the drop of the view's partitioned view trigger and its new one (see
	 * SqlServerSyntax), one at a time among the stand-in's clients of this machine and when no INSERT runs, as SQL
	 * Server's schema locks do.
	 */
	private Object executeViewStatement(Method method, Object[] args, String sql) throws Throwable
	{
		synchronized (VIEW_LOCK)
		{
			while (s_inserts > 0)
			{
				VIEW_LOCK.wait();
			}
			FileChannel lock = openLockFile();
			try
			{
				lock.lock();
				runOnTarget(SqlServerSyntax.getPartitionedViewTriggerDrop(sql));
				Object result = invokeTarget(method, args, sql);
				String trigger = SqlServerSyntax.getPartitionedViewTrigger(((Statement) m_target).getConnection(), sql);
				if (trigger != null)
				{
					runOnTarget(trigger);
				}
				return result;
			}
			finally
			{
				lock.close();
			}
		}
	}

	/**
	 * Prepares or runs an INSERT when no view statement of this machine runs: on SQL Server it waits for the ALTER VIEW
	 * of its view, where HSQLDB refuses an INSERT into a view between the drop of its trigger and the new one (and
	 * drops for good a prepared INSERT run then).
	 */
	private Object executeInsert(Method method, Object[] args, String sql) throws Throwable
	{
		synchronized (VIEW_LOCK)
		{
			if (s_inserts == 0)
			{
				s_insertsLock = openLockFile().lock(0, Long.MAX_VALUE, true);
			}
			s_inserts++;
		}
		try
		{
			return invokeTarget(method, args, sql);
		}
		finally
		{
			synchronized (VIEW_LOCK)
			{
				if (--s_inserts == 0)
				{
					s_insertsLock.channel().close();
					VIEW_LOCK.notifyAll();
				}
			}
		}
	}

	/**
	 * @return the file that the stand-in's clients of this machine lock for the view statements (exclusive) and
	 *         the INSERTs (shared)
	 */
	private static FileChannel openLockFile() throws IOException
	{
		return FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "pw-standin-" + DatabaseServer.getPort() + ".lock"),
			StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
	}

	/**
	 * Runs a statement of HSQLDB on the connection of this statement.
	 */
	private void runOnTarget(String sql) throws SQLException
	{
		Statement stmt = ((Statement) m_target).getConnection().createStatement();
		stmt.execute(sql);
		stmt.close();
	}

	/**
	 * @param e an error of HSQLDB
	 * @param sql the statement that failed (SQL Server's syntax), or null
	 * @return the error with SQL Server's number where the code tests it: a missing object of DROP (3701)
	 *         or TRUNCATE TABLE (4701), an object that already exists (2714); otherwise e
	 */
	private static SQLException getSqlServerError(SQLException e, String sql)
	{
		String statement = sql == null ? "" : sql.trim().toUpperCase(Locale.ENGLISH);
		int code;
		if (e.getErrorCode() == HSQL_NOT_FOUND && statement.startsWith("DROP"))
		{
			code = 3701;
		}
		else if (e.getErrorCode() == HSQL_NOT_FOUND && statement.startsWith("TRUNCATE"))
		{
			code = 4701;
		}
		else if (e.getErrorCode() == HSQL_EXISTS)
		{
			code = 2714;
		}
		else
		{
			return e;
		}
		return new SQLException(e.getMessage(), e.getSQLState(), code, e);
	}
}
