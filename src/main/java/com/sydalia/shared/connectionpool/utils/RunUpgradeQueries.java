/*
 * Setup script that upgrades the PW schema defaults with pwSchemaDefaults on a borrowed "pw"
 * connection, then ends the JVM with status 0 on success. On any exception it logs at SEVERE,
 * reports an error message and exits with -1.
 */
package com.sydalia.shared.connectionpool.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.install.pwSchemaDefaults;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.ui.UiMessage;

import java.sql.Connection;

public class RunUpgradeQueries {

	public static void main( String[] args) 
	{
		Logger logger = LogService.loadLogger("com.sydalia.shared.connectionpool.utils", 
				null, 
				"PW", 
				"FP", 
				null,
				null,
				false,null,InstanceServersController.getInstance());
		ScriptOutputHandler handler = new ScriptOutputHandler();
		handler.setSetupMode(true);
		Connection con = null;
		ConnectionManager cm = null;
		
		try 
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection("pw");
			
			pwSchemaDefaults sd = new pwSchemaDefaults();
			sd.upgradeSchemaDefaultsForV9(con,logger);
	        
		    handler.done();  
		    // This call and the one in the catch block both end the JVM, so the finally block
		    // below is reached only when a Throwable other than an Exception leaves the try block.
		    System.exit(0);
		} 
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"2000901",null,null,e);
			UiMessage message = new UiMessage(8558,"Error updating PW schema. Please review pw log file");
			handler.reportError(message);
			System.exit(-1);
		}
		finally
		{
			if (cm != null && con != null)
				cm.freeConnection(con);			
		}
	}

}
