/*
 * Runs one snapshot insert into a target table. The constructor builds an INSERT ... SELECT from
 * the table definition, using the column sources, join and group by, or the table's full text when
 * it has no source. When a temporary table is given, that name replaces the loaded table's name in
 * the FROM list. In that case commits are left to the caller and truncation is refused.
 * performSnapshot optionally truncates, then calls executeSnapshot, which runs the insert, records
 * the row count on the job history and may add a timestamp controller entry.
 */
package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoadedInstanceInformation;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.TimestampController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class SnapshotOtherTable extends SnapshotTable
{
	
	Table m_table = null;
	protected String m_temporaryTable = null;	
	/**
	 * False whenever a temporary table is given; it blocks both commits and truncation.
	 */
	protected boolean commitAllowed = true;
	private String m_loadedTable = null;
	private LoadedInstanceInformation[] m_lii = null;
	private TimestampController m_tc = TimestampController.getInstance();
	/**
	 * Taken once at construction and bound to every run of the statement as the received
	 * timestamp.
	 */
	protected Timestamp now = new Timestamp(I3Time.getTime());
	
	public SnapshotOtherTable(String temporaryTable, Table table, String loadedTable, Connection con, JobGroup jobGroup, LoadedInstanceInformation[] lii) throws SQLException, PssInternalException
	{

		super(con , jobGroup);
		((ConnectionTimestamp)con).setActivatePres(true);
		m_temporaryTable = temporaryTable;
		m_loadedTable = loadedTable;
		m_lii = lii;
		if (temporaryTable != null)
		{
			commitAllowed = false;
		}
		m_table = table;
		// The job history carries the instance id only when exactly one instance was loaded, and
		// -1 otherwise.
		jh = jobGroup.getNewJobHistory(lii.length == 1 ? lii[0].getInstanceID() : -1,table.getName(),"SNAPSHOT");
		
		logger.finer("aggregation for table " + table.getName()+ " job id :" + jh.getJobId());

		// Must come after the fields are assigned, because building the statement reads m_table,
		// m_temporaryTable and m_loadedTable.
		insertText = getSelectStatement();
	}

	@Override
	protected void executeSnapshot() throws SQLException, PssInternalException
	{
		PreparedStatement pstmt = null;
		Statement stmt = null;
		try{

			
			// Only a statistics table can contain the timestamp placeholder, so it is the only
			// case that needs a prepared statement with now bound to parameter 1.
			if(m_table instanceof StatisticsTable){
				pstmt = m_con.prepareStatement(insertText);
				pstmt.setTimestamp(1, now);
				rowsInserted = rowsInserted + pstmt.executeUpdate();
				pstmt.close();
			}
			else{
				stmt = m_con.createStatement();
				rowsInserted = rowsInserted + stmt.executeUpdate(insertText);
				stmt.close();
			}

			jh.setRowsProcessed(rowsInserted);		
			logger.finer("select: " + insertText);
			logger.finer("aggregation on table " + m_table.getName() +" " +  rowsInserted + " rows were inserted");
			// The entry is added only when rows were written and both the target table and the
			// loaded table are statistics tables. It passes characters 3 to 6 of the loaded
			// table's name, so that name needs at least seven characters.
			if (rowsInserted > 0 &&
			    m_table instanceof StatisticsTable &&
			    ddml.getTable(m_loadedTable) instanceof StatisticsTable )
			{
			    //insert the record that will help to know the time of the environment table inserts
			    m_tc.addSameEntry(m_con, m_loadedTable.substring(3,7), m_temporaryTable, m_table.getName());
			}
			if(commitAllowed)
			{
				m_con.commit();
			}
		}
		catch(java.sql.SQLException e){

			if (pstmt != null)
			{
			    pstmt.close();
			}
			if (stmt != null)
			{
			    stmt.close();
			}
			// Marks the job as failed and commits when allowed, then throws the original exception
			// again.
			if (jh != null)
			{
				jh.updateJobFailed(e.getMessage());        		            		
			}
			jobFailed = true;
			if(commitAllowed)
			{
				m_con.commit();
			}
			logger.finer("select: " + insertText);
			logger.finer("aggregation on table " + m_table.getName() +"has failed");
			throw e;
		}		
	}

	@Override
	protected String getSelectStatement() throws PssInternalException
	{
		String sqlText = null;
		// A table without a source must supply full text, otherwise buildSelectForFullText throws.
		if(m_table.getSource() == null)
		{// Specific handling
			sqlText = buildSelectForFullText();
		}
		else
		{// Standard handling
			sqlText = buildSelectForSource();
		}
		return sqlText;
	}

	private String buildSelectForSource() throws PssInternalException
	{//Build select query with source from and join tag
		
		String insertTable = m_table.getName();
		errorInformationProps.put( "Insert table aggregation is : " , insertTable);
		String selectList = null , insertColumns = null;
		String fromList = m_table.getSource();
		String whereClause =  m_table.getJoin();
		String groupBy = m_table.getGroupBy();

		// Every branch appends to both selectList and insertColumns, so the two lists stay
		// aligned. A column with no source and neither special suffix is left out of both.
		for(int i=0; i< m_table.getColumnsNumber(); i++)
		{// Build select and insert column list.
			String colName = m_table.getColumn(i).getName();
			if(colName.endsWith("_RECIEVED_TIMESTAMP") && m_table instanceof StatisticsTable)
			{
				if(selectList == null)
				{
					selectList = getSpecificDbmsSysdate();
					insertColumns = colName;
					
				}
				else
				{
					selectList = selectList + "," + getSpecificDbmsSysdate();
					insertColumns = insertColumns + "," + colName;
				}				
			}
			else if(colName.endsWith("_ROWID"))
			{
				String rowid = getSpecificDbmsRowidSelect();		
				if(groupBy != null)
				{
					// With a GROUP BY, the row id is wrapped in MIN so that it stays a valid
					// aggregate.
					rowid = " MIN(" + rowid + ") ";
				}
				if(selectList == null)
				{
					selectList = rowid;
					insertColumns = colName;
				}
				else
				{
					selectList = selectList + "," + rowid;
					insertColumns = insertColumns + "," + colName;
				}				
			}
			else if(m_table.getColumn(i).getSource() != null)
			{
				if(selectList == null)
				{
					selectList = m_table.getColumn(i).getSource();
					insertColumns = colName;
				}
				else
				{
					selectList = selectList + "," + m_table.getColumn(i).getSource();
					insertColumns = insertColumns + "," + colName;
				}
			}			
		}
		if (m_temporaryTable != null)
		{
		   // Replaces the first occurrence of the loaded table's name in the FROM list with the
		   // temporary table. For example, FROM "RAW_A r, ENV e" with loaded table RAW_A and
		   // temporary table TMP_1 becomes "TMP_1 r, ENV e". If the full name is absent, the name
		   // minus its last character is matched instead.
		   int startInd = fromList.indexOf(m_loadedTable);
		   int matchLen = m_loadedTable.length();
		   //if we have raw's without indexes in dependency
		   if (startInd == -1)
		   {
		      matchLen = m_loadedTable.length()-1;
		      startInd = fromList.indexOf(m_loadedTable.substring(0,matchLen));
		   }
		   fromList = fromList.substring(0,startInd)+ m_temporaryTable + fromList.substring(startInd+matchLen);
		}
		if(whereClause != null)
		{
			whereClause = " WHERE " + whereClause;
		}
		else
		{
			whereClause = "";
		}
		
		// The result has the form INSERT INTO table (columns) SELECT list FROM sources, followed
		// by an optional WHERE join and an optional GROUP BY.
		String insertStmt = "INSERT INTO " + insertTable + " (" + insertColumns + ")" + " SELECT " + selectList + " FROM " + fromList + whereClause;
		
		if(groupBy != null)
		{
			insertStmt = insertStmt + " GROUP BY " + groupBy;
		}
		
		logger.finer(insertStmt);
		errorInformationProps.put( "aggregation select is : " , insertStmt);

		return insertStmt;
	}

	private String buildSelectForFullText() throws PssInternalException
	{// Build select + insert with the full text tag

		String insertColumns = null;
		// All columns are listed in definition order, so the full text must yield values in that
		// same order.
		for(int i=0; i< m_table.getColumnsNumber(); i++)
		{
			if(insertColumns == null)
			{
				insertColumns =  m_table.getColumn(i).getName();
			}
			else
			{
				insertColumns =  insertColumns + "," + m_table.getColumn(i).getName();
			}			
		}
		String fullText = m_table.getFullText();
		if(fullText == null)
		{
			throw new PssInternalException(logger.getMSGTranslation("2050055",null,new Object[]{m_table.getName()}));
		}
		return "INSERT INTO " + m_table.getName() + " (" + insertColumns + ") " + fullText;
	}

	@Override
	public void performSnapshot() throws SQLException, PssInternalException
	{		

		Statement stmt = null;
		try{
			// Truncation needs commits to be allowed, so with a temporary table it fails with
			// message 2050053 before any statement runs. Otherwise the truncate is committed
			// before the insert runs.
			if(m_table.getTruncate())
			{
				if(!commitAllowed)
				{
					throw new PssInternalException(logger.getMSGTranslation("2050053",null,new Object[]{m_table.getName()}));
				}
				stmt = m_con.createStatement();
				stmt.execute("truncate table " + m_table.getName());
				stmt.close();
				m_con.commit();
			}
			executeSnapshot();	
			// The data times on the job history come from the first instance only. finishJob is
			// reached only when executeSnapshot did not throw.
			if(m_lii.length>0)
			{
			   jh.setDataStartTime(m_lii[0].getStartTime());
			   jh.setDataEndTime(m_lii[0].getEndTime());
			}
			jh.finishJob();
		}
		catch(SQLException e){
			if(stmt != null)
			{
				stmt.close();
			}
			throw e;
		}		
	}

	/**
	 * Only on mssql, and only for a statistics table, is a row id expression built from characters
	 * 3 to 6 of the table's source. A source starting "XX_ABCD" gives " ABCD_ROWID ". In every
	 * other case the result is an empty string.
	 */
	protected String getSpecificDbmsRowidSelect()
	{
		if(DBType.getPWDBType().equalsIgnoreCase("mssql") && m_table instanceof StatisticsTable)
		{		
			String selectTablePrefix = m_table.getSource();
			selectTablePrefix = selectTablePrefix.substring(3,7);
			
			return " " + selectTablePrefix + "_ROWID " ;
		}
		
		return "";
	}
	
	/**
	 * Returns a placeholder, which executeSnapshot binds to now.
	 */
	protected String getSpecificDbmsSysdate()
	{
		return " ? ";
	}
	
	

	
}
