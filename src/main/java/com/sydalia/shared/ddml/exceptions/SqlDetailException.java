package com.sydalia.shared.ddml.exceptions;

import com.sydalia.shared.exception.PssInternalException;

import java.sql.SQLException;

/**
 * Thrown when a DDL statement fails: keeps the SQLException together with the statement that caused it.
 * The message is the message of the SQLException.
 */
public class SqlDetailException extends PssInternalException
{
	private SQLException m_sqlException;
	private String m_statement;

	/**
	 * @param sqlException the error received from the DBMS
	 * @param statement the statement that was executed
	 */
	public SqlDetailException(SQLException sqlException, String statement)
	{
		super(sqlException.getMessage(), sqlException);
		m_sqlException = sqlException;
		m_statement = statement;
	}

	public SQLException getSQLException()
	{
		return m_sqlException;
	}

	public String getStatement()
	{
		return m_statement;
	}
}
