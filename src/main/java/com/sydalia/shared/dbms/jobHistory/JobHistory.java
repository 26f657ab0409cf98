/*
 * Tracks one job run as a row in PW_PWJH_JOB_HISTORY. createNew inserts the row, and first creates
 * a table partition reaching past the end of the begin day when the begin time lies beyond the
 * last known partition bound; later calls rewrite the whole row from the object's fields. Plain
 * setters only change memory, while setStatus, finishJob and updateJobFailed set or stamp fields
 * and then call updateChanges to persist them. createNew must run before any later write, because
 * it is the only place the connection manager field is assigned. Each database call borrows a
 * pooled "pw" connection, commits, and returns it to the pool, also when an SQLException is
 * thrown.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.NonStatTablePartitionHandler;
import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class JobHistory
{

	public static final int STRING_MAX_SIZE = 2000;
	/**
	 * Status codes stored in PWJH_STATUS. PersistentJobGroup.setFinished takes the minimum over a
	 * group, so ST (0) outranks FL (1), which outranks OK (2) and the higher codes.
	 */
	public static final int ST = 0;
	public static final int FL = 1;
	public static final int OK = 2;
	public static final int FR = 3;
	public static final int EM = 4;
	public static final String NO_TABLE = "N/A";
	/**
	 * An instance value below zero is written as SQL NULL for PWJH_PWII_ID, both on insert and on
	 * update.
	 */
	public static final int NO_INSTANCE = -1;
	
	protected final long m_id;
	protected final JobGroup m_jg;
	
	protected int m_instance = NO_INSTANCE;
	protected Timestamp m_beginTime = null;
	protected Timestamp m_endTime = null;
	protected String m_tableName = null;
	protected String m_subProcess = null;
	protected Timestamp m_beginDataTime = null;
	protected Timestamp m_endDataTime = null;
	protected int m_status = ST;
	protected int m_rowsProcessed = 0;
	protected String m_errorMsg = null;
	protected String m_fileName = null;
	/**
	 * Assigned only in createNew and reused by updateChanges.
	 */
	private ConnectionManager m_cm = null;
	protected Logger logger;
	
	public JobHistory(JobGroup jg,int instance, String tableName, String subProcess, long jhId)
	{
		logger = LogService.loadLogger("com.sydalia.shared.dbms.jobHistory",null,"IN","INBA",null,null,false,null);
		m_jg=jg;
		m_id = jhId;
		m_instance =instance;
		m_tableName=tableName;
		m_subProcess=subProcess;
	}

	/**
	 * creates a new job history
	 * @param status
	 */
	public void createNew(int status) throws SQLException
	{
		m_status = status;
		Connection con = null;
		try
		{
			m_cm = ConnectionManager.getInstance();
			con = m_cm.getConnection("pw");
		} catch(ConnectionPoolException ex)
		{
			throw new SQLException("Error creating job history: " + ex.getMessage());
		}
		// The current time is shifted back by the hour offset, where 3.6E06 ms is one hour; an
		// offset of 2 subtracts 7,200,000 ms.
		Timestamp currentTime = new Timestamp((long)(I3Time.getTime() -  3.6E06 * HourOfOffSet.getHourOfOffSet()));
		String sqlText = "INSERT INTO PW_PWJH_JOB_HISTORY " +
		"(PWJH_ID, PWJH_PWJG_ID, PWJH_PWII_ID, PWJH_BEGIN_TIMESTAMP, PWJH_PROCESSED_OBJECT, PWJH_DATA_START_TIMESTAMP, " +
		"PWJH_DATA_END_TIMESTAMP, PWJH_END_TIMESTAMP, PWJH_STATUS,PWJH_ROWS_PROCESSED,PWJH_SUB_PROCESS, PWJH_PWSE_ID) " +
		"VALUES (?,?,?,?,?,NULL,NULL,NULL,?,0,?, ?)";		
		PreparedStatement pstmtInsert = null;
		try
		{
			pstmtInsert = con.prepareStatement(sqlText);
			
			pstmtInsert.setLong(1,m_id);
			pstmtInsert.setLong(2,m_jg.getId());
			if(m_instance < 0)
				pstmtInsert.setNull(3,Types.INTEGER);
			else
				pstmtInsert.setInt(3,m_instance);
			if(m_beginTime == null)
				m_beginTime = currentTime;
			// The end time is also seeded with the creation time even though the INSERT writes
			// NULL for it, so the next updateChanges stores this value unless finishJob or
			// updateJobFailed replaced it.
			if(m_endTime == null)
				m_endTime = currentTime;
			pstmtInsert.setTimestamp(4,m_beginTime);
			pstmtInsert.setString(5,m_tableName);
			pstmtInsert.setInt(6, status);
			if(m_subProcess!=null)
				pstmtInsert.setString(7, m_subProcess);
			else
				pstmtInsert.setNull(7, Types.VARCHAR);
			pstmtInsert.setInt(8, m_jg.getAlarmId());
				
			// The row is inserted directly only when the begin time is strictly before the cached
			// partition bound. That bound starts at the epoch, so the first insert in a process
			// always goes through partition creation.
			if (m_beginTime.before(JobHistoryPartitionManager.getInstance().getLastPartitionHighValue()))
			{
				pstmtInsert.executeUpdate();			
			}
			else
			{					
				// the current partition does not cover the begin time, create one up to the end of that day
				Timestamp partitionEndTime = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(m_beginTime), 1);
				logger.fine("Trying to create a new partition until : " + partitionEndTime);
				// When createPartition returns false the row is not inserted and no exception is
				// raised; the commit below still runs.
				if (NonStatTablePartitionHandler.createPartition("PW_PWJH_JOB_HISTORY", partitionEndTime, con))
				{
					JobHistoryPartitionManager.getInstance().setLastPartitionHighValue(partitionEndTime);
					logger.fine("Set last partition high value to: " + partitionEndTime);
					pstmtInsert.executeUpdate();
				}								
			}	
			pstmtInsert.close();
			con.commit();
			m_cm.freeConnection(con);
		}catch(SQLException sqlEE)
		{
			try
			{
				if(pstmtInsert!=null) pstmtInsert.close();
			}
			catch(SQLException e){}
			if(con!=null)
				m_cm.freeConnection(con);
			throw sqlEE;
		}
		catch (PssInternalException e)
		{
			try
			{
				if(pstmtInsert!=null) pstmtInsert.close();
			}
			catch(SQLException sqle){}
			if(con!=null)
				m_cm.freeConnection(con);
			// A PssInternalException from partition handling is rethrown as an SQLException that
			// carries only its message.
			throw new SQLException(e.getMessage());
		}
	}
	
	/**
	 * updates the local and DB job history
	 */
	public void updateChanges() throws SQLException
	{
		// A negative id skips the write entirely, leaving the database row untouched.
		if(m_id < 0)
			return;
		Connection con = null;
		try
		{
			// Uses m_cm, which only createNew sets, so createNew must already have been called on
			// this object.
			con = m_cm.getConnection("pw");
		} catch(ConnectionPoolException ex)
		{
			throw new SQLException("Cannot get connection",ex.getMessage());
		}
		StringBuffer sqlText = new StringBuffer("UPDATE PW_PWJH_JOB_HISTORY ");
		// On an MSSQL pool the table hint WITH (ROWLOCK) follows the table name, limiting the
		// update to row locks.
		if(m_cm.getPoolType("pw").equals("mssql"))
			sqlText.append("WITH (ROWLOCK) ");
		sqlText.append("SET PWJH_PWII_ID = ?, PWJH_END_TIMESTAMP = ?, PWJH_PROCESSED_OBJECT = ?," +
					  		"PWJH_SUB_PROCESS = ?, PWJH_DATA_START_TIMESTAMP = ?, PWJH_DATA_END_TIMESTAMP = ?, " +
					  		"PWJH_STATUS = ?, PWJH_ROWS_PROCESSED = ?, PWJH_ERROR_MESSAGE = ?,PWJH_FILE_NAME = ? " +
					  		"WHERE PWJH_ID = ? ");

		PreparedStatement pstmt = null;
		try
        {
			// i tracks the placeholder index from 1 to 11, in the same order as the SET list and
			// then the WHERE clause. Adding a column means adding a step here in the matching
			// position.
			int i=0;
			pstmt = con.prepareStatement(sqlText.toString());
			
			if(m_instance < 0)
			{
				i++;
				pstmt.setNull(i,Types.INTEGER);
			}
			else
			{
				i++;
				pstmt.setInt(i,m_instance);
			}
			
			if(m_endTime == null)
			{
				i++;
				pstmt.setNull(i,Types.TIMESTAMP);
			}
			else
			{
				i++;
				pstmt.setTimestamp(i,m_endTime);
			}		
			i++;
			pstmt.setString(i,m_tableName);
			i++;
			pstmt.setString(i,m_subProcess);
			i++;
			pstmt.setTimestamp(i,m_beginDataTime);
			i++;
			pstmt.setTimestamp(i,m_endDataTime);
			i++;
			pstmt.setInt(i,m_status);
			i++;
			pstmt.setInt(i,m_rowsProcessed);
			// Caps the message at 2000 characters again, which also covers text assigned directly
			// through the protected field.
			if(m_errorMsg != null && m_errorMsg.length() > STRING_MAX_SIZE)
				m_errorMsg = m_errorMsg.substring(0,STRING_MAX_SIZE);
			i++;
			pstmt.setString(i,m_errorMsg);
			i++;
			pstmt.setString(i,m_fileName);
			i++;
			pstmt.setLong(i,m_id);
	
			pstmt.execute();
			pstmt.close();
			con.commit();
			m_cm.freeConnection(con);
        }
        catch(SQLException sqlEE)
        {
        	try
			{
				if(pstmt!=null) pstmt.close();
			}
			catch(SQLException e){}
			if(con!=null)
				m_cm.freeConnection(con);
            throw sqlEE;
        }
	}
	
	/**
	 * @param table
	 */
	public void setTableName(String table)
	{
		m_tableName=table;
	}
	
	/**
	 * @param dataStartTime
	 */
	public void setDataStartTime(Timestamp dataStartTime)
	{
		m_beginDataTime=dataStartTime;
	}
	
	/**
	 * @param dataEndTime
	 */
	public void setDataEndTime(Timestamp dataEndTime)
	{
		m_endDataTime=dataEndTime;
	}
	
	/**
	 * sets the status and writes the changes to the DB
	 * @param status
	 */
	public void setStatus(int status) throws SQLException
	{
		// Unlike the other setters, this persists at once, writing every field through
		// updateChanges.
		m_status = status;
		updateChanges();
	}
	
	/**
	 * @param rowsProcessed
	 */
	public void setRowsProcessed(int rowsProcessed)
	{
		m_rowsProcessed=rowsProcessed;
	}
	
	/**
	 * @param fileName
	 */
	public void setFileName(String fileName)
	{
		m_fileName=fileName;
	}
	
	/**
	 * @param subProcess
	 */
	public void setSubProcess(String subProcess)
	{
		m_subProcess=subProcess;
	}
	
	/**
	 * set the error message
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage)
	{
		// A null message keeps the previous text unless the status is already FL, in which case
		// placeholder text is stored. Longer text is cut to its first 2000 characters.
		if(errorMessage == null)
		{
			if(m_status == FL)
				m_errorMsg = "No error message";
		}
		else
			if(errorMessage.length() > STRING_MAX_SIZE)
				m_errorMsg = errorMessage.substring(0,STRING_MAX_SIZE);
			else
				m_errorMsg = errorMessage;
	}
	
	
	/**
	 * Finishes the job
	 */
	public void finishJob() throws SQLException
	{
		// Clears any earlier error so the OK row carries none, stamps the end time, and then
		// persists everything.
		m_errorMsg = null;
		m_endTime = new Timestamp((long)(I3Time.getTime() -  3.6E06 * HourOfOffSet.getHourOfOffSet()));
		setStatus(OK);
	}
	
	/**
	 * Finishes the job with error
	 */
	public void updateJobFailed(String errorMessage) throws SQLException
	{
		// The message is set before the status becomes FL, so a null message yields the
		// placeholder only if the job was already FL.
		setErrorMessage(errorMessage);
		m_endTime = new Timestamp((long)(I3Time.getTime() -  3.6E06 * HourOfOffSet.getHourOfOffSet()));
		setStatus(FL);
	}
	
	public int getRowsProcessed()
	{
		return m_rowsProcessed;
	}
	
	public long getJobId()
	{
		return m_id;
	}

	/**
	 * returns the job status
	 */
	public int getJobStatus()
	{
		return m_status;
	}
	
	public JobGroup getJobGroup()
	{
		return m_jg;
	}
	
	/**
	 * @param instance
	 */
	public void setInstanceId(int instance)
	{
		m_instance=instance;
	}


}
