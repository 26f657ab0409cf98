package com.sydalia.shared.util.db;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An installation as the infra tables of pool "hsql" describe it (PS_INLL_INSTALLATION and its
 * type in PS_INIT_INSTALLATION_TYPE).
 */
public class Installation
{
	private static final String SELECT_TYPE = "select INLL_INIT_CODE, INIT_PPI_IND, INIT_HAS_PROCESS from PS_INLL_INSTALLATION, PS_INIT_INSTALLATION_TYPE"
			+ " where INLL_ID = ? and INLL_INIT_CODE = INIT_CODE and INLL_DELETED = 'F' and INIT_DELETED = 'F'";

	private boolean m_perInstance;
	private boolean m_agent;

	/**
	 * @throws PssInternalException when the installation is not found or the tables cannot be read
	 */
	public Installation(int installId) throws PssInternalException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("hsql");
		try
		{
			PreparedStatement stmt = con.prepareStatement(SELECT_TYPE);
			stmt.setInt(1, installId);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
			{
				stmt.close();
				throw new PssInternalException("no installation " + installId);
			}
			m_perInstance = rs.getString(2).equals("T");
			m_agent = rs.getString(3).equals("T") && !rs.getString(1).equals("FP");
			stmt.close();
		}
		catch (SQLException e)
		{
			throw new PssInternalException("cannot read the installation " + installId + ": " + e.getMessage(), e);
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	/**
	 * @return whether the installation runs one agent per instance (its type's INIT_PPI_IND)
	 */
	public boolean isPerInstance()
	{
		return m_perInstance;
	}

	/**
	 * @return whether the installation is an agent: its type runs a process and is not a focal point
	 */
	public boolean isAgent()
	{
		return m_agent;
	}
}
