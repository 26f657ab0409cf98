/*
 * Manages SQL Server partitions that are stored as separate tables, each named by its date range
 * and summary level, and exposed through a view that is rebuilt as a UNION ALL over the partitions
 * recorded in PS_PWPR_PARTITION_RANGE. The factory picks a one-level or two-level subclass, and
 * those subclasses supply sub-partition hooks, the whole-table purge test and instance lookup.
 * Creating, merging, exchanging and purging all follow the same order: compute the ALTER VIEW
 * text, create or drop tables, update the range rows, re-alter the view, then commit on a write
 * connection whose autocommit is off. Two kinds of locking are used together:
 * PartitionLockManagerHolder takes share locks on the partition function and exclusive locks on
 * the view, and the table-level monitor from m_partitionLockManager.syncObject serialises merge,
 * exchange and insert on one table.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public abstract class PartitionSqlServer extends PartitionHandler
{   
    
    /**
     * The constructor's table cast to StatisticsTable. It supplies the partition DDL through
     * getDBMSSpecificDDLTableOnly and the partition function name used for share locks.
     */
    protected StatisticsTable m_table =null;
    
    /**
     * Lists the partition tables recorded for a table whose start is after a fixed lower bound, in
     * end-timestamp order, so the rebuilt view unions them chronologically. The third parameter
     * excludes one partition name: the remove action binds the partition being dropped, and other
     * actions bind a blank name.
     */
    public static final String GET_PARTITIONS = 
        "SELECT DISTINCT PWPR_PARTITION_NAME, PWPR_END_TIMESTAMP, "+
        "PWPR_START_TIMESTAMP FROM PS_PWPR_PARTITION_RANGE  WHERE "+
        "PWPR_TABLE_NAME = CAST(? AS VARCHAR) AND PWPR_START_TIMESTAMP > ? "+
        "AND PWPR_PARTITION_NAME != ?  "+
        "ORDER BY PWPR_END_TIMESTAMP, PWPR_PARTITION_NAME DESC";

    /**
     * ~timeStampList~ is plain text rather than a bind parameter. The quoted, comma-separated list
     * of end timestamps, in the form mergePartitions builds, has to be substituted into the text
     * before the statement is prepared.
     */
    protected static final String GET_ALL_INSTANCE_QUERY =
        "SELECT DISTINCT PWPR_PWII_ID FROM PS_PWPR_PARTITION_RANGE "+
        "WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP in ( ~timeStampList~ ) ";

    // SQL Server error code for "object already exists"
    protected static final int TABLE_ALREADY_EXISTS = 2714;

    // Actions for getAlterViewStatement
    protected static final int REMOVE_TABLE_FROM_VIEW = 0;
    protected static final int ADD_TABLE_TO_VIEW = 1;
    /**
     * With REBUILD_VIEW, getAlterViewStatement gets no current partition (curTable is null) and
     * lists every recorded partition.
     */
    protected static final int REBUILD_VIEW = 2;
    
    /**
     * The table must be a StatisticsTable, or the casts throw ClassCastException. The inherited
     * connection manager, table name and technology are set here for use by every operation.
     */
    protected PartitionSqlServer(Table table, final ConnectionManager cm)
    {
        m_cm = cm;
        m_table =(StatisticsTable)table;
        m_tableName = table.getName();
        m_technology = ((StatisticsTable)table).getTechnology();
    }
    
    /**
     * Picks the two-level subclass only when PartitionUtilitySQL2005 reports composite-partition
     * support for the pool's version and type, and the table type is not "ENVIRONMENT". In every
     * other case it picks the one-level subclass.
     */
    protected final static PartitionHandler sqlServerHandlerFactory(
            Table table, ConnectionManager cm)
    {
        PartitionSqlServer instance =null;
        if(PartitionUtilitySQL2005.isCompositePartition(
        		cm.getPoolVersion(getConnectionPoolName()),
        		cm.getPoolType(getConnectionPoolName()))
        	&& !table.getTableType().equals("ENVIRONMENT"))
            instance = 
                new PartitionSqlServerTwoLevel(table,cm);
        else
            instance = 
                new PartitionSqlServerOneLevel(table,cm);
        
        return instance;
    }
    
    /**
     * The tableName argument is ignored. The name is always built from m_tableName plus the
     * partition's summary level, start date and end date.
     */
    @Override
    protected String getPartitionName(Partition newPartition, String tableName)
    {
        return getPartitionName(newPartition.getSummaryLevel(),
                newPartition.getStartDate(),newPartition.getEndDate(),m_tableName);
    }

    //Create partition and alter partition view
    protected void createTablePartition(Partition partition,
            Connection readConnection) throws PssInternalException
    {
        Connection writeCon =null;
        // Collects the lock names added by createSubPartition and alterPartitionedView, so the
        // finally block can release every share and exclusive lock taken along the way.
        PartitionLockManagerHolder pLock = new PartitionLockManagerHolder();
        try{
            writeCon = m_cm.getConnection(connectionPoolName);
            // Autocommit is off so that the sub-partition, the view change and the range row
            // commit together. Note that createTable issues its own commit on this same connection
            // after creating the table.
            writeCon.setAutoCommit(false);
            
            // The view text is computed before any table is created. An empty result means an
            // already recorded partition's range covers this one, so nothing is created, altered
            // or recorded, and the method returns without committing.
            String sqlText = getAlterViewStatement(writeCon, m_tableName, 
                partition, ADD_TABLE_TO_VIEW);
            
            if(!sqlText.equals("")){//there is a need to alter view
                createTable(partition,writeCon);
                
                //Create sub-partition if we work with two levels of 
                //partitions(Called in inherited objects)
                
                createSubPartition(partition,readConnection,writeCon,false,pLock);
                
                //Redefine view statement.
                alterPartitionedView(writeCon, m_tableName,pLock,sqlText);
                // The range row is written after the view change, so a failure in either step
                // rolls back both before the commit.
                insertPartitionToPRTable(partition,writeCon);
                writeCon.commit();
            }
        }
        catch(java.sql.SQLException sqle)
        {
            try {
                // Only the work not yet committed is undone. The table created and committed by
                // createTable stays in place.
                if(writeCon!=null) writeCon.rollback();
            } 
            catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                new Object[]{ m_sqlExceptionText}, sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                    "2050302", null,  new Object[]{ partition.getPartitionName()}),sqle);       
            }
        finally
        {
            // Runs on success and failure alike, so locks and the pooled connection are never held
            // past this call.
            pLock.releaseShareAndExclusive();
            m_logger.fine("released exclusive lock");
            m_cm.freeConnection(writeCon);
        }
    }

    
    /**
     * Creates one partition table from the DBMS-specific DDL for the partition's range and name.
     * It holds a share lock on the partition function only while the DDL runs.
     */
    private void createTable(Partition partition, Connection writeCon) 
    throws PssInternalException, SQLException
    {
        
        // The connection must be the pool's ConnectionTimestamp wrapper, because the pool version
        // it carries selects the DDL variant.
        String poolVersion= 
        	((ConnectionTimestamp)writeCon).getPoolVersion();
        
        boolean usePartition = false;
        ConnectionManager cm= null;
        try
        {
            // If the connection manager cannot be obtained, the error is logged and creation
            // continues with usePartition left false.
            cm = ConnectionManager.getInstance();
            usePartition = cm.isPWUsePartitions(null);  
        } catch (ConnectionPoolException e)
        {
        	m_logger.log(Level.SEVERE, "2050350", 
        			null, null, e);
        }
    	
        PreparedStatement pstmtWrite = null;
        String creation = m_table.getDBMSSpecificDDLTableOnly("mssql",
        		poolVersion,usePartition,
                "", "", false,
                partition.getStartDate(), 
                partition.getEndDate(), "", 
                partition.getPartitionName(),false, true, null);
        m_sqlExceptionText = creation;
        PartitionLockManagerHolder pLock = new PartitionLockManagerHolder(); 
        // Both the lock key and its name are the partition function name. The share lock lets
        // several tables be created at once while excluding holders of an exclusive lock on that
        // function.
        pLock.addOnePartitionNameForShare( m_table.getPartitionFunctionName(), 
        		m_table.getPartitionFunctionName());
        try
        {
        	pstmtWrite = writeCon.prepareStatement(creation);
            m_logger.fine("Creating partition :" + creation);
            pLock.aquireShare();
            pstmtWrite.execute();
            // Commits everything pending on writeCon, not only the CREATE TABLE.
            writeCon.commit();
            m_logger.finer("Partition " + partition.getPartitionName() 
                    + " created");
        }
        catch(SQLException e)
        {
            // Error 2714 is swallowed, so a partition table left over from an earlier attempt is
            // reused and the caller goes on to alter the view. Any other SQL error propagates.
            if (e.getErrorCode() !=TABLE_ALREADY_EXISTS )
                throw e;
            
            m_logger.fine(
                    "Creation failed on duplicate:" + creation, e);
        }
        finally
        {
            // Only the share lock taken here is released. The caller's holder is separate.
            pLock.releaseShare();
            if (pstmtWrite != null)
                pstmtWrite.close();
        }   
    }
    
    
    /**
     * Convenience form that owns its lock holder and always releases it, for callers that hold no
     * locks of their own.
     */
    public static void alterPartitionedView(Connection writeCon, 
            String tableName)
        throws PssInternalException
    {
        PartitionLockManagerHolder pLock = new PartitionLockManagerHolder(); 
        try
        {
            alterPartitionedView(writeCon, tableName, pLock);
        }
        finally
        {
            pLock.releaseShareAndExclusive();
        }
    }
    
    
    /**
     * Rebuilds the view from every recorded partition. The locks end up in the caller's holder,
     * and the caller must release them.
     */
    public static void alterPartitionedView(Connection writeCon, 
            String tableName,
            PartitionLockManagerHolder pLock)
        throws PssInternalException
    {
        String sqlText = getAlterViewStatement(writeCon, tableName, 
            null , REBUILD_VIEW);
        
        alterPartitionedView(writeCon, tableName, pLock, sqlText);
        
    }
    
    /**
     * Looks up the table in the DDML files to find its partition function. If the table is not
     * found, it only logs and runs no SQL. Locks are acquired only when there is text to execute,
     * and they are left in pLock for the caller to release.
     */
    public static void alterPartitionedView(Connection writeCon, 
            String tableName,
            PartitionLockManagerHolder pLock,
            String sqlText)
    throws PssInternalException
    {
        String sqlExceptionText = null;
    	Statement stmtAlter = null;
        DdmlFilesReader ddfr = 
    		DdmlFilesReader.getInstance ( connectionPoolName, true);
        
        StatisticsTable statTable = 
    		((StatisticsTable)ddfr.getTable(tableName));
        
        if (statTable!=null)
        {
        	pLock.addOnePartitionNameForShare( 
        			statTable.getPartitionFunctionName(), 
        			statTable.getPartitionFunctionName());
        	
        	// An exclusive lock on the view name keeps two threads from redefining the same view
        	// at once. The share lock on the function still allows table creation elsewhere.
        	pLock.addOnePartitionNameForExclusive(tableName,tableName);
        	
        	try
            {
                sqlExceptionText=sqlText; 
                if(sqlText!=null && !sqlText.equals(""))
                {//there is need to alter view 
                	
                    m_logger.fine("before trying to aquire share and exlusive: "+ 
                    "exclusive "+tableName +" share "
                    +statTable.getPartitionFunctionName());

                    pLock.aquireShareAndExclusive();
                    m_logger.fine("share and exclusive lock obtained"); 
                    
                	stmtAlter = writeCon.createStatement();
                	stmtAlter.execute(sqlText);
                	// On the error path the statement is closed in the catch block instead.
                	stmtAlter.close(); 
                }
            }
        	catch (java.sql.SQLException sqle)
        	{
        	 	try {
                    if(stmtAlter!=null)  stmtAlter.close();
                } 
                catch (java.sql.SQLException exp) {
                    m_logger.log(Level.CONFIG, "2050099",
                        "Unable to close the statement", null, exp);
                }
                m_logger.log(Level.CONFIG, "2050323",null,
                        new Object[]{ sqlExceptionText}, sqle);
                throw new PssInternalException(m_logger.getMSGTranslation(
                        "2050325", null,  new Object[]{ tableName}),sqle);
                
            }
        }
        else
            m_logger.log(Level.CONFIG, "2050171",
            		"Table " +  tableName + " doesn't appear in the ddml files.", 
            		new Object[]{tableName});
    }
    
    //todo - discuss the need in the 'ENVIRONMENT' table currentPartition = null
    public static String getAlterViewStatement(Connection writeCon, 
            String viewName, Partition curTable, int action)
    throws PssInternalException
    {
    	// Builds the ALTER VIEW text from the recorded partitions. Every returned partition is
    	// unioned in, in end-timestamp order. The action then decides whether curTable is
    	// appended, whether a placeholder partition is used, or whether an empty string means
    	// "leave the view alone".
    	PreparedStatement pstmtRead=null;
    	ResultSet rset = null;
        String sqlExceptionText = null;
       
    	StringBuffer sqlText = new StringBuffer();
    	
    	    //	Alter view
    	try
    	{
    		pstmtRead = writeCon.prepareStatement(
                    GET_PARTITIONS);
    	   
    		int i=0; 
            i++;
            pstmtRead.setString(i,viewName);
            i++;
            // A fixed lower bound, so every recorded partition qualifies by start time.
            pstmtRead.setTimestamp(i, Timestamp.valueOf("1972-01-01 00:00:00.0"));
            // Only the remove action filters out a name, which drops curTable from the rebuilt
            // union. The add and rebuild actions return all recorded partitions.
            if(action == REMOVE_TABLE_FROM_VIEW)
            {
            	i++;
    			pstmtRead.setString(i,curTable.getPartitionName());
            }
        	else
        	{
            	i++;
    			pstmtRead.setString(i,"");
        	}

            sqlExceptionText = GET_PARTITIONS;
            rset = pstmtRead.executeQuery();

            int counter = 0;
            boolean addCurrentTable = true;
            Timestamp endTime;
            Timestamp startTime;
            String partition;
        	while(rset.next())
        	{
        	    partition = rset.getString(1);
    			endTime = rset.getTimestamp(2);
    			startTime = rset.getTimestamp(3);
                // The first row opens the statement. Each later row adds a UNION ALL branch, so
                // three rows A, B, C give "ALTER VIEW V AS SELECT * FROM A UNION ALL SELECT * FROM
                // B UNION ALL SELECT * FROM C".
                if(counter==0)
    			{ 
                    sqlText.append("ALTER VIEW " 
                        + EnhancedString.upper(viewName) 
                        + " AS SELECT * FROM "+partition);
    			}
    			else
    			{ 
                    sqlText.append(" UNION ALL SELECT * FROM "+partition);
    			}
    			
    			// For the add action, curTable counts as already present when some recorded
    			// partition starts no later than it and ends no earlier than it. For example, a
    			// row with start S0 <= curTable start and end E0 >= curTable end covers it.
    			if(action == ADD_TABLE_TO_VIEW
    			        && !endTime.before(curTable.getEndDate()) 
                        && !startTime.after(curTable.getStartDate()))
    				addCurrentTable = false;
    			counter++;
    		}
        	// A view must select from at least one table. With no recorded rows, the add action
        	// uses curTable. The remove and rebuild actions use a placeholder partition name made
        	// from a fixed one-year range, with the summary level taken from the view name's last
        	// character, so that character must be a valid level.
        	if(counter == 0)
        	{
                String partName=null;
                if(action == ADD_TABLE_TO_VIEW)
                    partName = curTable.getPartitionName();
                else
                    partName = getPartitionName(
                        StatisticsTable.getLevelEnum(
                            viewName.substring(viewName.length()-1)), 
                            Timestamp.valueOf("1970-01-01 00:00:00.0"), 
                            Timestamp.valueOf("1970-12-31 23:59:59.999"), 
                            viewName);
                
                sqlText.append(
                	 "ALTER VIEW " + EnhancedString.upper(viewName) 
                	+ " AS SELECT * FROM " + partName);         
        	}
        	else if(action == ADD_TABLE_TO_VIEW && 
        	        addCurrentTable)
        	{ // Add curTable
                // No recorded partition covers curTable, so it is appended as the last UNION ALL
                // branch.
                sqlText.append(" UNION ALL SELECT * FROM " 
                    + curTable.getPartitionName());
        	}
        	else if(action == ADD_TABLE_TO_VIEW)
        	{ // Don't change view -- curTable already there
                // The empty string tells createTablePartition and alterPartitionedView to skip all
                // work.
                sqlText = new StringBuffer();
        	}
        	
    		rset.close(); 
			pstmtRead.close();
            
            return sqlText.toString();
    	}
    	catch (java.sql.SQLException sqle)
    	{
    		try {
                if(pstmtRead!=null) pstmtRead.close();
            } 
    		catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                    new Object[]{ sqlExceptionText},sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                    "2050325", null,  new Object[]{ viewName}),sqle);
    	}
    }

    /**
     * Merges two or more adjacent partitions into one table. It validates contiguity, rewrites the
     * range rows per instance, builds and fills the merged table, rebuilds the view and commits,
     * then drops the old tables and commits again. It returns the new partition, or null when
     * fewer than two partitions are given.
     */
    @Override
    public Partition mergePartitions(Connection alterCon, 
            Connection writeCon, Object[]partitionList)
        throws PssInternalException
    {
        StringBuffer timeList = new StringBuffer();
        ArrayList<String> instList = null;
        PreparedStatement pstmt =null;
        if(partitionList.length<2)
        {
            m_logger.log(Level.SEVERE, "partitionList in merge " +
                "process can not be less than 2.");
            return null;
        }
        Partition firstPartition = (Partition)partitionList[0];
        Partition  lastPartition = 
            (Partition)partitionList[partitionList.length-1];
        try{
            int parListIndex = 0;
            // Checks each adjacent pair: both partitions must exist under instance 0, and the
            // first's end must equal the next's start. The same loop builds the quoted end list;
            // for P1, P2, P3 it gives "'e1','e2','e3'". Any failing pair aborts before the
            // database is changed.
            while(parListIndex<partitionList.length-1)
            {
                Partition first = (Partition)partitionList[parListIndex];
                Partition next = (Partition)partitionList[parListIndex+1];
                // check first partition
                if(first!=null && next!=null && 
                        isPartitionExist(writeCon, 
                            m_tableName, 0, first.getEndDate()) &&
                        isPartitionExist(writeCon, 
                            m_tableName, 0,next.getEndDate()) &&
                        first.getEndDate().equals(next.getStartDate()))
                {//ok
                   if(parListIndex == 0)
                   {
                    timeList.append("'");
                    timeList.append(first.getEndDate());
                    timeList.append("'");
                   }
                   timeList.append(",'");
                   timeList.append(next.getEndDate());
                   timeList.append("'");
                   parListIndex++;
                }
                else  
                {
                    String firstName = "";
                    String nextName = "";
                    if(first!=null)
                        firstName = first.getPartitionName();
                    if(next!=null)
                        nextName = next.getPartitionName();
                    throw new PssInternalException(
                        m_logger.getMSGTranslation("2050321", null,  
                        new Object[]{ m_tableName,firstName,nextName}));
                }
            }
            // The merged name and range run from the first partition's start to the last one's
            // end, at the last partition's summary level.
            String newPartitionName = 
                getPartitionName(lastPartition.getSummaryLevel(), 
                        firstPartition.getStartDate(), 
                        lastPartition.getEndDate(), 
                        m_tableName);
            Partition newPartition = new 
                Partition( newPartitionName, 
                        m_tableName, 
                        firstPartition.getStartDate(), 
                        lastPartition.getEndDate(),
                        0,
                        lastPartition.getSummaryLevel(),null);
            // The table-level monitor serialises this with exchangePartition,
            // insertDataToOtherPartition and other work in this process that uses the same sync
            // object.
            synchronized (m_partitionLockManager.syncObject(
                    m_tableName,true)){
                writeCon.setAutoCommit(false);
                // The instance ids are fetched before the merged partitions' range rows are
                // deleted. The (Partition[]) cast below requires the array's runtime type to be
                // Partition[]; an Object[] holding partitions would throw ClassCastException.
                instList = getInstanceList(m_tableName,
                        timeList.toString(), 
                        lastPartition.getEndDate());
                // delete info from PS_PWPR_PARTITION_RANGE about merged 
                // partitions
                deletePartitionFromPRTable( 
                        (Partition[])partitionList, 0, writeCon);	
                // One range row is written per returned instance id, all with the merged name and
                // range. If no ids are returned, the merged partition gets no range row.
                if(instList!=null && instList.size()>0)
                {
                    Partition[] pList = new Partition[instList.size()];
                    for(int inst=0;inst<instList.size();inst++)
                    {
                        pList[inst] = new Partition(newPartitionName, 
                            m_tableName, firstPartition.getStartDate(), 
                            lastPartition.getEndDate(),
                            Integer.parseInt(instList.get(inst)), 
                            lastPartition.getSummaryLevel(),null);
                    }
                    // add info to PS_PWPR_PARTITION_RANGE about new partition
                    insertPartitionToPRTable(pList, writeCon);
                }
                // The merged table is filled and the view is rebuilt from the range rows before
                // the first commit. That way the view already names the merged table and no longer
                // names the old ones when they are dropped.
                createMergedPartition(newPartitionName, partitionList, writeCon);
                alterPartitionedView(writeCon, m_tableName);
                writeCon.commit();
                String dropText = "DROP TABLE ";
                for(int index=0;index<partitionList.length;index++)
                {
                    pstmt = writeCon.prepareStatement(dropText + 
                        ((Partition)partitionList[index]).getPartitionName());
                    m_sqlExceptionText = dropText;
                    pstmt.execute();
                }
                // The drops are committed separately. A failure here rolls back only the drops,
                // and the merge stays committed.
                writeCon.commit();
                if(pstmt!=null) pstmt.close();
            }
            return newPartition;
        }
        catch (java.sql.SQLException sqle)
        {
            try {
                if(writeCon!=null) writeCon.rollback();
                if(pstmt!=null) pstmt.close();
            } 
            catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                new Object[]{ m_sqlExceptionText}, sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                "2050326", null,  
                new Object[]{ firstPartition.getPartitionName(), 
                    lastPartition.getPartitionName() }),sqle);
        }
    }
    
    /**
     * Creates the merged table from the DDL for the whole range, then copies every source table
     * into it with one INSERT ... SELECT. For sources A and B the statement is "INSERT INTO M
     * SELECT * FROM A WITH (TABLOCK) UNION ALL SELECT * FROM B WITH (TABLOCK)", so the source
     * columns must line up with the merged table.
     */
    private void createMergedPartition(String mergedPartition, 
            Object[] partitionList, Connection writeCon)
    throws PssInternalException
    {
        PreparedStatement pstmt = null;
        String creation = null;
    	Partition firstPartition = (Partition)partitionList[0];
    	Partition lastPartition = (Partition)partitionList[partitionList.length-1];
    	try{
    	    
            String poolVersion = 
            	((ConnectionTimestamp)writeCon).getPoolVersion();
    	    boolean usePartition = false;
    	    
    		ConnectionManager cm= null;
            try
            {
                cm = ConnectionManager.getInstance();
                usePartition = cm.isPWUsePartitions(null);  
            } catch (Exception e)
            {
            	m_logger.log(Level.SEVERE, "2050350", 
            			null, null, e);
            }
        	
            creation = m_table.getDBMSSpecificDDLTableOnly("mssql",
            		poolVersion, usePartition, "", "", false,
                    firstPartition.getStartDate(), 
                    lastPartition.getEndDate(), "", 
                    mergedPartition,false, true, null);
            m_sqlExceptionText = creation;
            pstmt = writeCon.prepareStatement(creation);
    	    m_logger.fine("Creating merged partition :" + creation);
    	    pstmt.execute();
    	    m_logger.finer("Merged partition: " + mergedPartition 
                + " created");
            String insertText = "INSERT INTO "+mergedPartition;
            for(int i=0;i<partitionList.length;i++)
            {
                insertText += " SELECT * FROM "+
                ((Partition)partitionList[i]).getPartitionName() + 
                " WITH (TABLOCK) " ;
                if(i<partitionList.length-1)
                	insertText += " UNION ALL ";
            }
            m_logger.fine("The insert statement to the merged partition: "+
                    insertText);
            pstmt = writeCon.prepareStatement(insertText);
            m_sqlExceptionText = insertText;
            pstmt.execute();
            pstmt.close();
        }
        catch (java.sql.SQLException sqle)
        {
            try {
                // The PssInternalException thrown below is not an SQLException, so it passes
                // through mergePartitions' handler without a second rollback there.
                if(writeCon!=null) writeCon.rollback();
                if(pstmt!=null) pstmt.close();
            } 
            catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                new Object[]{ m_sqlExceptionText}, sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                "2050326", null,  new Object[]{ 
                    firstPartition.getPartitionName(), 
                    lastPartition.getPartitionName(),m_tableName }),sqle);
        }
    }
    
    /**
     * Re-levels the partition that starts exactly at startDate. It renames the partition for
     * newSummaryLevel, updates its range row, builds a fresh table under the new name filled by
     * sqlText, rebuilds the view, drops the old table and commits. It returns the number of rows
     * inserted, or 0 without changes when the partition's start differs from startDate.
     */
    @Override
    public int exchangePartition(int inst, Connection writeCon, 
            Timestamp startDate, int newSummaryLevel,
        String sqlText, String columns, ArrayList<BindVariable> sqlBindVars)
    throws PssInternalException
    {
    	setInstance(inst);
        int rowsNum=0;
        String creation = null;
        Statement stmtWrite = null;
        PreparedStatement pstmtWrite = null;
        Statement stmtAlter = null;
        String oldPartitionName =null;
    	try{
            // Get partition that contains relevant date(constiner)
            Partition requestedPartition = getPartitionByDate(writeCon, 
                    startDate, m_instance);
            oldPartitionName = requestedPartition.getPartitionName();	
            
            //Verify that partition start date equals to 
            //aggregation trigger date(constiner)
            if(requestedPartition.getStartDate().equals(startDate))
            {
                // Set new name
                requestedPartition.setPartitionName(
                        getPartitionName(newSummaryLevel, 
                                requestedPartition.getStartDate(), 
                                requestedPartition.getEndDate(), 
                                m_tableName));
                // Set new summary level
                requestedPartition.setSummaryLevel(newSummaryLevel);
            
                //updating PS_PWPR_PARTITION_RANGE table with new partition data.
                //This table need to be locked. 
                
                synchronized (m_partitionLockManager.syncObject(
                        m_tableName,true)){
                    // The range row is renamed first, so that the later view rebuild selects from
                    // the new table.
                    updatePartitionInPRTable(requestedPartition, writeCon);
                    String newPartitionName = 
                        requestedPartition.getPartitionName();
                                        
                    String poolVersion = 
                    	((ConnectionTimestamp)writeCon).getPoolVersion();
            	    boolean usePartition = false;
            	    
            		ConnectionManager cm= null;
                    try
                    {
                        cm = ConnectionManager.getInstance();
                        usePartition = cm.isPWUsePartitions(null);  
                    } catch (Exception e)
                    {
                    	m_logger.log(Level.SEVERE, "2050350", 
                    			null, null, e);
                    }
                	
                    creation = m_table.getDBMSSpecificDDLTableOnly("mssql",
                    		poolVersion, usePartition, "", "", false,
                            requestedPartition.getStartDate(), 
                            requestedPartition.getEndDate(), "", 
                            newPartitionName,false, true, null);
                    stmtWrite = writeCon.createStatement();
                    
                    // Removes a table left under the new name by an earlier attempt. A failure,
                    // such as the table not existing, is ignored.
                    try
                    {
                        String dropText = "DROP TABLE " + newPartitionName;
                        stmtAlter = writeCon.createStatement();
                        stmtAlter.execute(dropText);
                        stmtAlter.close();
                    }
                    catch(SQLException exp)
                    {
                       // the table may not exist; ignored
                    }
                    
                    m_logger.fine("Creating exchanged partition :" + creation);
                    m_sqlExceptionText = creation;
                    stmtWrite.execute(creation);

                    m_logger.finer("Exchanged partition: " 
                        + newPartitionName + " created");
                    
                    ((ConnectionTimestamp)writeCon).setActivatePres(true);
                    // sqlText must be a query whose select list matches columns. For example,
                    // columns "a,b" with "SELECT x,y FROM s" gives "INSERT INTO new (a,b) SELECT
                    // x,y FROM s".
                    String insertString = 
                        "INSERT INTO "+newPartitionName+
                        " ("+columns+") "+sqlText;
                    pstmtWrite = writeCon.prepareStatement(insertString);
                    m_sqlExceptionText = insertString;
                    
                    // Each bind variable is applied by its own id, value and type, so its ids must
                    // match the placeholders in sqlText.
                    Iterator<BindVariable> bindVarsIterator=sqlBindVars.iterator();
        	    	BindVariable bindVar;
        	    	while (bindVarsIterator.hasNext() )
        	    	{
        	    		bindVar = bindVarsIterator.next();
        	    		DBUtilities.addVarToStatement(
        	    				pstmtWrite,
        	    				bindVar.getVarID(),
        	    				bindVar.getVarValue(),
        	    				bindVar.getVarType());
        	    	}
                    rowsNum = pstmtWrite.executeUpdate();
                    
                    // The rebuild uses its own lock holder and releases it before returning, while
                    // this method still holds the table monitor.
                    alterPartitionedView(writeCon, m_tableName);
					
					// Safe to drop because the rebuilt view now names the new table for this
					// range.
					String dropText = "DROP TABLE " + oldPartitionName;
					stmtAlter = writeCon.createStatement();
					m_sqlExceptionText = dropText;
					stmtAlter.execute(dropText);
					stmtAlter.close();
                    
                    stmtWrite.close();
                    writeCon.commit();
                    ((ConnectionTimestamp)writeCon).setActivatePres(false);
                }
            }
    		return rowsNum;
        }
        catch(SQLException sqle)
        {
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
            // Statements are closed before the rollback, so the table creation, insert and drops
            // that ran on this connection since its last commit are undone.
            try {
                if(pstmtWrite!=null) pstmtWrite.close();
                if(stmtWrite!=null) stmtWrite.close();
                if(stmtAlter!=null) stmtAlter.close();
                writeCon.rollback(); 
            } catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                new Object[]{ m_sqlExceptionText}, sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                "2050328", null,  
                new Object[]{ oldPartitionName , m_tableName }),sqle);
        }
    }
    
    /**
     * Re-inserts summarised rows through the view. When the partition for startDate starts exactly
     * there, it selects into a temporary table, then inserts the temporary rows into m_tableName.
     * It returns the row count of that second insert, or 0 when no partition matches.
     */
    @Override
    public int insertDataToOtherPartition(int inst, Connection writeCon, 
        Timestamp startDate, String sqlText, String columns,
        ArrayList<BindVariable> sqlBindVars) throws PssInternalException
    {
    	setInstance(inst);
        int rowsNum=0;
        String tempTableName = null;
        PreparedStatement pstmtWrite = null;
    	try{
            
            ((ConnectionTimestamp)writeCon).setActivatePres(true);
            //TODO - add lock to the table
            // Get partition that contains relevant date(constiner)
            Partition requestedPartition = getPartitionByDate(writeCon, 
                    startDate, m_instance);
              //Verify that partition start date equals to 
              //aggregation trigger date(constiner)
            if(requestedPartition!=null
                    && requestedPartition.getStartDate().
                    equals(startDate))
            {
                synchronized (m_partitionLockManager.syncObject(
                    m_tableName,true))             
                {
                	  // The temporary table is named after the partition with a "_temp" suffix. It
                	  // is dropped before use, so a leftover copy from an earlier failure does not
                	  // block SELECT INTO.
                	  tempTableName = 
                          requestedPartition.getPartitionName()+"_temp";
                      
                      PartitionUtilitySQL2005 PS = 
                          new PartitionUtilitySQL2005(writeCon);
                    
                      try
                      {
                          PS.dropTable(tempTableName); //Drop temporary table
                      }
                      catch(SQLException exp)
                      {
                          //do nothing
                      }
                      m_logger.fine(
                          "Creating temporary table for summary and "+
                          "inserting information to it:" + 
                          tempTableName);
                      
                      // Splices " INTO temp" before the first " FROM ", so "SELECT a, b FROM x
                      // WHERE c" becomes "SELECT a, b INTO P_temp FROM x WHERE c". If sqlText has
                      // no " FROM ", indexOf returns -1 and substring throws
                      // StringIndexOutOfBoundsException.
                      String insertString = sqlText.substring(
                              0,sqlText.indexOf(" FROM "))
                              +" INTO "+tempTableName
                              +sqlText.substring(
                                      sqlText.indexOf(" FROM ")
                                      );
                      
                      m_logger.finer(
                              "insert to temporary table command: "+
                              insertString);
                      
                      ((ConnectionTimestamp)writeCon).setActivatePres(true);
                      pstmtWrite = writeCon.prepareStatement(insertString);
                      m_sqlExceptionText = insertString;
                      
                      Iterator<BindVariable> bindVarsIterator = 
                          sqlBindVars.iterator();
                      BindVariable bindVar;
                      while (bindVarsIterator.hasNext() )
                      {
                          bindVar = bindVarsIterator.next();
                          DBUtilities.addVarToStatement(pstmtWrite,
                                  bindVar.getVarID(),
                                  bindVar.getVarValue(),
                                  bindVar.getVarType());
                      }
                      rowsNum = pstmtWrite.executeUpdate();
                      
                      pstmtWrite.close();
                      
                      // The target is the table name itself, not a partition table. "SELECT *"
                      // relies on the temporary table's column order matching columns.
                      String insertBackString = 
                          "INSERT INTO "+ m_tableName
                          +" ("+columns+") "
                          +" SELECT * FROM "+tempTableName;
                                 
                      m_logger.finer(
                              "insert to back to table command: "+
                              insertBackString);
                      pstmtWrite = writeCon.prepareStatement(insertBackString);
                      m_sqlExceptionText = insertBackString;
                      rowsNum = pstmtWrite.executeUpdate();
                                          
                      pstmtWrite.close();
                      // The temporary table is dropped after the commit, and errors are ignored,
                      // so a failed drop does not undo the inserted rows.
                      writeCon.commit();
                      
                      try
                      {
                          PS.dropTable(tempTableName); //Drop temporary table
                      }
                      catch(SQLException exp)
                      {
                          //do nothing
                      }  
                }
            }
            
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
    		return rowsNum;
        }
        catch(SQLException sqle)
        {
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
            try {
        		if(pstmtWrite!=null) pstmtWrite.close();
                writeCon.rollback(); 
            } catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                        "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG, "2050323",null,
                    new Object[]{ m_sqlExceptionText}, sqle);
            throw new PssInternalException(m_logger.getMSGTranslation(
                    "2050337", null,  
                    new Object[]{ tempTableName }),sqle);
        }
    }
    
    /**
     * Removes one partition. If purgeEntireTable says so, it takes the table out of the view and
     * drops it; otherwise it delegates to purgeSubPartition. Then it deletes the range row, merges
     * the partition function when no sub-partition remains, refreshes the table range unless the
     * instance is being deleted, and commits. Locks are released in finally.
     */
    @Override
    protected void purgeSyncPartition(Partition currentPartition, 
            Connection writeCon, Timestamp startDate,
            int inst, boolean deleteInstance)
    	throws PssInternalException
    {
        setInstance(inst);
    	Statement stmtAlter = null;
        PartitionLockManagerHolder pLock = new PartitionLockManagerHolder();
    	try{
            writeCon.setAutoCommit(false);
            if(purgeEntireTable(currentPartition))
            {
                String sqlText = getAlterViewStatement(
                    writeCon, m_tableName, currentPartition, 
                    REMOVE_TABLE_FROM_VIEW);

                // The view is redefined before the drop, so it never references a missing table.
                // The exclusive view lock stays held in pLock until finally.
                alterPartitionedView(writeCon, m_tableName, pLock, sqlText);

                String dropText = "DROP TABLE " + 
                    currentPartition.getPartitionName();
                stmtAlter = writeCon.createStatement();
                m_sqlExceptionText = dropText;
                stmtAlter.execute(dropText);
                stmtAlter.close();
            }
            else
                purgeSubPartition(currentPartition,inst,writeCon,pLock);

            // The range row is deleted whichever branch ran.
            deletePartitionFromPRTable(currentPartition, m_instance, writeCon);
        	
            //merge partition function only for two levels(on level 1)
            if(currentPartition.getInstance()!=0 &&
            	!isSubpartitionExists(currentPartition,writeCon))
            {
                // Runs only for a nonzero instance once isSubpartitionExists finds no
                // sub-partition left. It merges that instance's boundary out of the table's
                // partition function.
                PartitionUtilitySQL2005 parti2005 =
                    new PartitionUtilitySQL2005(writeCon);
                parti2005.mergePartitionFunction(inst, 
                        m_table.getPartitionFunctionName());
            }
            // When the whole instance is being deleted, the range update is skipped.
            if(!deleteInstance)
            {
            	updateTableRange(m_tableName, currentPartition.
                        getSummaryLevel(),m_instance, writeCon);
            }
            writeCon.commit();
        }
    	catch(SQLException sqle)
    	{
    		try {
                if(stmtAlter!=null) stmtAlter.close();
                if(writeCon!=null) writeCon.rollback();
             } catch (java.sql.SQLException exp) {
                m_logger.log(Level.CONFIG, "2050099",
                    "Unable to close the statement", null, exp);
             }
             m_logger.log(Level.CONFIG, "2050323",null,
                     new Object[]{ m_sqlExceptionText}, sqle);
    		throw new PssInternalException(m_logger.getMSGTranslation(
    		    "2050327", null,  new Object[]{ currentPartition.getPartitionName() , 
    		            m_tableName }),sqle);
        }
    	finally
    	{
            pLock.releaseShareAndExclusive();
    	}
    }
    
    /**
     * Reads a start or end date back out of a name built by getPartitionName. Any type other than
     * "start" means end. The name ends with start(8) "_" end(8) "_" level, so these offsets hold
     * only when the level suffix is one character. The result is moved to the start of the day.
     */
    public static Timestamp getTimestampFromName(String partitionName, String type)
    {
        String time = null;
        int partitionLength = partitionName.length();
        if(type.equals("start"))
            time = partitionName.substring(partitionLength-19,
                    partitionLength-11);
        else
            time = partitionName.substring(partitionLength-10,
                    partitionLength-2);
        
        int year = Integer.parseInt(time.substring(0,4));
        int month = Integer.parseInt(time.substring(4,6));
        int day = Integer.parseInt(time.substring(6,8));
        // Calendar.getInstance uses the default time zone and the current time. Only year, month
        // and day are set, and getStartOfDay then resets the time of day.
        Calendar cal = Calendar.getInstance();
        
        cal.set(Calendar.YEAR,year);
        // Calendar months count from zero, so a parsed month 9 is set as 8.
        cal.set(Calendar.MONTH,month-1);
        cal.set(Calendar.DAY_OF_MONTH,day);
        Timestamp t = new Timestamp(cal.getTimeInMillis());
        t = PartitionHandler.getStartOfDay(t);
        return t;
    }
    
    /**
     * Builds tableName_SSSSSSSS_EEEEEEEE_level, with each date written as year, then month and day
     * padded to two digits. For example, day 7 becomes "07" and Calendar month index 8 becomes
     * "09". The dates are read in the default time zone.
     */
    public static String getPartitionName(int sumLevel, 
            Timestamp startTime, 
            Timestamp endTime,
            String tableName)
    {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startTime);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endTime);
        
        int startDay = startCal.get(Calendar.DAY_OF_MONTH);
        String partStartDay = (startDay  < 10) ? 
           "0" + Integer.toString(startDay): 
           Integer.toString(startDay);
        
        int endDay = endCal.get(Calendar.DAY_OF_MONTH);
        String partEndDay = (endDay  <10) ?
           "0" + Integer.toString(endDay): 
           Integer.toString(endDay);

        int startMon = startCal.get(Calendar.MONTH)+1;
        String partStartMon = (startMon  <10) ?
           "0" + Integer.toString(startMon) : 
           Integer.toString(startMon);
        
        int endMon = endCal.get(Calendar.MONTH)+1;
        String partEndMon = (endMon < 10) ?
           "0" + Integer.toString(endMon) : 
           Integer.toString(endMon);
        
        String partStartYear = Integer.toString(startCal.get(Calendar.YEAR));
        String  partEndYear = Integer.toString(endCal.get(Calendar.YEAR));
        
        return tableName+"_"+partStartYear+
            partStartMon+partStartDay+
            "_"+partEndYear+partEndMon+
            partEndDay+ "_"+
            StatisticsTable.getLevelString(sumLevel);
    }   
    
    /**
     * Writes one range row per partition, reusing a single prepared statement. The sub-partition
     * name is always null here. Rows are written on writeCon without committing, so they join the
     * caller's transaction.
     */
    protected void insertPartitionToPRTable(Partition[] partitionList, 
            Connection writeCon)
    throws SQLException
    {
        PreparedStatement pstmt = null;
        try
        {
            pstmt = writeCon.prepareStatement(
                "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, "+
                "PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, "+
                "PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)");
            // Kept so that callers' SQLException handlers can log the statement that failed.
            m_sqlExceptionText = 
                "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, "+
                "PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, "+
                "PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)";
            for(int k=0;k<partitionList.length;k++)
            {
                int i = 0; 
                i++;
                pstmt.setString(i,m_tableName);
                i++;
                pstmt.setString(i,partitionList[k].getPartitionName());
                i++;
                pstmt.setTimestamp(i, partitionList[k].getStartDate());
                i++;
                pstmt.setTimestamp(i, partitionList[k].getEndDate());
                i++;
                pstmt.setInt(i, partitionList[k].getInstance());
                i++;
                pstmt.setInt(i, partitionList[k].getSummaryLevel());
                i++;
                pstmt.setNull(i, Types.VARCHAR);
                pstmt.execute();
            }
        }
        finally
        {
            if(pstmt!=null) pstmt.close();
        }
    }
    
    /**
     * Single-partition form of the array version.
     */
    protected void insertPartitionToPRTable(Partition requestedPartition, 
            Connection writeCon)
    throws SQLException
    {
        Partition[] pList = new Partition[1];
        pList[0]= requestedPartition;    
        insertPartitionToPRTable(pList,writeCon);
    }
    
    /**
     * Renames a range row and resets its start and summary level, matching rows by table name and
     * end timestamp. Because the last parameter is always bound to 0, the OR condition is always
     * true, so every instance's row with that table and end is updated.
     */
    protected void updatePartitionInPRTable(Partition requestedPartition, 
            Connection writeCon)
    throws SQLException
    {
        PreparedStatement pstmt = null;
        try
        {
            //For active presentation
            ((ConnectionTimestamp)writeCon).setActivatePres(true);
        
            // The table name is passed through the {pss cast(VARCHAR,?)} escape, and the statement
            // runs while the connection's active-presentation flag is set. The flag is cleared in
            // finally.
            pstmt = writeCon.prepareStatement(
                "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, "+
                "PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE "+
                "PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? "+
                "AND (PWPR_PWII_ID = ? OR ? = 0)");
            int i=0;
            i++;
            pstmt.setString(i, requestedPartition.getPartitionName());
            i++;
            pstmt.setTimestamp(i, requestedPartition.getStartDate());
            i++;
            pstmt.setInt(i,requestedPartition.getSummaryLevel());
            i++;
            pstmt.setString(i,m_tableName);
            i++;
            pstmt.setTimestamp(i, requestedPartition.getEndDate());
            i++;
            pstmt.setInt(i,requestedPartition.getInstance());
            i++;
            pstmt.setInt(i,0);
            m_logger.fine(
                    " partition name " +requestedPartition.getPartitionName()+
                    " start date " +requestedPartition.getStartDate()+
                    " summary level " + requestedPartition.getSummaryLevel()+
                    " end date " + requestedPartition.getEndDate()
                );
            m_sqlExceptionText = 
                "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, "+
                "PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE "+
                "PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? "+
                "AND (PWPR_PWII_ID = ? OR ? = 0)";
            pstmt.execute();

        }
        finally
        {
            //For active presentation
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
            if(pstmt!=null) pstmt.close();
        }
    }
    
    /**
     * Decides whether purgeSyncPartition drops the whole partition table and removes it from the
     * view, or only purges a sub-partition.
     */
    protected abstract boolean purgeEntireTable(Partition currentPartition)
    	throws SQLException, PssInternalException;
    
    /**
     * Empty in this class. purgeSyncPartition calls it when purgeEntireTable returns false, so a
     * subclass override supplies the sub-partition purge.
     */
    public void purgeSubPartition(Partition requestedPartition,
            int inst, Connection writeCon,
            PartitionLockManagerHolder pLock)
    	throws SQLException, PssInternalException
    {}
    
    public void createSubPartition(Partition partition,
            Connection readCon,
            boolean updatePR)
    throws PssInternalException, SQLException
    {}

    /**
     * Empty in this class. createTablePartition calls it between table creation and the view
     * change, passing its lock holder, so any locks an override adds are released there.
     */
    public void createSubPartition(Partition partition,
            Connection readCon, Connection writeCon, boolean updatePR,
            PartitionLockManagerHolder pLock)
    throws PssInternalException, SQLException
    {}
    
    /**
     * Receives the quoted, comma-separated end list built in mergePartitions and the last
     * partition's end. It returns instance ids as strings, which are parsed with Integer.parseInt.
     */
    protected abstract 
    	ArrayList<String> getInstanceList(String tableName,
            String timeList, Timestamp endDate)
    		throws SQLException, PssInternalException;
    
    /**
     * Every partition name maps to the same table-level object, so operations on any partitions of
     * one table serialise on a single monitor.
     */
    @Override
    protected Object getSyncObject(String partitionName)
    {
        return m_partitionLockManager.syncObject(m_tableName, true);
    }
}
