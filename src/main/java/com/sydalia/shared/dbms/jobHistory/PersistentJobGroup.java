/*
 * Job group that persists itself in PW_PWJG_JOB_GROUP and creates its job histories in
 * PW_PWJH_JOB_HISTORY. getNewJobHistory builds a JobHistory tied to this group and inserts it with
 * status ST, after which the history rewrites its own row. updateStartTime and updateEndTime write
 * the group row's timestamps, and setFinished derives the group status from the lowest status
 * among its histories. Each of these methods borrows a "pw" connection from the inherited pool,
 * commits, and frees it in a finally block, letting exceptions propagate.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class PersistentJobGroup extends JobGroup
{

   /**
    * Constructor
    * 
    * @param alarmId
    * @throws ConnectionPoolException
    * @throws SQLException
    */
   protected PersistentJobGroup(int alarmId) throws ConnectionPoolException, SQLException
   {
      super(alarmId);
   }

   /**
    * Constructor
    * 
    * @param alarmId
    * @param id
    * @param beginTime
    */
   public PersistentJobGroup(int alarmId, int id, Timestamp beginTime)
   {
      super(alarmId,id,beginTime);
   }

   /**
    * Updates end time to the current time
    * @throws SQLException
    */
   @Override
   public void updateEndTime() throws SQLException, ConnectionPoolException
   {
   		// End time uses the same hour-offset shift as JobHistory. The field changes before the
   		// database write and keeps its new value if that write fails.
   		endTime = new Timestamp((long)(I3Time.getTime() -  3.6E06 * HourOfOffSet.getHourOfOffSet()));
   		String sqlStr = "UPDATE PW_PWJG_JOB_GROUP SET PWJG_END_TIMESTAMP = ? WHERE PWJG_ID = ?";
   		PreparedStatement pstmt = null;
   		Connection con = null;
   		try
   		{
   			con = cm.getConnection("pw");
   			pstmt = con.prepareStatement(sqlStr);
   			pstmt.setTimestamp(1,endTime);
   			pstmt.setInt(2,m_id);
   			pstmt.executeUpdate();
   			con.commit();
   			logger.fine("Updated end time of job group:" + m_id + " to " + endTime.toString());
   		}
   		finally
   		{
   			if(pstmt!=null) 
   				try
   				{
   					pstmt.close();
   				}catch(SQLException e){}
   			if(con!=null)
   				cm.freeConnection(con);
   		}
   }
   
   /**
    * Mark the job group as finished
    * @throws SQLException
    * @throws ConnectionPoolException
    */
   @Override
   public void setFinished() throws SQLException, ConnectionPoolException
   {
   		PreparedStatement pstmt = null;
   		
   		String status = null;
   		// Reads MIN(PWJH_STATUS) for the group and maps it to a text code: 1 gives FL, 0 gives ST,
   		// and any other value gives OK. For example, histories with statuses 2 and 1 give a
   		// minimum of 1, so the group is FL even though one job succeeded.
   		String getStatus = "SELECT {pss DECODE(MIN(PWJH_STATUS), " + JobHistory.FL + ",'" +
   		"FL" + "'," + JobHistory.ST + ",'" +
   		"ST" + "','" + "OK" + "')}"+
   		" FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID=?";
   		String sqlStr = "UPDATE PW_PWJG_JOB_GROUP SET PWJG_STATUS = {pss cast(VARCHAR,?)} WHERE PWJG_ID = ?";
   		ConnectionTimestamp con = null;
   		try
   		{
   			con = (ConnectionTimestamp)cm.getConnection("pw");
   			// The query and the update both use {pss ...} escapes. This flag is switched on for
   			// them and switched off again in finally, before the connection goes back to the pool.
   			con.setActivatePres(true);
   			pstmt = con.prepareStatement(getStatus);
   			pstmt.setInt(1,m_id);
   			ResultSet rset = pstmt.executeQuery();
   			if(rset.next())
   			{
   				status = rset.getString(1);
   				this.logger.fine("Getting status for job group " + m_id + " is " + status);
   			}
   			else
   				status = "OK";
   			
   			// The first statement is closed before pstmt is reassigned, so the finally block only
   			// has the update statement left to close.
   			pstmt.close();	
   			pstmt = con.prepareStatement(sqlStr);
   			pstmt.setString(1,status);
   			pstmt.setInt(2,m_id);
   			pstmt.executeUpdate();
   			con.commit();
   		}
   		finally
   		{
   			if(pstmt!=null) 
	   			try
				{
					pstmt.close();
				}catch(SQLException e){}
   			if(con!=null)
   			{
   				con.setActivatePres(false);
   				cm.freeConnection(con);
   			}
   		}
   }
   
   /**
    * @see com.sydalia.shared.dbms.jobHistory.JobGroup#getNewJobHistory(int, String, String)
    */
   @Override
   public JobHistory getNewJobHistory(int instance, String tableName, String subProcess) throws SQLException
   {
		JobHistory jh = null;
		try
		{
			// The new history's id is the value of sg.next(); a ConnectionPoolException from this
			// step is rewrapped as an SQLException.
			jh = new JobHistory(this,instance,tableName,subProcess,sg.next());
		}catch(ConnectionPoolException ex)
		{
			throw new SQLException("Error creating new job history" + ex.getMessage());
		}
	    // Until this history is finished, its status of 0 keeps the group minimum at 0, so
	    // setFinished would report ST.
	    jh.createNew(JobHistory.ST);
	    return jh;
   }	   
   /**
    * @see com.sydalia.shared.dbms.jobHistory.JobGroup#getId()
    */
   @Override
   public long getId()
   {
       return m_id;
   }
   
   /**
    * @see com.sydalia.shared.dbms.jobHistory.JobGroup#getAlarmId()
    */
   @Override
   public int getAlarmId()
   {
       return m_alarmId;
   }
   
   /**
    * The main is here only to check the utility..
    * 
    * @param args
    */
   public static void main(String[] args)
   {
   		try
   		{
			Timestamp startTime = new Timestamp(System.currentTimeMillis());
			ConnectionManager cm = ConnectionManager.getInstance();
			Connection con = cm.getConnection("pw");
			Statement stat = con.createStatement();
			
			ResultSet rs = null;
			
			// Check against a live database. The group with alarm 14 gets one finished and one
			// failed history, so its minimum status must be 1 (FL). The group with alarm 6 gets
			// two finished histories, so its minimum must be 2 (OK). A mismatch prints the value
			// found and exits.
			PersistentJobGroup jg1 = new PersistentJobGroup(14);
			PersistentJobGroup jg2 = new PersistentJobGroup(6);
			JobHistory jh1 = jg1.getNewJobHistory(1,"TEST_TABLE");
			JobHistory jh2 = jg1.getNewJobHistory(2,"TEST_TABLE");	
			JobHistory jh3 = jg2.getNewJobHistory(1,"TEST_TABLE");
			JobHistory jh4 = jg2.getNewJobHistory(2,"TEST_TABLE");	
			
			jh1.setDataStartTime(startTime);
			jh1.setDataEndTime(new Timestamp(startTime.getTime() + 86400000L));
			jh1.setRowsProcessed(1000);
			jh1.setFileName("Test.file");
			jh1.finishJob();
			
			jh2.updateJobFailed("TEST ERROR!!!");
			
			jh3.setRowsProcessed(50);
			jh4.setRowsProcessed(50);
			jh3.finishJob();
			jh4.finishJob();
			jg1.updateEndTime();
			jg2.updateEndTime();
			con.commit();
			rs = stat.executeQuery("SELECT MIN(PWJH_STATUS) FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + jg1.getId());
			rs.next();
			int status = rs.getInt(1);
			rs.close();
			if(status != 1)
			{
				System.out.println("ERROR status is " + status + " instead of " + 1);
				System.exit(0);
			}
			rs = stat.executeQuery("SELECT MIN(PWJH_STATUS) FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + jg2.getId());
			rs.next();
			status = rs.getInt(1);
			rs.close();
			if(status != 2)
			{
				System.out.println("ERROR status is " + status + " instead of " + 2);
				System.exit(0);
			}
   	    }catch(Exception ex)
		{
   	    	ex.printStackTrace();
   	    }
   }
/**
 * @param startTime
 * @throws SQLException
 */
public void updateStartTime(Timestamp startTime) throws SQLException, ConnectionPoolException
{
	// The field is updated before the write, so it keeps the new value even if the update throws.
	m_beginTime = startTime;
	String sqlStr = "UPDATE PW_PWJG_JOB_GROUP SET PWJG_BEGIN_TIMESTAMP = ? WHERE PWJG_ID = ?";
	PreparedStatement pstmt = null;
	ConnectionTimestamp con = null;
	try
	{
		con = (ConnectionTimestamp)cm.getConnection("pw");
		pstmt = con.prepareStatement(sqlStr);
		pstmt.setTimestamp(1,startTime);
		pstmt.setInt(2,m_id);
		pstmt.executeUpdate();
		con.commit();
	}
	finally
	{
		if(pstmt!=null) 
			try
			{
				pstmt.close();
			}catch(SQLException e){}
		if(con!=null)
			cm.freeConnection(con);
	}

}
}
