/*
 * Base for snapshot jobs. It holds the connection, job group, job history, row count, failure
 * flag, statement text, DDML reader and error details that subclasses fill in. Subclasses build
 * the statement in getSelectStatement, run it in executeSnapshot and drive the whole sequence from
 * performSnapshot. run lets a job execute on a thread and logs any exception at SEVERE instead of
 * throwing it.
 */
package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public abstract class SnapshotTable implements Runnable
{
	protected Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.snapshots", null, "IN", "INBA", null, null, false, null);
	protected Connection m_con ;
	protected int alarmId = 0;
	/**
	 * Assigned by the subclass constructor; getJobId depends on it.
	 */
	protected JobHistory jh = null;
	
	
	protected int rowsInserted = 0;
	public boolean jobFailed = false;
	// Insert text to insert statement
	protected String insertText = null;
	
	protected DdmlFilesReader ddml = null;	
	/**
	 * Subclasses record the target table and the statement here, and logErrorProperties writes it
	 * all as a single message.
	 */
	protected HashMap<String, String> errorInformationProps = new HashMap<String, String>();
	protected JobGroup m_jobGroup = null;
	
	public SnapshotTable(Connection con, JobGroup jobGroup) throws SQLException, PssInternalException
	{
		m_con = con;
		m_jobGroup = jobGroup;
		// Every job reads table definitions from the same "pw" DDML reader instance.
		ddml = DdmlFilesReader.getInstance("pw", true);
	}
	
	public long getJobId(){
		return jh.getJobId();
	}
	
	public void logErrorProperties(Level level){

		logger.log(level,"2050000", null, new Object[]{errorInformationProps.toString()}, (Throwable) null);		

	}
	
	protected abstract void executeSnapshot() throws SQLException, PssInternalException;

	protected abstract String getSelectStatement() throws SQLException, PssInternalException;

	public abstract void performSnapshot() throws SQLException, PssInternalException;
	
	/**
	 * Nothing is thrown out of run: any failure in performSnapshot is logged with message 2050054.
	 */
	@Override
	public void run() {

		try{

			performSnapshot();
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "2050054", null, null, e);
		}
	}
	
}
