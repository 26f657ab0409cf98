package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.HashtableLockManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class provides services for creation of partition function and partition scheme in case of the MSSQL2005
 */

public class PartitionUtilitySQL2005 {
	/**
	 * Holds the text of the last statement this instance attempted. It is set before each execute,
	 * so after a failure getSqlExceptionText returns the failing statement.
	 */
	private String m_sqlExceptionText = null;
	private Connection m_writeCon = null;
	/**
	 * Static, so every instance shares one lock manager. getLockManager hands out this shared
	 * object.
	 */
	protected static final HashtableLockManager m_lockManager = new HashtableLockManager();
	protected static final Logger m_logger=LogService.loadLogger("com.sydalia.shared.partition",null,"IN","INBA",null,null,false,null,InstanceServersController.getInstance());
	private final String ADD_FILEGROUP_QUERY = "alter partition scheme ~ps_name~ next used ~fg_name~";
	private final String SPLIT_PF_QUERY = "alter partition function ~pf_name~() split range (~instance~)";
	private final String SWITCH_PARTITION_QUERY = "ALTER TABLE ~from_table_name~ SWITCH PARTITION ~part_id~ TO ~to_table_name~ PARTITION ~part_id~ ";
	private final String MERGE_PF_QUERY = "ALTER PARTITION FUNCTION ~pf_name~() MERGE RANGE (~instance~)";

	/**
	 * All instance methods run their statements on this connection. It is never closed here.
	 */
	public PartitionUtilitySQL2005 (Connection writeCon) {
		this.m_writeCon = writeCon;
	}

	/**
	 * Check relevance to SQL2005 and SQL2008.
	 * @param version - String representation of version
	 * @param dbType - String representation of dbms type
	 * @return Boolean - if relevnace to SQL2005 or SQL2008
	 */
	public static boolean isSQL2005(String version, String dbType){
		// Returns false for a null dbType, any dbType other than exactly "mssql", a version not
		// matched by the two prefixes, or a version that cannot be parsed.
		boolean compositePart=false;
		try{
			MultiLevelVersion ver=new MultiLevelVersion(version);
			MultiLevelVersion sqlVer2005=new MultiLevelVersion("9.0");
			MultiLevelVersion sqlVer2008=new MultiLevelVersion("10");
			if(dbType!=null&&dbType.equals("mssql")&&(sqlVer2005.includes(ver)||sqlVer2008.includes(ver))){
				compositePart = true;
			}
		}
		catch(InvalidVersionException e){}

		return  compositePart;
	}

	/**
	 * Check relevnace to SQL2005 & SQL2008 and if usePartition defined.
	 * @param version - String representation of version
	 * @param dbType - String representation of dbms type
	 * @param usePartition - whether partitions are used
	 * @return Boolean - if usePartition = true && (SQL2005 | SQL2008)
	 */
	public static boolean isCompositePartition(String version, String dbType, boolean usePartition){
		return isSQL2005(version,dbType) && usePartition;
	}
	/**
	 * Check relevnace to SQL2005 & SQL2008 and if usePartition defined.
	 * @param version - String representation of version
	 * @param dbType - String representation of dbms type
	 * @return Boolean - if usePartition = true && (SQL2005 | SQL2008)
	 */
	public static boolean isCompositePartition(String version, String dbType){
		boolean usePartition=false;
		ConnectionManager cm=null;

		try{
			cm = ConnectionManager.getInstance();
			// On ConnectionPoolException the error is logged, and partitions count as off.
			usePartition=cm.isPWUsePartitions(null);
		}
		catch(ConnectionPoolException e) {
			m_logger.log(Level.SEVERE, "2050350", null, null, e );
		}
		return isCompositePartition(version, dbType, usePartition);
	}
	/**
	 * Check if table need to partition.
	 * @param tableType - the type of table
	 * @return Boolean - if  (STATISTICS || AVAILABILITY)
	 */
	public static boolean isPartitionNeeded(String tableType){

		// Matching is case-sensitive, and a null tableType throws NullPointerException.
		return (tableType.equals("AVAILABILITY") || tableType.equals("STATISTICS") );
	}
	/**
	 * This method splits the partition function range value
	 * @param Integer instance
	 * @param String partition function name
	 * @throws SQLException if an error occurs, unless the range value already exists
	 */
	public void splitPartitionFunction(int instance, String pfName)
			throws PssInternalException, SQLException
			{
		Statement stmtAlter = null;

		try {
			StringBuffer query = new StringBuffer("alter partition function ~pf_name~() split range (~instance~)");

			query=StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query=StringUtil.findAndReplace(query, "~instance~", Integer.toString(instance));

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= query.toString();

			stmtAlter = m_writeCon.createStatement();

			m_logger.fine("Creating partition function:"+query.toString());
			stmtAlter.execute(query.toString());

			m_logger.finer("Partition "+pfName+ " created");

		} catch (SQLException e) {
			// If partition function already exists we catch the SQLException.
			if(e.getErrorCode() == PF_ALREADY_EXISTS)
				return;
			throw e;
		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
			}

	/**
	 * This method sets the 'next used' file group of the partition scheme
	 * @param String partition scheme name
	 * @throws SQLException if an error occurs
	 */
	public void addNextUseFileGroup(String psName)
			throws PssInternalException, SQLException
			{
		Statement stmtAlter = null;
		String fgName=null;;
		try {
			StringBuffer query = new StringBuffer("alter partition scheme ~ps_name~ next used ~fg_name~");

			// If the fgName is null, try to read the value from Registry impl
			fgName = DdmlFilesReader.getFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name");
			// The file group name comes from the DdmlFilesReader cache first, then from the
			// registry. A missing registry value is cached as "" so later calls skip the registry.
			// A PssInternalException leaves nothing cached, so the next call tries again.
			if ( fgName == null) {
				try {
					fgName = QuickRegistry.getValue("registry/products/pw/ddml/filegroups/stats-fg-name");
					if ( fgName == null)
						fgName = "";
					DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name", fgName);
				} catch (PssInternalException e) { }
			}
			// Null, "" and "DEFAULT" all map to [PRIMARY]. Any other name is wrapped in brackets.
			if ( (fgName == null) || fgName.equals("DEFAULT") || fgName.equals("") )
				fgName = "[PRIMARY]";
			else
				fgName = "["+fgName+"]";
			query=StringUtil.findAndReplace(query, "~ps_name~", psName);
			query=StringUtil.findAndReplace(query, "~fg_name~", fgName);

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= query.toString();
			m_logger.fine("Add 'Next Used' file group:"+query.toString());
			stmtAlter = m_writeCon.createStatement();
			stmtAlter.execute(query.toString());
		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
			}

	/**
	 * Builds partition id out of partition function name and instance
	 * @param Integer instance
	 * @param String partition function name
	 * @return String partitionID
	 */
	public String getPartitionId(int instance, String pfName){
		// Builds the SQL Server expression that gives the partition number holding the value.
		// Instance 12 with pfName "X_InstRangePF" gives "$partition.X_InstRangePF(12)".
		StringBuffer sb = new StringBuffer("$partition.");
		sb.append(pfName);
		sb.append("(");
		sb.append(instance);
		sb.append(")");
		return sb.toString();

	}

	/**
	 * Instance Switching frame
	 *
	 */
	public void switchData(String fromTable, String toTable, int instance, String pfName) throws SQLException {

		Statement stmtAlter = null;

		try {
			// The same partition number is used on both sides. The target table must therefore be
			// partitioned by the same function, which createTempTable provides by passing the
			// current usePartition setting.
			StringBuffer query = new StringBuffer("ALTER TABLE ~from_table_name~ SWITCH PARTITION ~part_id~ TO ~to_table_name~ PARTITION ~part_id~ ");

			query=StringUtil.findAndReplace(query, "~from_table_name~", fromTable);
			query=StringUtil.findAndReplace(query, "~to_table_name~", toTable);
			query=StringUtil.findAndReplace(query, "~part_id~", getPartitionId(instance, pfName));
			m_sqlExceptionText= query.toString();

			stmtAlter = m_writeCon.createStatement();
			stmtAlter.execute(query.toString());

		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
	}

	/**
	*  When creating a table with partition I use this method as a wrapper for creating one table.
	*/

	public void createTempTable(String tempTableName, Timestamp startDate, Timestamp endDate, StatisticsTable statTable)
	throws SQLException, PssInternalException
	{
		PreparedStatement pstmtWrite = null;

		try {

			// The write connection must be a ConnectionTimestamp, or this cast throws
			// ClassCastException.
			String poolVersion = ((ConnectionTimestamp)m_writeCon).getPoolVersion();
			boolean usePartition=false;
			ConnectionManager cm=null;
			try{
				cm = ConnectionManager.getInstance();
				usePartition=cm.isPWUsePartitions(null);
			}
			catch(Exception e) {
				m_logger.log(Level.SEVERE, "2050350", null, null, e );
			}

			String creation;
			creation = statTable.getDBMSSpecificDDLTableOnly("mssql", poolVersion, usePartition, "", "", false, startDate, endDate, "", tempTableName, false, true, null);

			// The statement is prepared before the drop. dropTable overwrites m_sqlExceptionText,
			// so the creation text is stored again afterwards. Every SQLException from the drop is
			// ignored, not only a missing table.
			pstmtWrite  = m_writeCon.prepareStatement(creation);

			// drop if exists
			try {
				dropTable(tempTableName);
			} catch (SQLException exp){
				// Table does not exists
			}

			m_sqlExceptionText= creation;
			pstmtWrite.execute();

		} finally {
			if (pstmtWrite != null)
				pstmtWrite.close();
		}
	}

	public void mergePartitionFunction(int instance, String pfName) throws SQLException {

		Statement stmtAlter = null;

		try {
			StringBuffer query = new StringBuffer("ALTER PARTITION FUNCTION ~pf_name~() MERGE RANGE (~instance~)");

			query=StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query=StringUtil.findAndReplace(query, "~instance~", Integer.toString(instance));

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= query.toString();

			stmtAlter = m_writeCon.createStatement();

			m_logger.fine("Creating partition function:"+query.toString());
			stmtAlter.execute(query.toString());

			m_logger.finer("Partition "+pfName+ " created");

		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
	}

	public void dropTable(String tableName) throws SQLException {

		Statement stmtAlter = null;

		try {
			String dropText = "DROP TABLE "+tableName;

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= dropText;

			stmtAlter = m_writeCon.createStatement();
			stmtAlter.execute(dropText);

		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}

	}

	public HashtableLockManager getLockManager(){
		return m_lockManager;
	}

	/**
	 * Removes the data of the given instance partition by switching it
	 * into a temporary table and dropping that table
	 */
	public void dropPartition(String tableName,Timestamp startDate, Timestamp endDate, StatisticsTable statTable, int inst, String pfName) throws PssInternalException, SQLException {

		String tempTableName = "tmp_"+tableName;
		createTempTable(tempTableName, startDate, endDate, statTable);
		switchData(tableName, tempTableName, inst, pfName);
		dropTable(tempTableName);
	}
	/**
	 * This method returns the SQL exception text
	 * which makes it possible to include it in the log
	 */
	public String getSqlExceptionText()
	{
		return m_sqlExceptionText;
	}
	public static String getPSNameByPFName(String pfName){
		// "X_InstRangePF" gives "X_InstRangePScheme". A name without PF_NAME makes indexOf return
		// -1, and substring then throws StringIndexOutOfBoundsException.
		return pfName.substring( 0,pfName.indexOf(PF_NAME) )+PS_NAME;
	}
	public static final String PF_NAME = "_InstRangePF";
	public static final String PS_NAME = "_InstRangePScheme";

	/**
	  * Returns the Partition Function creation statement
	  * @param dbms - the name of the dbms
	  * @param version - the dbms version
	  * @param usePartitions - the use of partitions
	  * @param technologyCode - the name of the technology
	  * @param productCode - the name of the product
	  * @param delimiter - "\n" if executed by dbms creation script, "" otherwise
	  * @param indentation - The space which should precede the statement
	  * @param inScript - Indicates is the statement should be ended by DDML delimiter suffix
	  *
	  * @return the Partition Function creation statement
	  */
	public static String getPFCreateStmt(String dbms, String version, boolean usePartitions, String technologyCode, String productCode, String delimiter, String indentation, boolean inScript){
		if(isCompositePartition(version, dbms, usePartitions)){
			// Indentation is only used when the statement goes into a script.
			if(!inScript)
				indentation = "";
			// The IF NOT EXISTS guard lets a script run twice without failing. The delimiter
			// separates the guard from the statement it controls.
			StringBuffer query = new StringBuffer("IF ~NOT~ EXISTS (SELECT * FROM sys.partition_functions WHERE name = '~pf_name~') ");
			String pfName = productCode+"_"+technologyCode+PF_NAME;
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
			query.append(delimiter);
			query.append(indentation);
			query.append(CREATE_PF_STATEMENT);
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}
	private static final String VALID_PF_EXISTENCE = "IF ~NOT~ EXISTS (SELECT * FROM sys.partition_functions WHERE name = '~pf_name~') ";
	private static final String VALID_PS_EXISTENCE = "IF ~NOT~ EXISTS (SELECT * FROM sys.partition_schemes WHERE name = '~ps_name~') ";
	/**
	 * RANGE LEFT with no values creates a function with a single partition. Boundaries are added
	 * later by splitPartitionFunction, and each boundary belongs to the partition on its left.
	 */
	private static final String CREATE_PF_STATEMENT = "CREATE PARTITION FUNCTION ~pf_name~(int) AS RANGE LEFT FOR VALUES () ";
	/**
	 * RANGE RIGHT makes each boundary the inclusive lower bound of its partition. The values list
	 * is appended by getStsPFCreateStmt.
	 */
	private static final String CREATE_STS_PF_STATEMENT = "CREATE PARTITION FUNCTION ~pf_name~(datetime) AS RANGE RIGHT FOR VALUES ";
	private static final String CREATE_PS_STATEMENT = "CREATE PARTITION SCHEME ~ps_name~ AS PARTITION ~pf_name~ ALL TO (~fg_name~) ";
	private static final String DROP_PF_STATEMENT = "DROP PARTITION FUNCTION ~pf_name~";
	private static final String DROP_PS_STATEMENT = "DROP PARTITION SCHEME ~ps_name~";
	/**
	  * Returns the Partition Scheme creation statement
	  * @param dbms - the name of the dbms
	  * @param version - the dbms version
	  * @param usePartitions - the use of partitions
	  * @param technologyCode - the name of the technology
	  * @param productCode - the name of the product
	  * @param delimiter - "\n" if executed by dbms creation script, "" otherwise
	  * @param indentation - The space which should precede the statement
	  * @param inScript - Indicates is the statement should be ended by DDML delimiter suffix
	  *
	  * @return the Partition Scheme creation statement
	  */
	public static String getPSCreateStmt(String dbms, String version, boolean usePartitions, String technologyCode, String productCode, String delimiter, String indentation, boolean inScript){
		if(isCompositePartition(version, dbms, usePartitions)){
			if(!inScript)
				indentation = "";
			StringBuffer query = new StringBuffer(VALID_PS_EXISTENCE);
			String psName = productCode+"_"+technologyCode+PS_NAME;
			String pfName = productCode+"_"+technologyCode+PF_NAME;
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
			query.append(delimiter);
			query.append(indentation);
			query.append(CREATE_PS_STATEMENT);
			String fgName= null;
			// If the fgName is null, try to read the value from Registry impl
			fgName = DdmlFilesReader.getFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name");
			// Same file group resolution as addNextUseFileGroup. A missing value is cached as ""
			// and falls back to [PRIMARY].
			if ( fgName == null) {
				try {
					fgName = QuickRegistry.getValue("registry/products/pw/ddml/filegroups/stats-fg-name");
					if ( fgName == null)
						fgName = "";
					DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name", fgName);
				} catch (PssInternalException e) { }
			}
			if ( (fgName == null) || fgName.equals("DEFAULT") || fgName.equals("") )
				fgName = "[PRIMARY]";
			else
				fgName = "["+fgName+"]";
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			query = StringUtil.findAndReplace(query, "~fg_name~", fgName);
			query.append(delimiter);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}

	/**
	 * Returns the Partition Scheme drop statement.
	 * @param dbms
	 * @param version
	 * @param technologyCode
	 * @param productCode
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @return the Partition Scheme drop statement.
	 */
	public static String getPSDropStmt(String dbms, String version, String technologyCode, String productCode, String delimiter, String indentation, boolean inScript){
		// Unlike the create methods, this reads the partitions setting from ConnectionManager. A
		// failure there is logged, and "" is returned.
		if(isCompositePartition(version, dbms)){
			StringBuffer query = new StringBuffer(VALID_PS_EXISTENCE);
			String psName = productCode+"_"+technologyCode+PS_NAME;
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			// Removing ~NOT~ turns the guard into IF EXISTS, so dropping an absent scheme does
			// nothing. A scheme must be dropped before the function it uses.
			query = StringUtil.findAndReplace(query, "~NOT~", "");
			query.append(delimiter);
			query.append(indentation);
			query.append(DROP_PS_STATEMENT);
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			query.append(delimiter);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}

	/**
	 * Returns the Partition Function drop statement.
	 * @param dbms
	 * @param version
	 * @param technologyCode
	 * @param productCode
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @return the Partition Function drop statement.
	 */
	public static String getPFDropStmt(String dbms, String version, String technologyCode, String productCode, String delimiter, String indentation, boolean inScript){
		// Reads the partitions setting from ConnectionManager. The IF EXISTS guard makes dropping
		// an absent function do nothing.
		if(isCompositePartition(version, dbms)){
			StringBuffer query = new StringBuffer(VALID_PF_EXISTENCE);
			String pfName = productCode+"_"+technologyCode+PF_NAME;
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query = StringUtil.findAndReplace(query, "~NOT~", "");
			query.append(delimiter);
			query.append(indentation);
			query.append(DROP_PF_STATEMENT);
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query.append(delimiter);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}
	
	/**
	 * Unlike the other create methods, this does not check the dbms, version or partitions
	 * setting, and always returns a statement.
	 */
	public static String getStsPFCreateStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript){
		if(!inScript)
			indentation = "";
		// Truncates the current time to the whole hour by integer division. For example,
		// 10:37:12.500 in millis, divided by ONE_HOUR_MILLIS and multiplied back, gives
		// 10:00:00.000. That value becomes the first boundary of the hourly function.
		long firstPartition = PsDateFormat.getTimestampGMT(System.currentTimeMillis()).getTime()/ONE_HOUR_MILLIS * ONE_HOUR_MILLIS;
		Timestamp firstPartitionLimit = new Timestamp(firstPartition);
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(firstPartition);
		// The last boundary is the next calendar day at 01:00:00.000 in the JVM default time zone.
		// A first boundary of 10:00 gives a last boundary of 01:00 the next day, so the loop emits
		// 16 hourly values.
		cal.add(Calendar.DATE,	1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp lastPartitionLimit = new Timestamp(cal.getTimeInMillis());

		StringBuffer limitsStr = new StringBuffer("(");
		Timestamp currentPartLimit = firstPartitionLimit;
		// Both ends are included. The closing parenthesis is written only when a step equals the
		// last boundary exactly, so the two boundaries must lie a whole number of hours apart.
		while(!currentPartLimit.after(lastPartitionLimit)){
			if(currentPartLimit.equals(lastPartitionLimit))
				limitsStr.append("'"+currentPartLimit+"')");
			else
				limitsStr.append("'"+currentPartLimit+"',");
			currentPartLimit = new Timestamp(currentPartLimit.getTime()+ONE_HOUR_MILLIS);
		}
		
		StringBuffer query = new StringBuffer("IF ~NOT~ EXISTS (SELECT * FROM sys.partition_functions WHERE name = '~pf_name~') ");
		String pfName = tableName + "_PARTITION_FUNC";
		query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
		query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
		query.append(delimiter);
		query.append(indentation);
		query.append(CREATE_STS_PF_STATEMENT);
		query.append(limitsStr.toString());
		query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
		if(inScript)
			query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
		return query.toString();
	}
	public static String getStsPSCreateStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript){
		if(!inScript)
			indentation = "";
		StringBuffer query = new StringBuffer(VALID_PS_EXISTENCE);
		// These names must match the function name built in getStsPFCreateStmt, or the scheme
		// refers to a function that does not exist.
		String psName = tableName + "_PARTITION_SCHEMA";
		String pfName = tableName + "_PARTITION_FUNC";
		query = StringUtil.findAndReplace(query, "~ps_name~", psName);
		query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
		query.append(delimiter);
		query.append(indentation);
		query.append(CREATE_PS_STATEMENT);
		String fgName= null;
		// If the fgName is null, try to read the value from Registry impl
		fgName = DdmlFilesReader.getFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name");
		// Same file group resolution as addNextUseFileGroup. A missing value is cached as "" and
		// falls back to [PRIMARY].
		if ( fgName == null) {
			try {
				fgName = QuickRegistry.getValue("registry/products/pw/ddml/filegroups/stats-fg-name");
				if ( fgName == null)
					fgName = "";
				DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name", fgName);
			} catch (PssInternalException e) { }
		}
		if ( (fgName == null) || fgName.equals("DEFAULT") || fgName.equals("") )
			fgName = "[PRIMARY]";
		else
			fgName = "["+fgName+"]";
		query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
		query = StringUtil.findAndReplace(query, "~ps_name~", psName);
		query = StringUtil.findAndReplace(query, "~fg_name~", fgName);
		query.append(delimiter);
		if(inScript)
			query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
		return query.toString();
	}
	/**
	 * One hour is 3,600,000 ms.
	 */
	private static final long ONE_HOUR_MILLIS = 60l*60l*1000l;
	
	/**
	 * This method splits the partition function range value
	 * @throws PssInternalException 
	 */
	public void splitPartitionFunction(String dateStrValue, String pfName) throws PssInternalException, SQLException
	{
		Statement stmtAlter = null;

		try {
			
			StringBuffer query = new StringBuffer("alter partition function ~pf_name~() split range ('~datetime~')");
			query=StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query=StringUtil.findAndReplace(query, "~datetime~", dateStrValue);

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= query.toString();
			stmtAlter = m_writeCon.createStatement();
			m_logger.fine("Split partition function:"+query.toString());

			// For the job history function, the split runs in one batch that opens a transaction,
			// takes an exclusive lock on PW_PWJH_JOB_HISTORY, splits and commits. Rows in that
			// table cannot change while the boundary moves.
			if(pfName.equals("PW_PW_PWJH"+NON_STATISTIC_PF_NAME)){
				try{
					StringBuffer lockQuery = new StringBuffer(LOCK_TABLE_PW_PWJH_JOB_HISTORY);
					lockQuery.append(query);
					lockQuery.append(" COMMIT ");
					stmtAlter.execute(lockQuery.toString());
				}catch(SQLException exp){
					// Rolls back the transaction opened by BEGIN TRAN, so a failed split does not
					// leave the table lock held. The exception is rethrown and then passes through
					// the PF_ALREADY_EXISTS check below.
					m_writeCon.rollback();
					throw exp;
				}
			}else
				stmtAlter.execute(query.toString());

			m_logger.finer("Partition "+pfName+ " created");

		} catch (SQLException e) {
			// If partition function already exists we catch the SQLException.
			if(e.getErrorCode() == PF_ALREADY_EXISTS)
				return;
			throw e;
		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
	}
	public static final int PF_ALREADY_EXISTS = 7721;

	public void mergePartitionFunction(String dateStrValue, String pfName) throws SQLException {

		Statement stmtAlter = null;

		try {
			StringBuffer query = new StringBuffer("ALTER PARTITION FUNCTION ~pf_name~() MERGE RANGE ('~datetime~')");

			query=StringUtil.findAndReplace(query, "~pf_name~", pfName);
			// The space is replaced with 'T' so the Timestamp.toString form is sent as an ISO 8601
			// literal.
			query=StringUtil.findAndReplace(query, "~datetime~", dateStrValue.replace(' ', 'T'));

			// This value is used to print the sql statement which generates an exeption.
			m_sqlExceptionText= query.toString();

			stmtAlter = m_writeCon.createStatement();

			m_logger.fine("Merge partition function:"+query.toString());
			stmtAlter.execute(query.toString());

			m_logger.finer("Partition "+pfName+ " merged");

		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
	}
	
	/**
	  * Returns the new Partition Function creation statement
	  * @param dbms - the name of the dbms
	  * @param version - the dbms version
	  * @param usePartitions - the use of partitions
	  * @param pfName - partitin function name 
	  * @param delimiter - "\n" if executed by dbms creation script, "" otherwise
	  * @param indentation - The space which should precede the statement
	  * @param inScript - Indicates is the statement should be ended by DDML delimiter suffix
	  *
	  * @return the Partition Function creation statement
	  */
	public static String getNonStatisticPFCreateStmt(String dbms, String version, boolean usePartitions, String pfName, String delimiter, String indentation, boolean inScript){
		if(isCompositePartition(version, dbms, usePartitions)){
			if(!inScript)
				indentation = "";
			StringBuffer query = new StringBuffer("IF ~NOT~ EXISTS (SELECT * FROM sys.partition_functions WHERE name = '~pf_name~') ");
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
			query.append(delimiter);
			query.append(indentation);
			query.append(CREATE_NON_STATISTIC_PF_STATEMENT);
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}
	
	/**
	  * Returns the Partition Scheme creation statement
	  * @param dbms - the name of the dbms
	  * @param version - the dbms version
	  * @param usePartitions - the use of partitions
	  * @param pfName - partition function name 
	  * @param psName - partition scheme name 
	  * @param delimiter - "\n" if executed by dbms creation script, "" otherwise
	  * @param indentation - The space which should precede the statement
	  * @param inScript - Indicates is the statement should be ended by DDML delimiter suffix
	  *
	  * @return the Partition Scheme creation statement
	  */
	public static String getNonStatisticPSCreateStmt(String dbms, String version, boolean usePartitions, String pfName, String psName, String delimiter, String indentation, boolean inScript){
		if(isCompositePartition(version, dbms, usePartitions)){
			if(!inScript)
				indentation = "";
			StringBuffer query = new StringBuffer(VALID_PS_EXISTENCE);
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			query = StringUtil.findAndReplace(query, "~NOT~", "NOT");
			query.append(delimiter);
			query.append(indentation);
			query.append(CREATE_PS_STATEMENT);
			String fgName= null;
			// If the fgName is null, try to read the value from Registry impl
			fgName = DdmlFilesReader.getFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name");
			// Same file group resolution as addNextUseFileGroup. A missing value is cached as ""
			// and falls back to [PRIMARY].
			if ( fgName == null) {
				try {
					fgName = QuickRegistry.getValue("registry/products/pw/ddml/filegroups/stats-fg-name");
					if ( fgName == null)
						fgName = "";
					DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name", fgName);
				} catch (PssInternalException e) { }
			}
			if ( (fgName == null) || fgName.equals("DEFAULT") || fgName.equals("") )
				fgName = "[PRIMARY]";
			else
				fgName = "["+fgName+"]";
			query = StringUtil.findAndReplace(query, "~pf_name~", pfName);
			query = StringUtil.findAndReplace(query, "~ps_name~", psName);
			query = StringUtil.findAndReplace(query, "~fg_name~", fgName);
			query.append(delimiter);
			if(inScript)
				query.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
			return query.toString();
		}
		return "";
	}
	
	private static final String CREATE_NON_STATISTIC_PF_STATEMENT = "CREATE PARTITION FUNCTION ~pf_name~(DATETIME) AS RANGE LEFT FOR VALUES () ";
	/** the split query of the non statistic partition function. */
	private final String SPLIT_NON_STATISTIC_PF_QUERY = "alter partition function ~pf_name~() split range ('~datetime~')";
	/**
	 * The WHERE 1=2 filter returns no rows, but TABLOCKX still takes an exclusive table lock. The
	 * lock is held until the COMMIT that the caller appends after the split.
	 */
	private final String LOCK_TABLE_PW_PWJH_JOB_HISTORY = "BEGIN TRAN SELECT TOP 1 * FROM PW_PWJH_JOB_HISTORY WITH(TABLOCKX) WHERE 1=2 ";
	private final String MERGE_NON_STATISTIC_PF_QUERY = "ALTER PARTITION FUNCTION ~pf_name~() MERGE RANGE ('~datetime~')";

	/**
	 * The order matters. The temp table is created first (any existing one is dropped), the
	 * partition's rows are switched out, and the temp table is dropped with them. The boundary is
	 * merged last, so the merged range is already empty.
	 */
	public void dropPartition(NonStatisticsTable nonStatTable,String pfName, Timestamp partitionValue) throws PssInternalException, SQLException {
		String tempTableName = "tmp_"+nonStatTable.getName();
		createTempTable(tempTableName, nonStatTable);
		switchData(nonStatTable.getName(), tempTableName, partitionValue, pfName);
		dropTable(tempTableName);
		// The boundary is passed as Timestamp.toString output. mergePartitionFunction converts it
		// to ISO 8601 form.
		mergePartitionFunction(partitionValue.toString(), pfName);
	}
	
	/**
	 * Switches the partition holding the given time value
	 *
	 */
	private void switchData(String fromTable, String toTable, Object partitionValue, String pfName) throws SQLException {

		Statement stmtAlter = null;

		try {
			// No PARTITION clause is given for the target, so the target must be an unpartitioned
			// table. createTempTable for non-statistic tables builds it with usePartition false.
			StringBuffer query = new StringBuffer("ALTER TABLE ~from_table_name~ SWITCH PARTITION ~part_id~ TO ~to_table_name~ ");

			query=StringUtil.findAndReplace(query, "~from_table_name~", fromTable);
			// The cast fails with ClassCastException for anything but a Timestamp. Replacing the
			// space with 'T' turns Timestamp.toString output into ISO 8601 form, which SQL Server
			// reads the same under any date format setting.
			query=StringUtil.findAndReplace(query, "~part_id~", getPartitionId(((Timestamp)partitionValue).toString().replace(' ', 'T'), pfName));
			query=StringUtil.findAndReplace(query, "~to_table_name~", toTable);
			m_sqlExceptionText= query.toString();

			stmtAlter = m_writeCon.createStatement();
			stmtAlter.execute(query.toString());

		} finally {
			if (stmtAlter != null)
				stmtAlter.close();
		}
	}
	
	/**
	 * Same as the int form, but the value is quoted as a string literal. Date D with pfName X
	 * gives "$partition.X('D')".
	 */
	private String getPartitionId(String date, String pfName){
		StringBuffer sb = new StringBuffer("$partition.");
		sb.append(pfName);
		sb.append("('");
		sb.append(date);
		sb.append("')");
		return sb.toString();

	}
	/**
	*  When creating a table with partition I use this method as a wrapper for creating one table.
	*/
	public void createTempTable(String tempTableName, NonStatisticsTable nonStatTable)
	throws SQLException, PssInternalException
	{
		PreparedStatement pstmtWrite = null;
	
		try {
	
			String poolVersion = ((ConnectionTimestamp)m_writeCon).getPoolVersion();
			
			String creation;
			creation = nonStatTable.getDBMSSpecificDDLTableOnly("mssql", poolVersion, false, "", "", false, "", tempTableName, false, true, null);
	
			pstmtWrite  = m_writeCon.prepareStatement(creation);
	
			// drop if exists
			try {
				dropTable(tempTableName);
			} catch (SQLException exp){
				// Table does not exists
			}
			m_sqlExceptionText= creation;
			pstmtWrite.execute();
	
		} finally {
			if (pstmtWrite != null)
				pstmtWrite.close();
		}
	}
	/**
	 * the name of the non statistc partition function
	 */
	public static final String NON_STATISTIC_PF_NAME = "_TimeRangePF";
	/**
	 * the name of the non statistc partition scheme
	 */
	public static final String NON_STATISTIC_PS_NAME = "_TimeRangePScheme";
	private static final String SWITCH_NON_STATISTIC_PARTITION_QUERY =
			"ALTER TABLE ~from_table_name~ SWITCH PARTITION ~part_id~ TO ~to_table_name~ ";
	private static final String STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/stats-fg-name";

}
