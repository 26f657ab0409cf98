package com.sydalia.shared.retriever;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdom.Element;

/**
 * One SQL query of a retriever request, run on its connection. The subclass gives the SQL text
 * (setQueryText), which is put through pres for the pool's DBMS and version, prepared, and bound
 * to the request's bind variables. Running it writes one rowset to the answer stream:
 * <pre>
 * &lt;rowset id="query id" [count="rows of the result"]&gt;
 *   [&lt;meta-data&gt;&lt;column name= type=/&gt;*&lt;/meta-data&gt;]   (when the request asks for types)
 *   &lt;row rownum="1" [id="true" for a row made by holes filling]&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;*&lt;/row&gt;*
 *   &lt;error&gt;&lt;code&gt;0&lt;/code&gt;&lt;/error&gt;
 * &lt;/rowset&gt;
 * </pre>
 * or, when the query fails, the rowset holds only its error block (code, description, and the
 * SQL error's external-code and external-description). The request's meta-data applies
 * skip-rows and fetch-rows to the rows, the timeout (seconds) to the statement, count-query
 * counts all the rows of the result, and holes-filling adds the missing points of a time axis.
 */
public abstract class BaseSqlQuery extends BaseQuery
{
	/** length of a time slice, the "T" summary level */
	private static final int TIMESLICE_MINUTES = 15;

	private Connection m_connection;
	private String m_poolName;
	private String m_poolType;
	private String m_poolVersion;
	private String m_sqlText;
	private PreparedStatement m_statement;
	private ResultSet m_resultSet;
	private MetaDataBuilder m_metaData = new MetaDataBuilder();
	private boolean m_wasReplySent = false;

	/**
	 * @param queryRootElement the query element of the request
	 * @param connection the connection the query runs on
	 * @param poolName the connection pool name
	 * @param os the answer stream, null when the result set is handed to the caller
	 * @param types "true" to write the column types in the rowset
	 * @param poolType the pool's DBMS type (oracle, mssql, udb, hsql)
	 * @param poolVersion the pool's DBMS version
	 */
	protected BaseSqlQuery(Element queryRootElement, Connection connection, String poolName, OutputStream os, String types, String poolType, String poolVersion)
	{
		super(queryRootElement, os, types);
		m_connection = connection;
		m_poolName = poolName;
		m_poolType = poolType;
		m_poolVersion = poolVersion;
	}

	/**
	 * Reads the query element of the request and calls setQueryText with the SQL text.
	 */
	public abstract void prepareSQLText() throws RetrieverException;

	/**
	 * Reads the request's meta-data of this query.
	 */
	protected void handleMetaData(Element metaData) throws RetrieverXMLException
	{
		m_metaData.fromElement(metaData);
	}

	/**
	 * Puts the SQL text through pres, prepares it and binds the bind variables to it.
	 * 
	 * @param sqlText the SQL text, with ? for the bind variables
	 * @param bindVariables the bind-variable elements (id = position, value, type)
	 */
	protected void setQueryText(String sqlText, List<Element> bindVariables) throws RetrieverException
	{
		try
		{
			m_sqlText = new SyntaxParser().substitutePresCommands(sqlText, m_poolType, m_poolVersion);
		}
		catch (Exception e)
		{
			throw new RetrieverException("Failed to translate the pres commands of query " + queryId + ": " + sqlText, e);
		}
		errorInformationProps.setProperty("sql", m_sqlText);
		try
		{
			m_statement = m_connection.prepareStatement(m_sqlText);
		}
		catch (SQLException e)
		{
			throw new RetrieverJDBCException("Failed to prepare query " + queryId + ": " + m_sqlText, e);
		}
		for (Element variable : bindVariables)
		{
			int id = Integer.parseInt(variable.getAttributeValue("id"));
			String value = variable.getAttributeValue("value");
			String type = EnhancedString.upper(variable.getAttributeValue("type"));
			errorInformationProps.setProperty("bindvar " + id, " val:" + value + " type:" + type);
			try
			{
				DBUtilities.addVarToStatement(m_poolType, m_statement, id, value, type);
			}
			catch (SQLException e)
			{
				throw new RetrieverXMLException(RetrieverXMLException.toMessage(logger.getMSGTranslation("2050108", null, null), variable), e);
			}
		}
	}

	public PreparedStatement getStatement()
	{
		return m_statement;
	}

	public String getPoolType()
	{
		return m_poolType;
	}

	public Connection getQueryConnection()
	{
		return m_connection;
	}

	/**
	 * @return the result set left open by executeBuildAndAddQuery(.., true)
	 */
	public ResultSet getQueryResultSet()
	{
		return m_resultSet;
	}

	/**
	 * @param wasReplySent true once this query's rowset is written: the query is not run (again)
	 */
	public void setWasReplySent(boolean wasReplySent)
	{
		m_wasReplySent = wasReplySent;
	}

	/**
	 * Writes this query's rowset holding only an error block; without an answer stream the error is thrown.
	 * 
	 * @param code the error code
	 * @param description the error description
	 * @param exception the error, whose SQLException cause gives the external code and description
	 */
	public void XMLCreateErrorMessage(int code, String description, Throwable exception) throws RetrieverException
	{
		if (m_os == null)
		{
			throw new RetrieverException(description, exception);
		}
		Element error = new Element("error");
		error.addContent(new Element("code").setText(Integer.toString(code)));
		error.addContent(new Element("description").setText(description));
		String message = exception == null ? description : exception.getMessage();
		Throwable cause = exception == null ? null : exception.getCause();
		if (cause instanceof SQLException)
		{
			SQLException sqlE = (SQLException) cause;
			error.addContent(new Element("external-code").setText(Integer.toString(sqlE.getErrorCode())));
			error.addContent(new Element("external-description").setText(sqlE.getMessage()));
			message = sqlE.getErrorCode() + " : " + sqlE.getMessage();
		}
		Element parameter = new Element("parameter").setAttribute("name", "message").setAttribute("value", message);
		error.addContent(new Element("parameters").addContent(parameter));
		new OutputStreamWriter(m_os).writeOutputElement(new Element("rowset").setAttribute("id", queryId).addContent(error));
	}

	/**
	 * Runs the query and writes its rowset (or its error) to the answer stream, unless the result set is returned.
	 * 
	 * @param sharedConnection true when the connection serves all the queries of the request and the
	 *        request's handler commits it; false when it is this query's own connection, committed here
	 * @param returnResultSet true to leave the result set open for getQueryResultSet instead of writing it
	 */
	public void executeBuildAndAddQuery(boolean sharedConnection, boolean returnResultSet) throws RetrieverException
	{
		if (m_wasReplySent)
		{
			closeStatement();
			return;
		}
		try
		{
			if (m_metaData.getTimeout() > 0)
			{
				m_statement.setQueryTimeout(m_metaData.getTimeout());
			}
			m_resultSet = m_statement.execute() ? m_statement.getResultSet() : null;
			if (returnResultSet)
			{
				return;
			}
			Element rowset = buildRowset();
			closeStatement();
			if (!sharedConnection && !m_connection.getAutoCommit())
			{
				m_connection.commit();
			}
			new OutputStreamWriter(m_os).writeOutputElement(rowset);
		}
		catch (SQLException e)
		{
			closeStatement();
			logProperties(Level.WARNING, true);
			RetrieverJDBCException re = new RetrieverJDBCException("Query " + queryId + " failed: " + m_sqlText, e);
			XMLCreateErrorMessage(sqlErrorCode(e), re.toString(), re);
		}
		catch (RetrieverXMLException e)
		{
			closeStatement();
			XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE, e.toString(), e);
		}
		setWasReplySent(true);
	}

	/**
	 * Runs the query on its own connection and writes its rowset.
	 */
	@Override
	public void executeQuery() throws RetrieverException
	{
		executeBuildAndAddQuery(false, false);
	}

	/**
	 * Runs the query in its own thread (a request whose queries each have their own connection).
	 */
	public void run()
	{
		try
		{
			executeQuery();
		}
		catch (Exception e)
		{
			logger.severe("2050097", "Error while trying to retrieve data.", null, e);
		}
	}

	/**
	 * @return the retriever error code for an SQL error of the pool, as the error codes file maps it
	 */
	private int sqlErrorCode(SQLException e)
	{
		try
		{
			return ErrorCodesHolder.getInstance().returnCodeForSqlError(ErrorCodesHolder.RETRIEVER, m_poolName, m_poolType, e.getErrorCode());
		}
		catch (Exception ech)
		{
			logger.log(Level.SEVERE, "2050069", null, null, ech);
			return ErrorCodesHolder.RETRIEVER_ERROR_CODE;
		}
	}

	private void closeStatement()
	{
		try
		{
			if (m_resultSet != null)
			{
				m_resultSet.close();
			}
			if (m_statement != null)
			{
				m_statement.close();
			}
		}
		catch (SQLException e)
		{
			// closing only frees the resources
		}
	}

	/**
	 * Reads the result into a rowset element, with the meta-data's skip, fetch, count and holes filling.
	 */
	private Element buildRowset() throws SQLException, RetrieverXMLException
	{
		Element rowset = new Element("rowset").setAttribute("id", queryId);
		List<String> columns = new ArrayList<String>();
		List<Element> rows = new ArrayList<Element>();
		if (m_resultSet != null)
		{
			ResultSetMetaData rsmd = m_resultSet.getMetaData();
			Element types = new Element("meta-data");
			for (int i = 1; i <= rsmd.getColumnCount(); i++)
			{
				columns.add(rsmd.getColumnLabel(i));
				types.addContent(new Element("column").setAttribute("name", rsmd.getColumnLabel(i)).setAttribute("type", rsmd.getColumnTypeName(i)));
			}
			if (returnTypes)
			{
				rowset.addContent(types);
			}
			int skip = m_metaData.getSkipRows();
			int fetch = m_metaData.getFetchRows();
			boolean countAll = m_metaData.getPerformCountQueries();
			int count = 0;
			while ((fetch < 0 || rows.size() < fetch || countAll) && m_resultSet.next())
			{
				count++;
				if (count > skip && (fetch < 0 || rows.size() < fetch))
				{
					Element row = new Element("row");
					for (int i = 1; i <= columns.size(); i++)
					{
						String value = m_resultSet.getString(i);
						row.addContent(new Element(columns.get(i - 1)).setText(value == null ? "" : value));
					}
					rows.add(row);
				}
			}
			if (countAll)
			{
				rowset.setAttribute("count", Integer.toString(count));
			}
		}
		if (m_metaData.getAxisColumn() != null && m_metaData.getSumLevel() != null)
		{
			rows = fillHoles(rows, columns);
		}
		int rownum = 0;
		for (Element row : rows)
		{
			row.setAttribute("rownum", Integer.toString(++rownum));
			rowset.addContent(row);
		}
		rowset.addContent(new Element("error").addContent(new Element("code").setText("0")));
		return rowset;
	}

	/**
	 * Adds a filled row for each point of the time axis, from the from-value (or the first row) to the
	 * to-value (or the last row) by steps of the summary level, that no row has. The rows come ordered
	 * by the axis column.
	 */
	private List<Element> fillHoles(List<Element> rows, List<String> columns) throws RetrieverXMLException
	{
		String axis = null;
		for (String column : columns)
		{
			if (column.equalsIgnoreCase(m_metaData.getAxisColumn()))
			{
				axis = column;
			}
		}
		if (axis == null)
		{
			throw new RetrieverXMLException("holes-filling: the axis column " + m_metaData.getAxisColumn() + " is not a column of query " + queryId);
		}
		int[] step = summaryLevelStep(m_metaData.getSumLevel());
		String from = m_metaData.getFromValue();
		String to = m_metaData.getToValue();
		if (rows.isEmpty() && (from == null || to == null))
		{
			return rows;
		}
		Calendar point = Calendar.getInstance();
		point.setTime(parseTime(from != null ? from : rows.get(0).getChildText(axis)));
		long end = parseTime(to != null ? to : rows.get(rows.size() - 1).getChildText(axis)).getTime();

		List<Element> filled = new ArrayList<Element>();
		Element previous = null;
		int next = 0;
		while (point.getTimeInMillis() <= end)
		{
			while (next < rows.size() && parseTime(rows.get(next).getChildText(axis)).getTime() < point.getTimeInMillis())
			{
				previous = rows.get(next++);
				filled.add(previous);
			}
			if (next < rows.size() && parseTime(rows.get(next).getChildText(axis)).getTime() == point.getTimeInMillis())
			{
				previous = rows.get(next++);
				filled.add(previous);
			}
			else
			{
				Element row = new Element("row").setAttribute("id", "true");
				for (String column : columns)
				{
					String value = column.equals(axis) ? new Timestamp(point.getTimeInMillis()).toString()
						: fillValue(column, previous, next < rows.size() ? rows.get(next) : null);
					row.addContent(new Element(column).setText(value));
				}
				filled.add(row);
			}
			point.add(step[0], step[1]);
		}
		filled.addAll(rows.subList(next, rows.size()));
		return filled;
	}

	/**
	 * @return the value of a column in a filled row: the column's own fill value, else the value of the row
	 *         before or after the hole or their average, else the default fill value
	 */
	private String fillValue(String column, Element previous, Element next)
	{
		String value = m_metaData.getFillValues().get(column);
		if (value != null)
		{
			return value;
		}
		if (m_metaData.isFillBefore() && previous != null)
		{
			return previous.getChildText(column);
		}
		if (m_metaData.isFillAfter() && next != null)
		{
			return next.getChildText(column);
		}
		if (m_metaData.isFillAvg() && previous != null && next != null)
		{
			try
			{
				return String.valueOf((Double.parseDouble(previous.getChildText(column)) + Double.parseDouble(next.getChildText(column))) / 2);
			}
			catch (NumberFormatException e)
			{
				// not numbers: the default fill value
			}
		}
		return m_metaData.getFillValue(column);
	}

	/**
	 * @return the Calendar field and amount of one step of a summary level
	 */
	private int[] summaryLevelStep(String summaryLevel) throws RetrieverXMLException
	{
		String level = EnhancedString.upper(summaryLevel);
		if (level.equals("T5"))
		{
			return new int[] { Calendar.MINUTE, 5 };
		}
		else if (level.equals("T"))
		{
			return new int[] { Calendar.MINUTE, TIMESLICE_MINUTES };
		}
		else if (level.equals("H"))
		{
			return new int[] { Calendar.HOUR_OF_DAY, 1 };
		}
		else if (level.equals("G"))
		{
			return new int[] { Calendar.HOUR_OF_DAY, 4 };
		}
		else if (level.equals("D"))
		{
			return new int[] { Calendar.DAY_OF_MONTH, 1 };
		}
		else if (level.equals("W"))
		{
			return new int[] { Calendar.WEEK_OF_YEAR, 1 };
		}
		else if (level.equals("M"))
		{
			return new int[] { Calendar.MONTH, 1 };
		}
		throw new RetrieverXMLException("holes-filling: summary level " + summaryLevel + " is not supported in query " + queryId);
	}

	/**
	 * @param text a timestamp (yyyy-mm-dd hh:mm:ss[.f]) or a date (yyyy-mm-dd)
	 */
	private Timestamp parseTime(String text) throws RetrieverXMLException
	{
		if (text != null)
		{
			try
			{
				return Timestamp.valueOf(text.trim());
			}
			catch (IllegalArgumentException e)
			{
				try
				{
					return new Timestamp(java.sql.Date.valueOf(text.trim()).getTime());
				}
				catch (IllegalArgumentException e2)
				{
					// not a date either
				}
			}
		}
		throw new RetrieverXMLException("holes-filling: '" + text + "' is not a time in query " + queryId);
	}
}
