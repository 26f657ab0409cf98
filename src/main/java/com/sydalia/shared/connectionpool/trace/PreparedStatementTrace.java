/*
 * Forwards every PreparedStatement call to the driver statement it wraps, with the same arguments,
 * and hands back the driver's return values and SQLExceptions unchanged. The same driver object is
 * given to StatementTrace, which supplies the Statement methods not declared here. This class
 * keeps it again under its PreparedStatement type for the parameter and execute calls. No state
 * other than that reference is kept, so parameters, batches and results live only in the driver
 * statement.
 */
package com.sydalia.shared.connectionpool.trace;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A PreparedStatement that delegates every call to the driver's prepared statement and remembers
 * whether it was closed (see StatementTrace), so that ConnectionTrace can report the statements that were left open.
 */
public class PreparedStatementTrace extends StatementTrace implements PreparedStatement
{
	/**
	 * The same object that the constructor passes to super, typed as PreparedStatement so the
	 * calls below need no cast.
	 */
	private PreparedStatement m_preparedStatement;

	/**
	 * The superclass and this field share one driver reference, so parameters set here and a close
	 * made through the inherited methods act on the same statement.
	 */
	public PreparedStatementTrace(PreparedStatement preparedStatement)
	{
		// The superclass must receive the driver statement before the field is set.
		super(preparedStatement);
		m_preparedStatement = preparedStatement;
	}

	/**
	 * The driver's ResultSet is returned as the driver gives it, because this class does not wrap
	 * it.
	 */
	public ResultSet executeQuery() throws SQLException
	{
		return m_preparedStatement.executeQuery();
	}

	/**
	 * Returns the driver's update count as it stands. Any SQLException from the driver, such as
	 * one for a parameter left unset, reaches the caller unchanged.
	 */
	public int executeUpdate() throws SQLException
	{
		return m_preparedStatement.executeUpdate();
	}

	/**
	 * Per JDBC, true means the first result is a ResultSet. It is then read through the inherited
	 * Statement methods of the same driver statement.
	 */
	public boolean execute() throws SQLException
	{
		return m_preparedStatement.execute();
	}

	/**
	 * Adds the current parameter values to the driver's batch. The batch is run by the inherited
	 * executeBatch, which works on the same driver statement.
	 */
	public void addBatch() throws SQLException
	{
		m_preparedStatement.addBatch();
	}

	/**
	 * Clears the values held by the driver. The wrapper has no copy of them to reset.
	 */
	public void clearParameters() throws SQLException
	{
		m_preparedStatement.clearParameters();
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return m_preparedStatement.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		return m_preparedStatement.getParameterMetaData();
	}

	/**
	 * sqlType is a java.sql.Types constant. Like every setter below, parameterIndex starts at 1,
	 * and an out-of-range index fails in the driver with an SQLException.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		m_preparedStatement.setNull(parameterIndex, sqlType);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		m_preparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		m_preparedStatement.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		m_preparedStatement.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException
	{
		m_preparedStatement.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException
	{
		m_preparedStatement.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException
	{
		m_preparedStatement.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		m_preparedStatement.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		m_preparedStatement.setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		m_preparedStatement.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException
	{
		m_preparedStatement.setString(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value) throws SQLException
	{
		m_preparedStatement.setNString(parameterIndex, value);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		m_preparedStatement.setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		m_preparedStatement.setDate(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		m_preparedStatement.setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		m_preparedStatement.setTime(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		m_preparedStatement.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		m_preparedStatement.setTimestamp(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		m_preparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	/**
	 * Without a target type, the driver chooses the SQL type from the Java class of x.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		m_preparedStatement.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		m_preparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * For numeric target types, scaleOrLength is the number of digits after the decimal point. For
	 * stream or reader values it is the length of the data.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		m_preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		m_preparedStatement.setAsciiStream(parameterIndex, x);
	}

	/**
	 * The int-length and long-length overloads each call the driver's matching overload, so the
	 * driver's own limits on length still apply.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		m_preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		m_preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * The annotation is needed because PreparedStatement.setUnicodeStream is deprecated in JDBC.
	 * The call is still passed on to the driver.
	 */
	@SuppressWarnings("deprecation")
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		m_preparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	/**
	 * In the overloads with no length, the driver reads the stream itself, so the caller must keep
	 * it open until the statement has run.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		m_preparedStatement.setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		m_preparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		m_preparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		m_preparedStatement.setCharacterStream(parameterIndex, reader);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		m_preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		m_preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		m_preparedStatement.setNCharacterStream(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		m_preparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		m_preparedStatement.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		m_preparedStatement.setBlob(parameterIndex, x);
	}

	/**
	 * The driver builds the BLOB from the stream. The version with a length lets the driver know
	 * the size before it reads the data.
	 */
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		m_preparedStatement.setBlob(parameterIndex, inputStream);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		m_preparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		m_preparedStatement.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		m_preparedStatement.setClob(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		m_preparedStatement.setClob(parameterIndex, reader, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		m_preparedStatement.setNClob(parameterIndex, value);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		m_preparedStatement.setNClob(parameterIndex, reader);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		m_preparedStatement.setNClob(parameterIndex, reader, length);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		m_preparedStatement.setArray(parameterIndex, x);
	}

	/**
	 * The URL value is bound as the driver supports it. A driver that does not support DATALINK
	 * values rejects it with an SQLException.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		m_preparedStatement.setURL(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		m_preparedStatement.setRowId(parameterIndex, x);
	}

	/**
	 * The SQLXML object must come from the same connection's createSQLXML and must already be
	 * written before the statement runs.
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		m_preparedStatement.setSQLXML(parameterIndex, xmlObject);
	}
}
