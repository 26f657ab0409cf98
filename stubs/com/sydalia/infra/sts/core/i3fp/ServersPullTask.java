package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.stubs.sts.StsServerStandIn;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the infra focal point's STS core (another product), its pull of the STS servers: each server
 * (StsServerStandIn, a folder under products/i3fp/sts/servers of the working directory) is asked for its entries,
 * and each entry is loaded into the warehouse, pool pw-sts, by PW's loader (StsLoaderPW) in one transaction.
 * An entry that fails is logged and left.
 */
public class ServersPullTask
{
	static final String SERVERS_FOLDER = "products/i3fp/sts/servers";

	private static final Logger s_logger = LogService.loadLogger("com.sydalia.infra.sts.core.i3fp", null, "IN", "INBA", null, null, false, null);

	public void run()
	{
		File[] servers = new File(SERVERS_FOLDER).listFiles();
		if (servers == null)
		{
			return;
		}
		Arrays.sort(servers);
		for (File server : servers)
		{
			if (server.isDirectory())
			{
				load(new StsServerStandIn(server));
			}
		}
	}

	/**
	 * Pulls the server's entries and loads them.
	 */
	static void load(StsServerStandIn server)
	{
		for (StsServerStandIn.Entry entry : server.pull())
		{
			try
			{
				load(entry);
			}
			catch (Exception e)
			{
				s_logger.log(Level.SEVERE, "The STS entry of " + entry + " was not loaded", e);
			}
		}
	}

	private static void load(StsServerStandIn.Entry entry) throws PssInternalException, SQLException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection(ConnectionPoolsDefinition.PW_STS_POOL);
		boolean loaded = false;
		try
		{
			con.setAutoCommit(false);
			StsLoaderPW loader = StsLoaderPW.getLoader(con, entry.getProperties(), entry.getColumns());
			try
			{
				for (String[] row : entry.getRows())
				{
					loader.addRow(row);
				}
				loader.commitRows();
				loaded = true;
			}
			catch (RuntimeException e)
			{
				loader.cleanup();
				throw e;
			}
		}
		finally
		{
			if (!loaded)
			{
				con.rollback();
			}
			cm.freeConnection(con);
		}
	}
}
