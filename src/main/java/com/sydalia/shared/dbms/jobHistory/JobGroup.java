package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The job group of one run of an alarm (a row of PW_PWJG_JOB_GROUP): the job histories of the run
 * (PW_PWJH_JOB_HISTORY) are recorded under it. Subclasses say how the group and its histories are kept
 * (PersistentJobGroup: in the database).
 */
public abstract class JobGroup
{
	/** id of the sequence (PS_PWSQ_SEQUENCES) of the job group ids */
	private static final String JOB_GROUP_SEQUENCE = "PWJG";
	/** id of the sequence of the job history ids */
	private static final String JOB_HISTORY_SEQUENCE = "PWJH";

	private static final String INSERT_JOB_GROUP = "INSERT INTO PW_PWJG_JOB_GROUP "
		+ "(PWJG_ID, PWJG_PWSE_ID, PWJG_BEGIN_TIMESTAMP, PWJG_STATUS) VALUES (?,?,?,?)";

	protected int m_id;
	protected int m_alarmId;
	protected Timestamp m_beginTime;
	protected Timestamp endTime;
	protected ConnectionManager cm;
	protected Logger logger;
	/** generator of the ids of the job histories of the group */
	protected SequenceGenerator sg;

	/**
	 * A new job group of the alarm, begun now: its row is inserted with status ST (started).
	 * 
	 * @param alarmId the alarm (PS_PWSE_SCHEDULED_EVENTS id) that runs, -1 for none
	 */
	protected JobGroup(int alarmId) throws ConnectionPoolException, SQLException
	{
		this(alarmId, (int) SequenceGenerator.getGenerator(JOB_GROUP_SEQUENCE).next(), now());
		Connection con = cm.getConnection("pw");
		PreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement(INSERT_JOB_GROUP);
			pstmt.setInt(1, m_id);
			pstmt.setInt(2, m_alarmId);
			pstmt.setTimestamp(3, m_beginTime);
			pstmt.setString(4, "ST");
			pstmt.executeUpdate();
			con.commit();
			logger.fine("Created job group " + m_id + " of alarm " + m_alarmId);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			cm.freeConnection(con);
		}
	}

	/**
	 * A job group that already exists.
	 */
	protected JobGroup(int alarmId, int id, Timestamp beginTime)
	{
		m_alarmId = alarmId;
		m_id = id;
		m_beginTime = beginTime;
		logger = LogService.loadLogger("com.sydalia.shared.dbms.jobHistory", null, "IN", "INBA", null, null, false, null);
		sg = SequenceGenerator.getGenerator(JOB_HISTORY_SEQUENCE);
		try
		{
			cm = ConnectionManager.getInstance();
		}
		catch (ConnectionPoolException e)
		{
			throw new PssInternalRuntimeException("Unable to get the connection manager for job group " + id, e);
		}
	}

	/**
	 * @return a new job group (in PW_PWJG_JOB_GROUP) of the alarm, begun now
	 */
	public static JobGroup produce(int alarmId) throws ConnectionPoolException, SQLException
	{
		return new PersistentJobGroup(alarmId);
	}

	/**
	 * Sets the end time of the group to now.
	 */
	public abstract void updateEndTime() throws SQLException, ConnectionPoolException;

	/**
	 * Sets the status of the group from the statuses of its job histories.
	 */
	public abstract void setFinished() throws SQLException, ConnectionPoolException;

	/**
	 * @return a new job history of the group, started
	 */
	public abstract JobHistory getNewJobHistory(int instance, String tableName, String subProcess) throws SQLException;

	/**
	 * @return a new job history of the group with no sub-process, started
	 */
	public JobHistory getNewJobHistory(int instance, String tableName) throws SQLException
	{
		return getNewJobHistory(instance, tableName, null);
	}

	public long getId()
	{
		return m_id;
	}

	public int getAlarmId()
	{
		return m_alarmId;
	}

	/**
	 * @return the time now in GMT, as the job group and job history rows keep it
	 */
	protected static Timestamp now()
	{
		return new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
	}
}
