package com.sydalia.pw.maintain;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.partition.SinglePartitionList;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Oracle-only maintenance of the partitioned (two-level: time range, then list of instances) statistics tables,
 * each run recorded as a job history of the given job group.
 */
public class OracleMaintain
{
	/** rows of subpartitions that Oracle does not have (ORA-02149 on the partition) */
	private static final String DELETE_MISSING_SUBPARTITIONS = "DELETE FROM PS_PWPR_PARTITION_RANGE R "
		+ "WHERE R.PWPR_SUBPARTITION_NAME IS NOT NULL AND NOT EXISTS (SELECT 1 FROM USER_TAB_SUBPARTITIONS S "
		+ "WHERE S.TABLE_NAME = R.PWPR_TABLE_NAME AND S.PARTITION_NAME = R.PWPR_PARTITION_NAME "
		+ "AND S.SUBPARTITION_NAME = R.PWPR_SUBPARTITION_NAME)";

	/**
	 * subpartitions <partition>_S<instance> that Oracle has and the table lacks (ORA-14159 on adding one): their
	 * range and level are those of the other rows of their partition
	 */
	private static final String INSERT_EXISTING_SUBPARTITIONS = "INSERT INTO PS_PWPR_PARTITION_RANGE "
		+ "(PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID, "
		+ "PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) "
		+ "SELECT S.TABLE_NAME, S.PARTITION_NAME, MIN(R.PWPR_START_TIMESTAMP), MIN(R.PWPR_END_TIMESTAMP), "
		+ "TO_NUMBER(SUBSTR(S.SUBPARTITION_NAME, LENGTH(S.PARTITION_NAME) + 3)), MIN(R.PWPR_SUMMARY_LEVEL), "
		+ "S.SUBPARTITION_NAME "
		+ "FROM USER_TAB_SUBPARTITIONS S, PS_PWPR_PARTITION_RANGE R "
		+ "WHERE R.PWPR_TABLE_NAME = S.TABLE_NAME AND R.PWPR_PARTITION_NAME = S.PARTITION_NAME "
		+ "AND S.SUBPARTITION_NAME LIKE S.PARTITION_NAME || '!_S%' ESCAPE '!' "
		+ "AND NOT EXISTS (SELECT 1 FROM PS_PWPR_PARTITION_RANGE R2 WHERE R2.PWPR_TABLE_NAME = S.TABLE_NAME "
		+ "AND R2.PWPR_SUBPARTITION_NAME = S.SUBPARTITION_NAME) "
		+ "GROUP BY S.TABLE_NAME, S.PARTITION_NAME, S.SUBPARTITION_NAME";

	private final JobGroup m_jobGroup;

	/**
	 * @param con the maintenance connection (fixPartitionRange works on the connection it is given)
	 * @param jobGroup the job group the maintenance jobs are recorded in
	 */
	public OracleMaintain(Connection con, JobGroup jobGroup)
	{
		m_jobGroup = jobGroup;
	}

	/**
	 * Makes the partition range table (PS_PWPR_PARTITION_RANGE) agree with the subpartitions Oracle has: deletes
	 * the rows of subpartitions that are gone, adds rows for the subpartitions that have none, commits on the
	 * given connection (auto-commit off) and reloads the partition cache.
	 */
	public void fixPartitionRange(Connection con) throws SQLException
	{
		JobHistory jh = m_jobGroup.getNewJobHistory(JobHistory.NO_INSTANCE, "PS_PWPR_PARTITION_RANGE", "MAINTAIN");
		Statement stmt = con.createStatement();
		try
		{
			int rows = stmt.executeUpdate(DELETE_MISSING_SUBPARTITIONS);
			rows += stmt.executeUpdate(INSERT_EXISTING_SUBPARTITIONS);
			con.commit();
			jh.setRowsProcessed(rows);
			jh.finishJob();
		}
		catch (SQLException e)
		{
			con.rollback();
			jh.updateJobFailed(e.getMessage());
			throw e;
		}
		finally
		{
			stmt.close();
		}
		SinglePartitionList.refresh();
	}
}
