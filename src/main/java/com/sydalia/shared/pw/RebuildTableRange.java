/*
 * Rebuilds the PS_PWTR_TABLE_RANGE table from scratch. It clears the table, then for each
 * statistics table in the pw DDML files it records the earliest and latest timestamp per instance
 * and summary level. Environment tables are grouped only by summary level and stored under
 * instance 0. Other tables take their instance and level pairs from the partition-range query
 * filtered by technology. All work uses the one pooled pw connection the constructor opens, and
 * each range row is committed as soon as it is inserted.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

public class RebuildTableRange {

 	/**
 	 * insertTableData reads only columns 2 and 3 here, the instance and summary level. Only
 	 * partitions that start after the bound timestamp count.
 	 */
 	public static final String SELECT_PARTITION = "SELECT MAX(PWPR_END_TIMESTAMP), PWII_ID, PWPR_SUMMARY_LEVEL FROM "
		+"PS_PWPR_PARTITION_RANGE,PW_PWII_INSTANCE_ID WHERE PWPR_TABLE_NAME=? AND PWPR_START_TIMESTAMP > ? AND "
		+"PWII_TECHNOLOGY=? GROUP BY PWII_ID, PWPR_SUMMARY_LEVEL";

	public static final String INSERT_TABLE_RANGE = "INSERT INTO PS_PWTR_TABLE_RANGE(PWTR_PWII_ID,PWTR_TABLE_NAME,"
		+ "PWTR_START_TIMESTAMP,PWTR_END_TIMESTAMP, PWTR_SUMMARY_LEVEL) VALUES (?,?,?,?,?)";

	Connection con = null;
	ConnectionManager cm = null;

	public RebuildTableRange() throws ConnectionPoolException {
		cm = ConnectionManager.getInstance();
		con = cm.getConnection("pw");
	}
	
	public void findMaxMin() throws SQLException, PssInternalException 
	{
		Statement stmt = null;
		try {
			stmt = con.createStatement();

			// Clear the current ranges before rebuilding them
			stmt.execute("DELETE FROM PS_PWTR_TABLE_RANGE");
			stmt.close();

			DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw",true);
			Vector<Table> tables = dreader.getStatisticsTables();

			String statTable = null;
			String prefix = null;
			
			Table table;
			StatisticsTable sTable;
			for (int i = 0; i < tables.size(); i++) 
			{
				table = tables.get(i);
				// Each entry is cast to StatisticsTable, so any other Table type throws
				// ClassCastException.
				sTable = (StatisticsTable)table;

				statTable = sTable.getName();
				prefix = sTable.getShortcut();		
				
				if (sTable instanceof EnvironmentTable)
				{
					insertTableDataNoInstance(statTable,prefix);
				}
				else
				{
					insertTableData(statTable,prefix);
				}
			}
		
			// insertIntoTableRange commits after every row, so ranges written before a failure
			// stay in the table even though this method then rethrows.
			con.commit();
			stmt.close();
		} catch (SQLException sqle) {
			if (stmt != null)
				stmt.close();

			throw sqle;
		}
	}

	private void insertTableData(String tableName, String prefix) throws SQLException {
		ResultSet rset;

		// Column names are built from the DDML prefix, so a prefix XY gives XY_TIMESTAMP and
		// XY_PWII_INSTANCE_ID.
		String select = "SELECT MIN(" + prefix + "_TIMESTAMP),MAX(" + prefix + "_TIMESTAMP)" + " FROM "
				+ tableName + " WHERE " + prefix + "_PWII_INSTANCE_ID=? AND " + prefix
				+ "_SUMMARY_LEVEL =? ";

		PreparedStatement pstmt = con.prepareStatement(SELECT_PARTITION);
		PreparedStatement pstmt1 = null;
		int instance;
		int summaryLevel;

		try {
			pstmt.setString(1, tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 2, Timestamp.valueOf("1972-01-01 00:00:00.0"));
			// A prefix shorter than two characters throws StringIndexOutOfBoundsException.
			pstmt.setString(3,prefix.substring(0,2)); // the technology is taken from the first two characters of the prefix
			rset = pstmt.executeQuery();
			while (rset.next()) {
				instance = rset.getInt(2);
				summaryLevel = rset.getInt(3);
				pstmt1 = con.prepareStatement(select);

				pstmt1.setInt(1, instance);
				pstmt1.setInt(2, summaryLevel);
				ResultSet rset1 = pstmt1.executeQuery();

				// An aggregate without GROUP BY returns one row even when the pair has no data.
				// Both timestamps are then null, and a null range is written.
				if (rset1.next()) {
					insertIntoTableRange(summaryLevel, instance, tableName, rset1.getTimestamp(1), rset1
							.getTimestamp(2));
				}
				pstmt1.close();
				rset1.close();
			}
			pstmt.close();
		} finally {
			if (pstmt1 != null)
				pstmt1.close();
			
			if (pstmt != null)
				pstmt.close();

		}

	}

	private void insertTableDataNoInstance(String tableName, String prefix) throws SQLException
	{
		// Grouped only by summary level, so all instances of an environment table merge into one
		// range per level.
		String select_no_instance = "SELECT MIN(" + prefix + "_TIMESTAMP), " + "MAX(" + prefix + "_TIMESTAMP), "
		+prefix+"_SUMMARY_LEVEL " + " FROM " + tableName + " GROUP BY "+prefix+"_SUMMARY_LEVEL" ;

		ResultSet rset1;
		Statement stmt = null;
		try {
			stmt = con.createStatement();

			rset1 = stmt.executeQuery(select_no_instance);


			while (rset1.next()) {
			
				insertIntoTableRange(rset1.getInt(3), 0, tableName, rset1
						.getTimestamp(1), rset1.getTimestamp(2));

			}

			stmt.close();
			rset1.close();
		}
		finally
		{
			if (stmt!=null)
				stmt.close();
		}
		
	}
	
	private void insertIntoTableRange(int summaryLevel, int instance, String tableName, Timestamp minTime,
			Timestamp maxTime)
			throws SQLException
	{
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement(INSERT_TABLE_RANGE);
			pstmt.setInt(1,instance);
			pstmt.setString(2,tableName);
			// MIN and MAX over the same rows are null together, so testing minTime alone covers
			// both columns.
			if (minTime == null) {
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(3, minTime);
				pstmt.setTimestamp(4, maxTime);
			}
			pstmt.setInt(5,summaryLevel);
			pstmt.execute();
			con.commit();
			pstmt.close();
		} finally
		{
			if (pstmt!=null)
				pstmt.close();
		}
	}
	public static void main(String[] args) throws Exception {
		// Exits with status 0 only after a successful rebuild. An exception from the constructor
		// or from findMaxMin leaves main instead.
		System.out.println("Starting rebuild of ps_pwtr_table_range");
		RebuildTableRange initTableRange = new RebuildTableRange();
		initTableRange.findMaxMin();
		System.out.println("Finished rebuild of ps_pwtr_table_range successfully");
		System.exit(0);
	}
}
