package com.sydalia.insight.setup.components;

import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the Insight product's setup component (another product): whether Insight is registered.
 * Insight (product IS) as the infra database (pool hsql, PS_INLL_INSTALLATION) registers it: its installations
 * of one type (TYPE_FOCAL: its focal point), on any server.
 */
public class RegisteredProductInsight
{
	public static final RegisteredProductInsight TYPE_FOCAL = new RegisteredProductInsight("FP");

	private static final String PRODUCT_CODE = "IS";
	private static final String SELECT_INSTALLATION = "SELECT MIN(INLL_ID) FROM PS_INLL_INSTALLATION "
		+ "WHERE INLL_INPR_CODE = ? AND INLL_INIT_CODE = ? AND INLL_DELETED = 'F'";

	private String m_installationType;

	private RegisteredProductInsight(String installationType)
	{
		m_installationType = installationType;
	}

	/**
	 * @return whether an installation of the type is registered
	 */
	public boolean isInstalledAnywhereInDb() throws PssInternalException
	{
		return getInstallationId() != -1;
	}

	/**
	 * @return the installation of the type (the first registered), null when none
	 */
	public DbInstallation getInstalledDbInstallationAnywhereInDb() throws PssInternalException
	{
		int id = getInstallationId();
		if (id == -1)
		{
			return null;
		}
		// the installation's server: the host that its route leads to
		return new DbInstallation(new Server(new AliasTranslator("/install_id/" + id).getRoutingData().getServerAlias()));
	}

	/**
	 * @return the id of the first installation of the type, -1 when none
	 */
	private int getInstallationId() throws PssInternalException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("hsql");
		try
		{
			PreparedStatement ps = con.prepareStatement(SELECT_INSTALLATION);
			try
			{
				ps.setString(1, PRODUCT_CODE);
				ps.setString(2, m_installationType);
				ResultSet rs = ps.executeQuery();
				rs.next();
				int id = rs.getInt(1);
				return rs.wasNull() ? -1 : id;
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			throw new PssInternalException("Cannot read the installations of Insight: " + e.getMessage(), e);
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	/**
	 * An installation of Insight.
	 */
	public static class DbInstallation
	{
		private Server m_server;

		DbInstallation(Server server)
		{
			m_server = server;
		}

		public Server getServer()
		{
			return m_server;
		}
	}

	/**
	 * The server an installation runs on.
	 */
	public static class Server
	{
		private String m_name;

		Server(String name)
		{
			m_name = name;
		}

		public String getName()
		{
			return m_name;
		}
	}
}
