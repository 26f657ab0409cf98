/*
 * Manages the range partitions of one Oracle table. A factory picks a one-level or a two-level
 * subclass, and the shared methods here build ALTER TABLE text to split, add, merge, exchange and
 * purge partitions. Each change pairs bookkeeping rows written on one connection (writeCon) with
 * DDL run on a second connection (alterCon). writeCon is committed only after the DDL succeeds,
 * and it is rolled back when the DDL fails. Work on one partition is serialized by a monitor keyed
 * on table and partition end date, and each DDL runs while a table share lock is held through
 * PartitionLockManagerHolder.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.retriever.BindVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Subclasses supply the SQL that differs by partition layout: the split and add statements, the
 * exchange and purge DDL, the two-partition merge and the index rebuild.
 */
public abstract class PartitionOracle extends PartitionHandler
{
	/**
	 * Set once by the factory, and true when the pool's version compares at or above "100". When
	 * true, split and merge DDL carry UPDATE INDEXES. When false, splitPartition rebuilds the
	 * indexes itself.
	 */
	protected boolean m_isOracleVersionHigherThan9;
	
	/**
	 * Shared by all instances. It is read and advanced only through the synchronized
	 * getEnumeratorForTempTableName, which keeps temporary table names distinct among concurrent
	 * exchanges in this JVM.
	 */
	private static int enumeratorForTempTableName = 1;
	
	/**
	 * Returns null when partitioning is off or the setting could not be read, so callers must
	 * handle a null handler. Tables of type ENVIRONMENT get the one-level handler, and every other
	 * type gets the two-level one.
	 */
	protected static final PartitionHandler oracleHandlerFactory(Table table,ConnectionManager cm)
	{
		PartitionOracle instance = null;
		boolean isPartitioned = false; 
		try {
			// A failure here is only logged and leaves isPartitioned false, so no handler is
			// built.
			isPartitioned = cm.isPWUsePartitions(null);
		} catch (Exception e) {
			m_logger.log(Level.SEVERE, "2050350", null, null, e);
		}
		if(isPartitioned)
		{
			if (table.getTableType().equals("ENVIRONMENT"))
				instance = new PartitionOracleOneLevel(table, cm);
			else
				instance = new PartitionOracleTwoLevels(table, cm);
			
			try  {    			
				MultiLevelVersion mlv = new MultiLevelVersion(cm.getPoolVersion(getConnectionPoolName()));
				// compareTo != -1 accepts equal and higher versions, so a version of exactly "100"
				// counts as higher. A version that cannot be parsed falls back to false, which
				// makes splits rebuild indexes explicitly.
				instance.setOracleVersionHigherThan9(mlv.compareTo(new MultiLevelVersion("100")) != -1);
			} catch(InvalidVersionException e) {		
				instance.setOracleVersionHigherThan9(false);
			}	    			
		}	 		
		return instance;
	}
	/**
	 * This method aquire lock, writes partition list to database, splits the partition using alter command and rebuilds indexes when needed.
	 */
	protected boolean splitPartition(Connection alterCon, Connection writeCon, Partition newPartition, Partition originalPartition) throws PssInternalException
	{
		// Holds the table-level share lock around the ALTER. It is released right after the ALTER
		// and again in finally, so an exception between acquire and release still frees it.
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();

		PreparedStatement[] pstmtVec = null;
		PreparedStatement pstmt = null;
		Statement alterStmt = null;
		boolean result = true;
		// The split point is the new partition's end date. Rows below it go into the new partition
		// and the rest stay under the original name, so the new partition must cover the lower
		// part of the original range.
		String sqlText = "ALTER TABLE " + m_tableName + " SPLIT PARTITION " + originalPartition.getPartitionName() +
			" AT (" + OracleDateUtil.getOracleToDate(newPartition.getEndDate()) + ")" +
		" INTO ( PARTITION " + newPartition.getPartitionName() + ", PARTITION " + originalPartition.getPartitionName() + ")"; 
		if(isOracleVersionHigherThan9())
			sqlText+=" UPDATE INDEXES";
		//Aquire lock
		String lockVal = getLockVal(m_tableName, originalPartition.getPartitionName());
		// The monitor key is derived from the partition name. All work on the same partition in
		// this JVM (split, exchange and getSyncObject callers) therefore runs one at a time.
		synchronized(m_partitionLockManager.syncObject(lockVal, true))
		{
			try
			{
 				// The bookkeeping statements run first on writeCon but stay uncommitted until the
 				// ALTER succeeds. A failure here throws before any DDL is issued.
 				pstmtVec = getSplitStatement(newPartition, originalPartition, writeCon);
				for(int i = 0 ; i<pstmtVec.length ; i++)
				{
					pstmt = pstmtVec[i];
					pstmt.execute();
				}
			}
			catch(SQLException sqle)
			{
				throw new PssInternalException(m_logger.getMSGTranslation("2050309", null, new Object[]{m_tableName, originalPartition.getPartitionName()}),sqle);				
			}
			try
			{
				m_logger.fine("Splitting partition :"+sqlText);
				alterStmt = alterCon.createStatement();
				partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
				partitionLockManagerHolder.aquireShare();
				// A SQLException from here up to the commit lands in the catch below, which rolls
				// back the bookkeeping rows written above.
				alterStmt.execute(sqlText);
				partitionLockManagerHolder.releaseShare();
				//only if oracle version lower than 10 need to rebuild indexes
				if(!isOracleVersionHigherThan9())
				{
					// Rebuild all indexes for spLit partitions:
					m_logger.fine("Rebuilding indexes for partition: "+ originalPartition.getPartitionName());
					// Taken only when the version flag is false, because then the SPLIT carried no
					// UPDATE INDEXES clause.
					rebuildIndexes(alterCon, originalPartition.getPartitionName(), writeCon, originalPartition.getEndDate());
					m_logger.fine("Rebuilding indexes for partition: "+ newPartition.getPartitionName());
					rebuildIndexes(alterCon, newPartition.getPartitionName(), writeCon, newPartition.getEndDate());
				}
				for(int i = 0 ; i<pstmtVec.length ; i++)
				{
					pstmt = pstmtVec[i];
					pstmt.close();
					pstmt = null;
				}
				// Committing only here keeps the partition-range rows in step with the table: they
				// become visible only once the split, and any rebuild, has gone through.
				writeCon.commit();
				alterStmt.close();
				alterStmt = null;
			}
			catch(SQLException sqe)
			{
				try {
					// Rolling back writeCon discards the range rows written before the ALTER,
					// whichever branch follows.
					writeCon.rollback();
				} catch(SQLException exp) {
					m_logger.log(Level.CONFIG,"Unable to rollback",exp);
				}
				//for these errors report a failed split instead of throwing
				if(sqe.getErrorCode() == 14074 || sqe.getErrorCode() == 14080 || sqe.getErrorCode() == 2149 || sqe.getErrorCode() == 54)
				{
					m_logger.log(Level.FINE,null,"2050323", new Object[]{sqlText}, sqe);
					result = false;
				}
				else
				{
					throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, new Object[]{sqlText}), sqe);
				}					
			}
			finally
			{
				try {
					for(int i = 0 ; i<pstmtVec.length ; i++)
					{
						pstmt = pstmtVec[i];
						pstmt.close();
						pstmt = null;
					}										
					if(alterStmt != null)
					{
						alterStmt.close();
						alterStmt = null;
					}
				} catch(SQLException exp) {
					m_logger.log(Level.CONFIG,"2050099","Unable to close the statement",null,exp);
				}
				partitionLockManagerHolder.releaseShare();
			}			
		}
		return result;
	}
	
	/**
	 * Builds the monitor key from the table name plus the partition name from index 10 on. For
	 * example, table T and partition P05012020_01022020 give "TP01022020", which is the end-date
	 * part. A name shorter than 10 characters throws StringIndexOutOfBoundsException.
	 */
	protected String getLockVal(String tableName,String partitionName)
	{
		return tableName + "P" + partitionName.substring(10);
	}
	protected abstract PreparedStatement[] getSplitStatement(Partition newPartition, Partition originalPartition, Connection writeCon) throws PssInternalException;


	protected boolean addPartition(Connection alterCon, Connection writeCon, Partition partition) throws PssInternalException
	{
		// Records the range row on writeCon, then adds the partition with DDL on alterCon. Returns
		// false only when the DDL fails with error code 14074, returns true on success, and throws
		// for other failures.
		boolean result = true;
		
		PreparedStatement pstmt = null;
		Statement alterStmt = null;
		try 
		{
			pstmt = getAddPartitionStatement(writeCon, partition);
			pstmt.execute();
		}
		catch(SQLException sqle)
		{
			try { 
				writeCon.rollback();
			} catch(SQLException exp) {
				m_logger.log(Level.CONFIG,"Unable to rollback",exp);
			}
			// Error code 1 on the insert is handled as an existing row. The insert is rolled back,
			// a warning is logged, and the method still goes on to run the ALTER below.
			if(sqle.getErrorCode() != 1)
				throw new PssInternalException(m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName,new Integer(partition.getInstance())}),sqle);
			else
			{
				m_logger.log(Level.WARNING,"2050323",null, new Object[]{"INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID," + "PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)"},sqle);
				//the row already exists, so the cached partition list must be refreshed
				SinglePartitionList.refresh();
			}
		}
				
		String alterText = null;
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		try
		{
			alterText = getAddPartitionAlterText(partition);
			alterStmt = alterCon.createStatement();
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();
			alterStmt.execute(alterText);
			partitionLockManagerHolder.releaseShare();
			// The commit follows the ALTER, so the range row persists only once the partition
			// exists.
			writeCon.commit();
			alterStmt.close();
			alterStmt = null;
		}
		catch(SQLException sqe)
		{
			try {
				writeCon.rollback();
			} catch(SQLException exp) {
				m_logger.log(Level.CONFIG,"Unable to rollback",exp);
			}
			// Error code 14074 makes the method report false and reload the partition list instead
			// of throwing. Every other code is logged and rethrown wrapped.
			if(sqe.getErrorCode() == 14074)
			{
				result = false;
				m_logger.log(Level.FINE,"2050323",null, new Object[]{alterText}, sqe);
				//the cached partition list must be refreshed
				SinglePartitionList.refresh();
			}
			else
			{
				m_logger.log(Level.CONFIG,"2050323",null, new Object[]{alterText}, sqe);				
				throw new PssInternalException(m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName,new Integer(partition.getInstance())}),sqe);
			}
		}
		finally
		{
			try
			{
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(alterStmt != null)
				{
					alterStmt.close();
					alterStmt = null;
				}				
			}
			catch(SQLException exp)
			{
				m_logger.log(Level.CONFIG,"2050099","Unable to close the statement",null,exp);
			}
			partitionLockManagerHolder.releaseShare();			
		}			
		return result;
	}
	
	protected abstract String getAddPartitionAlterText(Partition partition);

	protected abstract PreparedStatement getAddPartitionStatement(Connection writeCon, Partition partition) throws PssInternalException;


	/**
	 * Fills in a name only when none is set, deriving it from the start and end dates. An existing
	 * name is kept unchanged.
	 */
	protected static void setPartitionName(Partition partition)
	{
		if(partition.getPartitionName() == null)
		{
			partition.setPartitionName(PartitionOracle.getPartitionName(partition.getStartDate(),partition.getEndDate()));
		}
	}
	
	/**
	 * Builds "P" + start as DDMMYYYY + "_" + end as DDMMYYYY, zero-padding day and month, and adds
	 * 1 to the month because Calendar months are zero-based. For example, 5 Jan 2020 to 1 Feb 2020
	 * gives "P05012020_01022020". Dates are read in the default time zone, and the fixed offsets
	 * used by getLockVal and getTimestampFromName depend on this layout.
	 */
	protected static String getPartitionName(Timestamp startDate, Timestamp endDate)
	{
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDate);
		String partStartDay = Integer.toString(startCal.get(Calendar.DATE));
		if(partStartDay.length()==1)
		{
			partStartDay = "0" + partStartDay;
		}
		String partEndDay = Integer.toString(endCal.get(Calendar.DATE));
		if(partEndDay.length()==1)
		{
			partEndDay = "0" + partEndDay;
		}
		String partStartMon =  Integer.toString(startCal.get(Calendar.MONTH)+1);
		if(partStartMon.length()==1)
		{
			partStartMon = "0" + partStartMon;
		}
		String partEndMon =  Integer.toString(endCal.get(Calendar.MONTH)+1);
		if(partEndMon.length()==1)
		{
			partEndMon = "0" + partEndMon;
		}
		String partStartYear = Integer.toString(startCal.get(Calendar.YEAR));
		String partEndYear = Integer.toString(endCal.get(Calendar.YEAR));
		
		return "P" + partStartDay + partStartMon + partStartYear + "_" + partEndDay + partEndMon + partEndYear;
	}

	@Override
	public Partition mergePartitions(Connection alterCon, Connection writeCon, Object[] partitionList) throws PssInternalException
	{
		// Merges any number of adjacent partitions by halving the array, merging each half
		// recursively and then merging the two results with mergeTwoPartitions. A one-element
		// array returns its partition unchanged, so n partitions take n-1 pairwise merges. An
		// empty array throws ArrayIndexOutOfBoundsException here.
		int length =  partitionList.length;
		if(length < 2)
		{
			return (Partition) partitionList[0];
		}
		else if(length > 2)
		{
			// Integer division puts the extra element into the first half. For example, length 5
			// gives firstListLength 3 and secondListLength 2, and that 3 then splits into 2 and 1.
			int secondListLength = length/2;
			int firstListLength = length - secondListLength;
			Partition[] firstList = new Partition[firstListLength];
			Partition[] secondList = new Partition[secondListLength];
			for(int i=0; i<firstListLength; i++)
			{
				firstList[i] = (Partition) partitionList[i]; 
			}
			for(int i=0; i<secondListLength; i++)
			{
				secondList[i] = (Partition) partitionList[i+firstListLength]; 
			}
			Partition firstPartition = mergePartitions(alterCon, writeCon, firstList);
			Partition secondPartition = mergePartitions(alterCon, writeCon, secondList);
			return mergePartitions(alterCon, writeCon, new Partition[]{firstPartition, secondPartition});
		}
		else
		{
			Partition firstPartition = (Partition) partitionList[0];
			Partition nextPartition = (Partition) partitionList[1];
			return mergeTwoPartitions(alterCon, writeCon, firstPartition, nextPartition);
		}
	}
	
	protected abstract Partition mergeTwoPartitions(Connection alterCon, Connection writeCon, Partition firstPartition, Partition secondPartition) throws PssInternalException;

	protected abstract PreparedStatement[] getMergePartitionStatements(Connection alterCon, Partition firstPartition, Partition secondPartition, String newPartitionName) throws PssInternalException;
	
	protected String getMergePartitionsAlterText(Partition firstPartition, Partition secondPartition,
									String newPartitionName)
	{
		// For example, merging A and B into C gives "ALTER TABLE <table> MERGE PARTITIONS A, B
		// INTO PARTITION C", with UPDATE INDEXES appended when the version flag is true.
		String returnedSql = "ALTER TABLE " + m_tableName +
		" MERGE PARTITIONS " + firstPartition.getPartitionName() +
		", " + secondPartition.getPartitionName() + 
		" INTO PARTITION " + newPartitionName;
		if(isOracleVersionHigherThan9())
			returnedSql+=" UPDATE INDEXES";
		return returnedSql;
	}
	
	protected abstract String getPurgePartitionAlterText(Connection writeCon,Partition currentPartition)throws PssInternalException;
	
	@Override
	public int exchangePartition(int inst, Connection writeCon,Timestamp startDate,int newSummaryLevel, String sqlText,String columns, ArrayList<BindVariable> sqlBindVars) throws PssInternalException
	{
		// Replaces the contents of the partition that starts exactly at startDate. The range row
		// is updated, the selected rows are copied into a new temporary table, and that table is
		// swapped in with the subclass's exchange DDL. Returns the number of rows copied. Throws
		// when no partition is found, or when the one found starts at a different time.
		Partition currentPartition;
		int rowsNum = 0;
		currentPartition = getPartitionByDate(writeCon,startDate,inst);
		// The summary level is changed on the in-memory partition before the database update, so
		// it stays changed even if that update fails.
		if(currentPartition != null && currentPartition.getStartDate().equals(startDate))
		{
			//Update summary level of partition range:
			currentPartition.setSummaryLevel(newSummaryLevel);

			Connection alterCon = null;
			PreparedStatement pstmt = null;
			PreparedStatement pstmtForTempTable = null;
			
			//get logical name for locking
			final String lockVal = getLockVal(m_tableName, currentPartition.getPartitionName());			
			
			//aquire lock
			synchronized(m_partitionLockManager.syncObject(lockVal, true))
			{
				try 
				{
					((ConnectionTimestamp)writeCon).setActivatePres(true);
					// When the bound instance is 0, the "? = 0" term matches the rows of every
					// instance with this table and end timestamp. Otherwise only that instance's
					// row matches. The end timestamp is the key because name and start are the
					// values being rewritten.
					pstmt = writeCon.prepareStatement("UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)");					
			
					int bindIndex = 0;
					// Update PWPR_PARTITION_NAME column:
					bindIndex++;
					pstmt.setString(bindIndex,currentPartition.getPartitionName());
					// Update PWPR_START_TIMESTAMP column:
					bindIndex++;
					DBUtilities.setPwNotNullableTimestamp(pstmt, bindIndex, currentPartition.getStartDate());
					// Update PWPR_SUMMARY_LEVEL column:
					bindIndex++;
					pstmt.setInt(bindIndex,currentPartition.getSummaryLevel());
					// Update where table name column:
					bindIndex++;
					pstmt.setString(bindIndex, m_tableName);
					// Update where end timestamp:
					bindIndex++;
					DBUtilities.setPwNotNullableTimestamp(pstmt, bindIndex, currentPartition.getEndDate());
					// Update where instance:
					bindIndex++;
					pstmt.setInt(bindIndex,currentPartition.getInstance());
					// Update where instance:
					bindIndex++;
					pstmt.setInt(bindIndex, currentPartition.getInstance());
					
					// The update stays uncommitted on writeCon. It is committed only after the
					// exchange ALTER succeeds, or rolled back when a later step fails.
					pstmt.execute();
					((ConnectionTimestamp)writeCon).setActivatePres(false);
				}
				catch(SQLException sqle)
				{
					((ConnectionTimestamp)writeCon).setActivatePres(false);
					m_logger.log(Level.CONFIG,"2050323",null,new Object[]{"UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)"},sqle);
					throw new PssInternalException(m_logger.getMSGTranslation("2050328", null, new Object[]{currentPartition.getPartitionName(),m_tableName}),sqle);			
				}

				// alterCon is returned to the pool by releaseExchangeResources on the early
				// failures, or in the last finally block.
				alterCon = m_cm.getConnection(connectionPoolName);
				((ConnectionTimestamp)alterCon).setActivatePres(true);
				
				Statement alterStmt = null;
				// Create temporary table with structure from the statistics table, described in ddml files:			
				Statement createTempTableStmt = null;
				String createTempTableText = null;
				// With the shared counter, names run from EX_2 to EX_9999, then EX_1, and repeat.
				// The drop below removes a leftover table with the same name.
				String tempTableName = "EX_" +PartitionOracle.getEnumeratorForTempTableName();			
				DdmlFilesReader dfr = DdmlFilesReader.getInstance(connectionPoolName, true);
				StatisticsTable table = (StatisticsTable)dfr.getTable(m_tableName);
				boolean usePartition = false;
				try {
					usePartition = m_cm.isPWUsePartitions(null);
				} catch (Exception e) {
					m_logger.log(Level.SEVERE, "2050350", null, null, e);
				}
				
				// The temporary table's DDL comes from the ddml definition of this statistics
				// table, rendered for Oracle and the pool version under tempTableName, then passed
				// through getSubstituted.
				createTempTableText = table.getDBMSSpecificDDL("oracle",
									((ConnectionTimestamp)writeCon).getPoolVersion(),
									usePartition,
									" ", " ",
									true,
									tempTableName,
									true,
									null);
				createTempTableText = DdmlFilesReader.getSubstituted(createTempTableText);
				
				// drop the temporary table just in case it already exists on the database
				try
				{
					createTempTableStmt = alterCon.createStatement();
					// Any failure is only logged at FINE, so a missing table does not stop the
					// exchange. The same statement object is reused below to run the create
					// statements.
					createTempTableStmt.execute("DROP TABLE "
												+ tempTableName);
				}
				catch(SQLException e)
				{
					m_logger.fine("Unable to drop table "+ tempTableName + " before exchange", e);
				}
								
				StringTokenizer stringTokenizer = new StringTokenizer(createTempTableText);
				String tempSqlText = null;
				try 
				{
					while(stringTokenizer.hasMoreTokens())
					{
						// nextToken with a delimiter argument treats every character of the
						// end-of-statement indicator as a separator and keeps that set for later
						// calls. Pieces equal to a single space are skipped.
						tempSqlText = stringTokenizer.nextToken(Table.getDBMSSpecificEndOfStatementIndicator("oracle", 
								((ConnectionTimestamp)writeCon).getPoolVersion()));
						if(createTempTableStmt!=null && !tempSqlText.equals(" "))
						{
							createTempTableStmt.execute(tempSqlText);	
						}
					}
					if(createTempTableStmt!=null)
					{
						createTempTableStmt.close();
					}
				}
				catch(SQLException sqle)
				{
					// Drops the temporary table, closes the statements and frees alterCon before
					// throwing.
					releaseExchangeResources(alterCon, tempTableName, createTempTableStmt, pstmtForTempTable, pstmt);
					throw new PssInternalException(m_logger.getMSGTranslation("2050323", null,new Object[]{tempSqlText}),sqle);					
				}		
				
				//Insert the selected rows into the temporary table.
				String insertString = null;
				try
				{	
					// sqlText must be a query whose output columns match columns. Its bind
					// variables are applied in list order, each under its own id.
					insertString = "INSERT INTO " + tempTableName + " (" + columns + ") " + sqlText;
					m_logger.fine("Inserting text for exchange partition :"+insertString);
					pstmtForTempTable =  alterCon.prepareStatement(insertString);
					Iterator<BindVariable> bindVarsIterator = sqlBindVars.iterator();
					BindVariable bindVar;
					while(bindVarsIterator.hasNext()) //add all variables 
					{
						bindVar = bindVarsIterator.next();
						DBUtilities.addVarToStatement(pstmtForTempTable, bindVar.getVarID(), bindVar.getVarValue(), bindVar.getVarType());
					}
					
					// The count of rows copied into the temporary table becomes the method's
					// return value.
					rowsNum = pstmtForTempTable.executeUpdate();
					pstmtForTempTable.close();
				}
				catch(SQLException sqe)
				{
					try
					{
						// Undoes the uncommitted range update made at the start.
						writeCon.rollback();
					}
					catch(SQLException exp)
					{
						m_logger.log(Level.CONFIG,"Unable to rollback",exp);
					}
					releaseExchangeResources(alterCon, tempTableName, createTempTableStmt, pstmtForTempTable, pstmt);
					throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, new Object[]{insertString}), sqe);
				}
				
				String alterText = null;
				PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
				try
				{
					alterText = getExchangePartitionAlterText(currentPartition,tempTableName);
					alterStmt = alterCon.createStatement();
					partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
					partitionLockManagerHolder.aquireShare();
					// The swap runs under the table share lock. Because writeCon is committed only
					// after it, the range row and the partition contents change together.
					alterStmt.execute(alterText);
					partitionLockManagerHolder.releaseShare();
					pstmt.close();
					writeCon.commit();			
				}
				catch(SQLException sqe)
				{
					try
					{
						writeCon.rollback();
					}
					catch(SQLException exp)
					{
						m_logger.log(Level.CONFIG,"Unable to rollback",exp);						
					}
					throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, new Object[]{alterText}),sqe);
				}
				finally {					
					// Runs on success and on failure: it releases the share lock, drops the
					// temporary table, closes every statement and returns alterCon to the pool.
					partitionLockManagerHolder.releaseShare();
					try {
						if(alterStmt != null) {
							alterStmt.execute("DROP TABLE " + tempTableName);
						}
					} catch (SQLException sqe) {
						m_logger.log(Level.SEVERE,"2050319",null,new Object[] { tempTableName },sqe);					
					}
					ConnectionManager.closeStatement(createTempTableStmt);
					ConnectionManager.closeStatement(alterStmt);
					ConnectionManager.closeStatement(pstmtForTempTable);
					ConnectionManager.closeStatement(pstmt);
					m_cm.freeConnection(alterCon);
				}					
			}
		}
		else
		{
			throw new PssInternalException(m_logger.getMSGTranslation("2050318", null, new Object[]{startDate,m_tableName,Integer.toString(inst)}));	
		}
		return rowsNum;
	}	
	
	@Override
	public int insertDataToOtherPartition(int inst, Connection writeCon,
			Timestamp startDate, String sqlText, String columns, ArrayList<BindVariable> sqlBindVars)
		throws PssInternalException {
		// Appends rows from sqlText straight into the table instead of exchanging a partition. The
		// insert runs on writeCon under the table share lock, is committed, and the inserted row
		// count is returned. Any SQLException is rolled back and rethrown wrapped. The finally
		// block releases the lock, resets setActivatePres and closes the statement.
		PreparedStatement pstmt = null;
		String insertString = "";
		String bindVarMsg = ""; //to log the bind variable
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		
		try {
			((ConnectionTimestamp)writeCon).setActivatePres(true);
			insertString = "INSERT INTO " + m_tableName + " (" + columns + ") " + sqlText;
			m_logger.fine("Inserting text for summary process:" + insertString);
			pstmt = writeCon.prepareStatement(insertString);

			// add bind variables to the statement
			Iterator<BindVariable> bindVarsIterator = sqlBindVars.iterator();
			BindVariable bindVar;

			while (bindVarsIterator.hasNext()) {
				bindVar = bindVarsIterator.next();
				DBUtilities.addVarToStatement(pstmt, bindVar.getVarID(), bindVar.getVarValue(), bindVar.getVarType());
				// Collects each bind id and value into one string for the FINE log.
				bindVarMsg += " bindVariable: " + bindVar.getVarID() + " value " + bindVar.getVarValue();
			}
			m_logger.fine(bindVarMsg);
			
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();
			int rowsNum = pstmt.executeUpdate();
			partitionLockManagerHolder.releaseShare();
			writeCon.commit();
			pstmt.close();
			return rowsNum;
		} catch (SQLException sqe) {
			try {
				writeCon.rollback();
			}
			catch(SQLException exp)
			{
				m_logger.log(Level.CONFIG,"Unable to rollback",exp);
			}
			m_logger.log(Level.CONFIG,"2050323",null,new Object[] {insertString},sqe);
			throw new PssInternalException(m_logger.getMSGTranslation("2050337", null, new Object[] {m_tableName}),sqe);
		}
		finally
		{
			partitionLockManagerHolder.releaseShare();
			((ConnectionTimestamp)writeCon).setActivatePres(false);
			ConnectionManager.closeStatement(pstmt);		
		}
	}
	
	protected abstract String getExchangePartitionAlterText(Partition currentPartition, String tempTableName);
	
	protected void setAutoCommitOff(Connection writeCon) throws PssInternalException
	{
		try
		{
			// With auto-commit off, the explicit commit and rollback calls in this class decide
			// when bookkeeping rows on writeCon become visible.
			writeCon.setAutoCommit(false);
		}
		catch(SQLException exp)
		{
			throw new PssInternalException(m_logger.getMSGTranslation("2050330", null, new Object[]{}),exp);
		}
	}
	
	protected abstract void rebuildIndexes(Connection alterCon, String partitionName, Connection writeCon, Timestamp endDate);
	
	/**
	 * Reads a date back from a name built by getPartitionName. "start" takes characters 1 to 8,
	 * and any other type takes characters 10 to 17, each read as DDMMYYYY. For example,
	 * "P05012020_01022020" with "start" gives 5 Jan 2020. Calendar.getInstance keeps the current
	 * time of day, so the result is passed through getStartOfDay.
	 */
	public static Timestamp getTimestampFromName(String partitionName, String type)
	{
		String time = null;
		if(type.equals("start"))
			time = partitionName.substring(1,9);
		else
			time = partitionName.substring(10,18);
		int year = Integer.parseInt(time.substring(4,8));
		int month = Integer.parseInt(time.substring(2,4));
		int day = Integer.parseInt(time.substring(0,2));
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// Calendar months are zero-based, so month 01 becomes 0.
		cal.set(Calendar.MONTH,month-1);
		cal.set(Calendar.DATE, day);
		Timestamp t = new Timestamp(cal.getTimeInMillis());
		t = PartitionHandler.getStartOfDay(t);
		return t;
	}

	protected boolean isOracleVersionHigherThan9() {
		return m_isOracleVersionHigherThan9;
	}
	
	protected void setOracleVersionHigherThan9(boolean isOracleVersionHigherThan9) {
		m_isOracleVersionHigherThan9 = isOracleVersionHigherThan9;
	}
	
	/**
	 * Used when an exchange fails midway. It drops the temporary table and only logs a failed
	 * drop, then closes each given statement and returns alterCon to the pool.
	 */
	private void releaseExchangeResources(Connection alterCon, String tempTableName, Statement... stmts)
	{
		Statement dropStmt = null;
		try {
			dropStmt = alterCon.createStatement();
			dropStmt.execute("DROP TABLE " + tempTableName);
		} catch (SQLException sqe) {
			m_logger.fine("Unable to drop table " + tempTableName, sqe);
		} finally {
			ConnectionManager.closeStatement(dropStmt);
		}
		for (Statement s : stmts)
			ConnectionManager.closeStatement(s);
		m_cm.freeConnection(alterCon);
	}
	
	private static synchronized int getEnumeratorForTempTableName()
	{
		// Starting from 1, the first call returns 2, and values count up to 9999 before wrapping
		// to 1. Being static synchronized, concurrent callers never get the same value within one
		// cycle.
		if(enumeratorForTempTableName==9999)
		{
			enumeratorForTempTableName = 1;
		}
		else
		{
			enumeratorForTempTableName++;
		}
		return enumeratorForTempTableName;
	}
	
	/**
	 * return the lock object for the given partition of this table
	 */
	@Override
	protected Object getSyncObject(String partitionName)
	{
		// Uses the same key as splitPartition and exchangePartition, so code that synchronizes on
		// the returned object is serialized with them for that partition.
		String lockVal = getLockVal(m_tableName, partitionName);
		return m_partitionLockManager.syncObject(lockVal, true);		
	}
	
	@Override
	protected String getPartitionName(Partition newPartition, String tableName)
	{
		// The table name is ignored: the name depends only on the partition's dates.
		return getPartitionName(newPartition.getStartDate(),newPartition.getEndDate());
	}		

	@Override
	protected void purgeSyncPartition(com.sydalia.shared.partition.Partition currentPartition, java.sql.Connection writeCon,java.sql.Timestamp startDate, int inst, boolean deleteInstance) throws com.sydalia.shared.exception.PssInternalException 
	{
		// Deletes the partition's range row first, then runs the subclass purge DDL on a pooled
		// alterCon under the table share lock. Unless deleteInstance is set, it then updates the
		// table range for the summary level and instance. writeCon is committed only after these
		// steps succeed, and it is rolled back on any SQLException.
		Connection alterCon = null;
		// The row is deleted using currentPartition's own instance, while updateTableRange below
		// uses the inst argument.
		deletePartitionFromPRTable(currentPartition, currentPartition.getInstance(), writeCon);		
		alterCon = m_cm.getConnection(connectionPoolName);
					
		Statement alterStmt = null;
		String alterText = null;
	
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		try
		{
			alterText = getPurgePartitionAlterText(writeCon,currentPartition);
			alterStmt = alterCon.createStatement();
			
			//hold a share lock on the table while the partition is purged
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();
			alterStmt.execute(alterText);
			//only after purged then remove the lock
			partitionLockManagerHolder.releaseShare();
			
			if(!deleteInstance) {
				updateTableRange(m_tableName, currentPartition.getSummaryLevel(), inst, writeCon);
			}
			
			writeCon.commit();
			alterStmt.close();
			alterStmt = null;
		}
		catch(SQLException sqe)
		{
			try {
				writeCon.rollback();
			} catch(SQLException exp) {
				m_logger.log(Level.CONFIG,"Unable to rollback",exp);
			}
			m_logger.log(Level.CONFIG,"2050323",null, new Object[]{alterText}, sqe);
			throw new PssInternalException(m_logger.getMSGTranslation("2050327", null, new Object[]{currentPartition.getPartitionName(),m_tableName}),sqe);
		}
		finally {
			try {
				if(alterStmt != null)
				{
					alterStmt.close();
					alterStmt = null;
				}
			}
			catch(SQLException exp) {
				m_logger.log(Level.CONFIG,"2050099","Unable to close the statement",null,exp);
			}
			//make sure lock is released  - at this point of code(either for successfull purge or not)
			partitionLockManagerHolder.releaseShare();			
			if (alterCon != null)
				m_cm.freeConnection(alterCon);
		}	
	}	
		
	/**
	 * Import statistics from last partition of the table 
	 */
	@Override
	protected void importStatisticsForPartition(Partition requestedPartition, Connection readConnection) throws PssInternalException
	{
		// Copies optimizer statistics from an existing partition to the new one through a user
		// statistics table. It finds a source partition, makes sure the STATS_ table exists and is
		// empty, exports the source statistics into it, renames the partition in the stored rows,
		// then imports them for the new partition. Any SQLException is logged and absorbed after a
		// commit attempt, so a failure never reaches the caller.
		m_logger.fine("Going to import statistics for new partition. table name: " + requestedPartition.getTableName() 
					  + " partition name: " + requestedPartition.getPartitionName());
		// All writes go through this connection from the "pw" pool, while readConnection serves
		// only the partition lookup. It is freed inside the try on success, or in finally.
		Connection writeCon = m_cm.getConnection("pw");
		Statement stmt = null;
		Statement createUserStatsTableStmt =  null;
		Statement exportStatsStmt = null;
		Statement importStatsStmt = null;
		
		String newPartitionName = requestedPartition.getPartitionName();
		String lastPartitionName = null;
		String tableName = requestedPartition.getTableName();
		String userName = m_cm.getPoolUserName("pw");
		/*
		 * Define statistics table name according to table name. 
		 * Statistics table name is the table name with its first 8 characters replaced by "STATS_"
		 */
		String statsTableName = "STATS_" + tableName.substring(8);	
		try
		{
			// The inner query orders partitions newest first by the date in the last 8 characters
			// of their names. ROWNUM < 3 keeps the two newest, and ORDER BY 2 puts them oldest
			// first. For example, with partitions ending 01012020, 01022020 and 01032020, the
			// first row read is the one ending 01022020. With a single partition, that one is
			// used.
			String sql = "SELECT PARTITION_NAME, PART_UPPER_LIMIT FROM (SELECT TO_DATE(SUBSTR(PARTITION_NAME,-8),'DDMMYYYY') PART_UPPER_LIMIT , PARTITION_NAME FROM USER_TAB_PARTITIONS WHERE TABLE_NAME = '"
					+ tableName + "' AND PARTITION_NAME != 'PW_DUMMY'" + " ORDER BY PART_UPPER_LIMIT DESC) WHERE ROWNUM < 3 ORDER BY 2";
			stmt = readConnection.createStatement();
			ResultSet result = stmt.executeQuery(sql);
			if (result.next())
			{
				lastPartitionName = result.getString("PARTITION_NAME");
			}
			
			// Only PW_DUMMY or no partitions at all: there is no source to copy statistics from.
			if(lastPartitionName==null || lastPartitionName.length()<1)
			{
				m_logger.fine("lastPartitionName is null or empty - skipping statistics import.");
				return;
			}
			
			//If table not exists then create it
			ResultSet rownum =null;
			try
			{
				// Running a new query on stmt closes the partition ResultSet read above. The count
				// query also serves as the existence check.
				rownum = stmt.executeQuery("SELECT COUNT(*) FROM " + statsTableName);
			}
			catch(SQLException sqle)
			{
				m_logger.fine("Exception occurred when trying to check if " + statsTableName + " exists.", sqle);
				// Only a table-not-found error for this pool type leads to creating the table. Any
				// other error is rethrown and ends the import in the outer catch.
				if(ErrorCodesHolder.getInstance().isTableNotExistsSqlCode(m_cm.getPoolType("pw"), "pw", sqle.getErrorCode()))
				{
					m_logger.fine("table " + statsTableName + " does not exist; going to create it.");
					createUserStatsTableStmt = writeCon.createStatement();
					try
					{
						createUserStatsTableStmt.execute("{CALL dbms_stats.create_stat_table(ownname => '" + userName +"', stattab => '" + statsTableName + "')}");	
					}
					catch(SQLException sExp)
					{
						m_logger.config("2050362", "Failed to create the " + statsTableName + " table.", null, sExp);
					}					
				}
				else
				{
					throw sqle;
				}
			}
			//if table contain rows then truncate it
			int rows = 0;
			// rownum is null when the table had to be created, which leaves rows at 0 so no
			// truncate runs.
			if (rownum!=null && rownum.next())
			{
				rows = rownum.getInt(1);
			}
			if(rows>0)
			{
				m_logger.fine("table " + statsTableName + " exist; going to truncate it.");
				createUserStatsTableStmt = writeCon.createStatement();
				createUserStatsTableStmt.execute("TRUNCATE TABLE "+ statsTableName);
			}

			m_logger.fine("Going to export statistics of table: " +  tableName + " partition name: " + lastPartitionName);
			exportStatsStmt =  writeCon.createStatement();
			exportStatsStmt.execute("{CALL dbms_stats.export_table_stats(ownname => '" + userName +"', tabname => '" + tableName + "', partname => '" + lastPartitionName + "'"
														+ ", stattab => '" + statsTableName + "'"												
														+ ")}");
			
			m_logger.fine("Going to update " + statsTableName + " with the new partition name: " + newPartitionName);
			// The exported rows name the source partition in c2 and inside c3. Rewriting them to
			// the new name lets the import below apply these rows to the new partition.
			exportStatsStmt.execute("UPDATE " + statsTableName + " SET c2='" + newPartitionName + "', c3=replace(c3,'" + lastPartitionName + "','" + newPartitionName + "')");
			
			m_logger.fine("Going to import statistics of table: " +  tableName + " partition name: " + newPartitionName);
			importStatsStmt = writeCon.createStatement();
			importStatsStmt.execute("{CALL dbms_stats.import_table_stats(ownname => '" + userName +"', tabname => '" + tableName + "', partname => '" + newPartitionName + "'"
									+ ", stattab => '" + statsTableName + "'"												
									+ ")}");						
			writeCon.commit();
			m_cm.freeConnection(writeCon);
			writeCon = null;
		}
		catch (SQLException e)
		{
			// failure here must not prevent the new partition creation
			m_logger.config("2050361", "Fail to import statistics to new partition. table name: " + tableName + ", partition name: " + newPartitionName, new Object[]{tableName, newPartitionName}, e);
			try {
				// Commits whatever work completed before the failure. writeCon is still non-null
				// on this path, so finally returns it to the pool.
				writeCon.commit();
			} catch (SQLException e1) {
				m_logger.fine("Exception occurred when tried to commit.", e1);
			}
		}
		finally
		{
			ConnectionManager.closeStatement(createUserStatsTableStmt);
			ConnectionManager.closeStatement(exportStatsStmt);
			ConnectionManager.closeStatement(importStatsStmt);
			ConnectionManager.closeStatement(stmt);
			if (writeCon != null)
				m_cm.freeConnection(writeCon);			
		}
	}	
	
}
