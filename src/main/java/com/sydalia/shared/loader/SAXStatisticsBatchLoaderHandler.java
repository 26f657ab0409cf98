/*
 * Loads statistics rows delivered by a SAX parse into a database table through a batched prepared
 * INSERT, leaving driver and batching details to subclasses through the abstract hooks. Once the
 * column names are known, handleEndOfColumns adds the computed columns and prepares the statement.
 * Then, for each row, handleEndOfRow filters it in saveInformation, may commit, fills the computed
 * values, binds the row and batches it. For availability tables it also inserts rows for missed
 * downtime slices. performCommit flushes the batch, creates partitions, copies from a separate
 * load table when one is used, records the loaded time ranges and commits.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.downtime.DownTimeCache;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.pw.TimestampController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public abstract class SAXStatisticsBatchLoaderHandler extends SAXLoadHandler
{
	protected PreparedStatement pstmt = null;
	/**
	 * Rows added to the batch since the last successful commit, filled-hole rows included;
	 * performCommit adds it to the job history's processed count and resets it.
	 */
	protected int rowsCounter = 0;
	/**
	 * Replaced by the constructor's batchSize argument; not read in this class.
	 */
	protected int m_batchSize = 100;
	/**
	 * Starts at -1, so the first row's instance differs from it and triggers the instance-change
	 * handling in saveInformation, unless that row's instance is itself -1.
	 */
	protected int instanceId = -1;
	protected HourGroupsManager hgm = null;
	protected DownTimeCache dtc = null;
	protected StringBuffer sqlText = null;
	/**
	 * Range information per instance id for rows batched since the last commit. With a commit
	 * interval other than SINGLE_COMMIT it is cleared on each instance change, so it then holds at
	 * most one entry.
	 */
	protected Hashtable<Integer, LoadedInstanceInformation> LoadedInstances = new Hashtable<Integer, LoadedInstanceInformation>();

	/**
	 * Snapshot of valuesList taken once all columns are known; it is restored before every row so
	 * the computed columns start from the same values.
	 */
	protected ArrayList<String> defaultsList = new ArrayList<String>();
	protected int instanceIdColumnIndex = 0;
	protected int timestampColumnIndex = 0;

	/**
	 * Timestamp of the row being handled; saveInformation sets it, and the value-filling and
	 * hole-filling steps read it.
	 */
	protected Timestamp currentTime = null;
	/**
	 * Range information of the current row's instance. performCommit and closeHandler also use it
	 * as a loop variable and leave it at the last entry they enumerate.
	 */
	protected LoadedInstanceInformation lii = null;

	/**
	 * saveInformation parses these from the row's real availability and unavailability columns;
	 * they are copied into the with-downtime columns when the slice is not in downtime.
	 */
	protected int currentRealAvail = -1;
	protected int currentRealUnavail = -1;
	protected static final String PWHG_ID = "_PWHG_ID";
	protected static final String PWII_ID = "_PWII_INSTANCE_ID";
	protected static final String TIMESTAMP = "_TIMESTAMP";
	protected static final String RECIEVED_TIMESTAMP = "_RECIEVED_TIMESTAMP";
	protected static final String REAL_AVAILABILITY_COL = "_REAL_AVAILABILITY_AVG";
	protected static final String AVAIL_WITH_DOWNTIME_COL = "_AVAIL_WITH_DOWNTIME_AVG";
	protected static final String REAL_UNAVAILABILITY_COL = "_REAL_UNAVAILABILITY_SUM";
	protected static final String UNAVAIL_WITH_DOWNTIME_COL = "_UNAVAIL_WITH_DOWNTIME_SUM";

	/**
	 * These are initialised after the superclass constructor has run, so they use the
	 * tableShortCut it set; a shortcut X gives X_PWHG_ID.
	 */
	protected String recievedTimestampColumnName = tableShortCut + RECIEVED_TIMESTAMP;
	protected String hourGroupColumnName = tableShortCut + PWHG_ID;
	protected String instanceIdColumnName = tableShortCut + PWII_ID;
	protected String timestampColumnName = tableShortCut + TIMESTAMP;
	protected String realAvailColumnName = tableShortCut + REAL_AVAILABILITY_COL;
	protected String availWithDownTimeColumnName = tableShortCut + AVAIL_WITH_DOWNTIME_COL;
	protected String realUnavailColumnName = tableShortCut + REAL_UNAVAILABILITY_COL;
	protected String unavailWithDownTimeColumnName = tableShortCut + UNAVAIL_WITH_DOWNTIME_COL;

	/**
	 * Positions in columnsList and valuesList of the computed columns, set by
	 * addAdditionalColumnsNames; -1 means the column is not in use.
	 */
	private int hourGroupIdColumnIndex = -1;
	private int availWithDownTimeColumnIndex = -1;
	private int realAvailColumnIndex = -1;
	private int unavailWithDownTimeColumnIndex = -1;
	private int realUnavailColumnIndex = -1;
	private int recievedTimestampIndex = -1;
	/**
	 * Taken once per handler, so every row this handler loads carries the same received time,
	 * except filled holes, which get their own slice time.
	 */
	private final String recievedTimestamp = (new Timestamp(I3Time.getTime())).toString();

	protected TimeZone tz = TimeZone.getDefault();
	/**
	 * Static, so the seven-year cutoff is fixed when the class is initialised, not per load;
	 * saveInformation skips rows older than it.
	 */
	protected static Timestamp minDateToLoad = DateUtil.addYearsTimeStamp(new Timestamp(I3Time.getTime()), -7);

	private static final String GET_TABLE_RANGE_INFO				= "SELECT PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";
	private static final String PWTR_END_TIMESTAMP					= "PWTR_END_TIMESTAMP";
	private static final String GET_TECH_OF_INSTANCE				= "SELECT INCE_INTE_CODE FROM PS_INCE_INSTANCE WHERE INCE_ID = ?";
	private static final String INCE_INTE_CODE						= "INCE_INTE_CODE";
	/**
	 * Slice lengths used by fillHoles: 900000 ms by default and 300000 ms for the SP technology
	 * code.
	 */
	private static final int MillisInTimeslice15 				= 15*60*1000;	// 15 minutes
	private static final int MillisInTimeslice5 					= 5*60*1000;	// 5 minutes
	private Timestamp m_endTime = null;
	/** the end of the times loaded for the instance before the current row (in the table range at the next commit) */
	private Timestamp m_loadedEndTime = null;
	private String m_techCode = "";
	
	/**
	 * Gets the shared hour-group manager and downtime cache; any failure getting the cache is
	 * wrapped in a PssInternalException with message 2050087.
	 */
	public SAXStatisticsBatchLoaderHandler(Connection conn, int commitInterval, int batchSize,
											Table table, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName)
												throws PssInternalException, ConnectionPoolException
	{
		super(conn, commitInterval, table, ignoreDups, ignoreForeign, jh, poolName);
		m_batchSize = batchSize;
		hgm = HourGroupsManager.getInstance();

		try
		{
			dtc = DownTimeCache.getInstance();
		}
		catch (Exception ex)
		{
			throw new PssInternalException(log.getMSGTranslation("2050087", null, null),ex);
		}
	}

	/**
	 * Called after each row's values are collected. saveInformation must run first because it sets
	 * currentTime, instanceId and lii, which the later steps read. doExecute runs before binding,
	 * so a commit on an hour change flushes the earlier rows without this one. Skipped rows still
	 * reset the values list.
	 */
	public void handleEndOfRow() throws SQLException,PssInternalException
	{
		int counter = 0;
		int valSize = 0;
		
		if (saveInformation())
		{
			doExecute();
			addAdditionalColumnsValues();
			valSize = valuesList.size();
			while (counter < valSize)
			{
				try
				{
					// Parameters are bound 1-based in column order, so valuesList, typesList and
					// columnsList must stay aligned. A NumberFormatException leaves counter on the
					// failing column, and the message names its value, type and column and the
					// table.
					DBUtilities.addVarToStatement(dbmsType,pstmt,counter+1,valuesList.get(counter),typesList.get(counter));
					counter++;
				}
				catch (NumberFormatException nfe)
				{
					throw new PssInternalException(log.getMSGTranslation("2050081",null,new Object[]{valuesList.get(counter),typesList.get(counter),columnsList.get(counter),m_table.getName()}));
				}
			}
			if (m_ignoreDups)
			{
				// Binds the extra parameters of the duplicate-filtering statement after the column
				// values.
				addDuplicateColumns(pstmt);
			}
			rowsCounter++;
			// Hands the bound row to the subclass to add to the batch.
			dbmsBatchUpdate();
		}
		resetDefaultValues();
	}

	/**
	 * Runs once after the column names are parsed: it adds the computed columns, prepares the
	 * statement, then locks the column list so columnsList keeps the layout the statement was
	 * built for.
	 */
	public void handleEndOfColumns() throws SQLException, PssInternalException
	{
		addAdditionalColumnsNames();
		buildSQLText();
		// once finished with adding columns , make sure no additional columns are added!
		isColumnListFull = true;
	}

	private void resetDefaultValues()
	{
		valuesList.clear();
		valuesList.addAll(defaultsList);
		resetColumnCounter();
	}

	/**
	 * Non-summary tables get a computed hour group column, while summary tables are expected to
	 * carry one. Availability tables must carry real availability and get an
	 * availability-with-downtime column. They get an unavailability-with-downtime column only when
	 * real unavailability is present.
	 */
	private void addAdditionalColumnsNames()throws SQLException,PssInternalException
	{
		if (!(m_table instanceof SummaryTable))
		{
			hourGroupIdColumnIndex = addAdditionalColumn(hourGroupColumnName,"INTEGER", 4);
		}
		else
		{
			// for summary table the column already exists
			hourGroupIdColumnIndex = columnsList.indexOf(hourGroupColumnName);
			if (hourGroupIdColumnIndex < -1)
			{
				throw new PssInternalException("ERROR _PWHG_ID column was not received for summary table");
			}
		}

		// add the time at which the data was received
		recievedTimestampIndex = addAdditionalColumn(recievedTimestampColumnName,"TIMESTAMP",0);
		
		// add columns related to availability
		if (m_table.getTableType().equals("AVAILABILITY"))
		{
			realAvailColumnIndex = columnsList.indexOf(realAvailColumnName);
			if (realAvailColumnIndex < 0)
			{
				throw new PssInternalException("ERROR _REAL_AVAILABILITY_AVG column was not received for availability table");
			}
			availWithDownTimeColumnIndex = addAdditionalColumn(availWithDownTimeColumnName,"INTEGER", 3);
			realUnavailColumnIndex = columnsList.indexOf(realUnavailColumnName);
			if (realUnavailColumnIndex > -1)
			{
				unavailWithDownTimeColumnIndex = addAdditionalColumn(unavailWithDownTimeColumnName,"INTEGER", 3);
			}
		}
		addDbmsAdditionalColumnsNames();

		// The snapshot is taken after the DBMS-specific columns are added, so each per-row reset
		// restores those too.
		defaultsList.clear();
		defaultsList.addAll(valuesList);
	}

	/**
	 * Returns the local offset from GMT at the given instant: the raw offset, plus one fixed hour
	 * when daylight time applies. A zone at +1h in daylight time gives 7200000.
	 */
	public long getOffset(long millis)
	{
		long ret = tz.getRawOffset();

		if (tz.inDaylightTime(new Date(millis)))
		{
			ret += 60 * 60 * 1000;
		}

		return ret;
	}

	/**
	 * For availability tables, missed downtime slices are written first. Then
	 * availability-with-downtime gets 100 in downtime, else the real value: real 87 gives 87
	 * outside downtime and 100 inside, where unavailability-with-downtime is set to null.
	 */
	private void addAdditionalColumnsValues() throws SQLException,PssInternalException
	{
		int hgId = 0;
		long millis = currentTime.getTime();
		String dt = "100";
		String unavaildt = null;
		long millisOffset = 0;
		
		// for availability tables have to fill up the missing values and check if current slice is down time
		if (m_table.getTableType().equals("AVAILABILITY"))
		{
			fillHoles();
			try
			{
				if (!dtc.isSliceInDownTime(instanceId, currentTime))
				{
					dt = String.valueOf(this.currentRealAvail);
					if (this.unavailWithDownTimeColumnIndex > -1)
					{
						unavaildt = String.valueOf(this.currentRealUnavail);
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure of the downtime check aborts the row with message 2050088.
				throw new PssInternalException(log.getMSGTranslation("2050088", null, null),ex);
			}
			valuesList.set(this.availWithDownTimeColumnIndex, dt);
			if (this.unavailWithDownTimeColumnIndex > -1)
			{
				valuesList.set(this.unavailWithDownTimeColumnIndex, unavaildt);
			}
		}

		if (!(m_table instanceof SummaryTable))
		{
			String tableSuffix = m_table.getSuffix();
			
			// Daily, weekly and monthly tables (suffix D, W or M) look up the hour group from GMT
			// time; other tables shift the time to local time first.
			if (!tableSuffix.equalsIgnoreCase("D") && !tableSuffix.equalsIgnoreCase("W") && 
					!tableSuffix.equalsIgnoreCase("M"))
		    {
		    	millisOffset = getOffset(millis);
		    }
			hgId = hgm.getHourGroupIdOfGMT(millis+millisOffset);
			valuesList.set(this.hourGroupIdColumnIndex,Integer.toString(hgId));
		}
		valuesList.set(this.recievedTimestampIndex, this.recievedTimestamp);
		
		addDbmsAdditionalColumnsValues();
	}

	/**
	 * Description -
	 * This method fills the holes in the availability table.
	 * For every missing timeslice since the last loaded time that falls in downtime, a row is inserted with
	 * availWithDowntime 100, the missing timeslice time and the hour group calculated by the timeslice.
	 */
	private void fillHoles() throws SQLException, PssInternalException
	{
		PreparedStatement pstmtRange = null;
		PreparedStatement pstmtTech = null;
		ResultSet rsRange = null;
		ResultSet rsTech = null;
		
		try
		{
			// Get the last time that was loaded for this instance and table
			pstmtRange = m_conn.prepareStatement(GET_TABLE_RANGE_INFO);
			pstmtRange.setInt(1, instanceId);
			pstmtRange.setString(2, m_table.m_name);
			rsRange = pstmtRange.executeQuery();
			
			// Without a stored range row, or with a null end time, nothing is filled.
			if (rsRange.next())
			{
				this.m_endTime = rsRange.getTimestamp(PWTR_END_TIMESTAMP);
				
				if (this.m_endTime != null)
				{
					// Uses 15-minute slices unless the instance's technology code is SP (any
					// case), which uses 5-minute slices.
					int MillisInTimeslice = MillisInTimeslice15;
					// Need to check the timeslice of technology
					pstmtTech = m_conn.prepareStatement(GET_TECH_OF_INSTANCE);
					pstmtTech.setInt(1, instanceId);
					rsTech = pstmtTech.executeQuery();
					
					if (rsTech.next())
					{
						m_techCode = rsTech.getString(INCE_INTE_CODE);
						if (m_techCode.equalsIgnoreCase("SP"))
						{
							MillisInTimeslice = MillisInTimeslice5;
						}
					}
					
					long currentTimeInMillis = currentTime.getTime();
					// Starts from the later of the stored range end and the end loaded earlier in
					// this run, which saveInformation records before adding the current row's
					// time. This way slices already batched since the last commit are not inserted
					// again.
					long m_endTimeInMillis = Math.max(m_endTime.getTime(), m_loadedEndTime == null ? 0 : m_loadedEndTime.getTime());
					int hgId = 0;
					List<String> valuesListOriginal = null;
					
					if ((currentTimeInMillis - m_endTimeInMillis) > MillisInTimeslice)
					{
						// keep the original values
						valuesListOriginal = new ArrayList<String>(valuesList);
						// Fills each slice strictly between the last end and the current time.
						// With 15-minute slices, end 10:00 and current 10:50, it checks 10:15,
						// 10:30 and 10:45; 11:00 fails the condition.
						while (m_endTimeInMillis + MillisInTimeslice < currentTimeInMillis)
						{
							// Advance to the next timeslice
							m_endTimeInMillis += MillisInTimeslice;
							// Only timeslices in downtime are filled
							try
							{
								// Slices outside downtime are skipped. If the check throws, the
								// failure is logged and the slice is filled as if it were in
								// downtime.
								if (!dtc.isSliceInDownTime(instanceId, new Timestamp(m_endTimeInMillis)))
								{
									continue;
								}
							}
							catch (Exception e) 
							{
								log.log(Level.SEVERE, "Unable to check isSliceInDownTime for instance: " + instanceId + " and timeslice: " + new Timestamp(m_endTimeInMillis), e);
							}
							// update time
							valuesList.set(timestampColumnIndex,new Timestamp(m_endTimeInMillis).toString());
							// update availability to 100 
							valuesList.set(this.availWithDownTimeColumnIndex,"100");
							// update the received timestamp to the new timeslice 
							valuesList.set(this.recievedTimestampIndex, new Timestamp(m_endTimeInMillis).toString());
							// update HG
							hgId = hgm.getHourGroupIdOfGMT(m_endTimeInMillis + getOffset(m_endTimeInMillis));
							// Unlike addAdditionalColumnsValues, this applies the local offset
							// whatever the table suffix.
							valuesList.set(this.hourGroupIdColumnIndex,Integer.toString(hgId));
							 
							// The DBMS-specific values are recomputed for the hole; every other
							// column keeps the current row's value.
							addDbmsAdditionalColumnsValues();
							
							int counter = 0;
							// Inserting the current row to the DB
							while (counter < valuesList.size())
							{
								try
								{
									DBUtilities.addVarToStatement(dbmsType,pstmt,counter+1,valuesList.get(counter),typesList.get(counter));
									counter++;
								}
								catch (NumberFormatException nfe)
								{
									throw new PssInternalException(log.getMSGTranslation("2050081",null,new Object[]{valuesList.get(counter),typesList.get(counter),columnsList.get(counter),m_table.getName()}));
								}
							} // check duplicate
							if (m_ignoreDups)
							{
								addDuplicateColumns(pstmt);
							}
							rowsCounter++;
							// Extends the instance's loaded range to the filled slice so the next
							// commit records it.
							lii.updateTime(new Timestamp(m_endTimeInMillis));
							dbmsBatchUpdate();
						}
						//Update valuesList
						valuesList.clear();
						// Restores the current row's values for addAdditionalColumnsValues;
						// valuesList now refers to a new list.
						valuesList = new ArrayList<String>(valuesListOriginal);
					}
				}
			}
		}
		catch (SQLException sqle)
		{
			log.log(Level.SEVERE, "Unable to get a result for the query", sqle);
			// Query failures are logged and rethrown; the finally block closes the statements and
			// result sets.
			throw sqle;
		}
		finally
		{
			if (pstmtRange != null)
			{
				pstmtRange.close();
			}
			if (rsRange != null)
			{
				rsRange.close();
			}
			if (pstmtTech != null)
			{
				pstmtTech.close();
			}
			if (rsTech != null) 
			{
				rsTech.close();
			}
		}
	}

	
	/**
	 * Decides whether the current row is stored and updates the per-instance state the rest of the
	 * row handling reads. It returns false for rows older than minDateToLoad. Unless committing
	 * once at the end, it also returns false for rows in an hour the instance already loaded.
	 */
	private boolean saveInformation() throws SQLException, PssInternalException
	{
		boolean save = true;
		int currInstance;
		String value;

		value = valuesList.get(this.timestampColumnIndex);
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
		// IllegalArgumentException otherwise.
		currentTime = Timestamp.valueOf(value);
		if (currentTime.before(minDateToLoad))
		{
			log.fine("not loading record with timestamp: " + currentTime + " because it before: " + minDateToLoad);
			return false;
		}

		if (m_table.getTableType().equals("AVAILABILITY"))
		{
			// Parsed here so addAdditionalColumnsValues can copy them; a non-numeric value throws
			// NumberFormatException.
			currentRealAvail = Integer.parseInt(valuesList.get(realAvailColumnIndex));
			if (realUnavailColumnIndex > -1)
			{
				currentRealUnavail = Integer.parseInt(valuesList.get(realUnavailColumnIndex));
			}
		}
		if (!m_table.getTableType().equals("ENVIRONMENT"))
		{
			value = valuesList.get(this.instanceIdColumnIndex);
			currInstance = Integer.parseInt(value);
		}
		else
		{
			// Environment tables have no instance column, so all their rows count as instance 0.
			currInstance = 0;
		}
		if (currInstance != instanceId)
		{
			instanceId = currInstance;
			// On an instance change (unless SINGLE_COMMIT), the previous instance's pending rows
			// are committed and its range closed before its entry is dropped. With SINGLE_COMMIT,
			// entries for all instances are kept until the end.
			if (lii != null && m_commitInterval != SINGLE_COMMIT)
			{
				lii.updatePrevTime();
				if (rowsCounter > 0)
				{
					performCommit();
				}
				lii.closeTableRange();
				LoadedInstances.clear();
			}
			// change instanceId in jobHistory
			m_jh.setInstanceId(currInstance);
		}
		if ((lii = LoadedInstances.get(new Integer(instanceId)))==null)
		{
			lii = new LoadedInstanceInformation(m_conn,m_table.getName(),instanceId);
			LoadedInstances.put(new Integer(instanceId),lii);
		}
		save = true;
		// A row in an hour already loaded for this instance is skipped. Otherwise the instance's
		// end before this row is kept for fillHoles, and the range is extended to this row's time.
		if (m_commitInterval != SINGLE_COMMIT
		    && lii.isHourLoaded(currentTime))
		{
			save = false;
		}
		else
		{
			save = true;
			m_loadedEndTime = lii.getEndTime();
			lii.updateTime(currentTime);
		}
		return save;
	}

	/**
	 * Prepares the statement, then locates the instance id and timestamp columns; a missing
	 * required column raises message 2050089 naming it. Environment tables are not checked for an
	 * instance column.
	 */
	protected void buildSQLText() throws SQLException,PssInternalException
	{
		if (m_ignoreDups)
		{
			buildDuplicateSQLText();
		}
		else
		{
			buildNoDuplicateSQLText();
		}
		log.fine("the sql text to perform : " + sqlText.toString());
		pstmt = m_conn.prepareStatement(sqlText.toString());
		setDriverBatchParameters();

		// environment tables have no instance id column
		if (!m_table.getTableType().equals("ENVIRONMENT"))
		{
			instanceIdColumnIndex = columnsList.indexOf(instanceIdColumnName);
			if (instanceIdColumnIndex < 0)
			{
				throw new PssInternalException(log.getMSGTranslation("2050089",null,new Object[]{instanceIdColumnName}));
			}
		}
		timestampColumnIndex = columnsList.indexOf(timestampColumnName);
		if (timestampColumnIndex <0)
		{
			throw new PssInternalException(log.getMSGTranslation("2050089",null,new Object[]{timestampColumnName}));
		}
	}

	/**
	 * Builds a plain insert over all columns: columns A, B and C give INSERT INTO T (A,B,C) VALUES
	 * (?,?,?), with T the load table name.
	 */
	protected void buildNoDuplicateSQLText() throws SQLException
	{
		String columnName;
		String vars = "";

		sqlText = new StringBuffer();

		sqlText.append("INSERT INTO ");
		sqlText.append(tableName);
		sqlText.append(" (");

		for (int counter=0;counter<columnsList.size();counter++)
		{
			columnName = columnsList.get(counter);
			if (counter<columnsList.size()-1)
			{
				sqlText.append(columnName + ",");
				vars += "?,";
			}
			else
			{
				sqlText.append(columnName);
				vars += "?";
			}
		}
		sqlText.append(") VALUES (");
		sqlText.append(vars);
		sqlText.append(")");
	}

	/**
	 * Selects the bound values from a subquery on PW_PWGI_GENERAL_INFORMATION, so the
	 * unique-columns where clause can keep out rows that match existing data. When the load table
	 * differs from the target table, the clause is applied for both tables.
	 */
	protected void buildDuplicateSQLText() throws SQLException
	{
		String columnName;
		String vars = "";

		sqlText = new StringBuffer();

		sqlText.append("INSERT INTO ");
		sqlText.append(tableName);
		sqlText.append(" (");

		for (int counter=0;counter<columnsList.size();counter++)
		{
			columnName = columnsList.get(counter);
			if (counter<columnsList.size()-1)
			{
				sqlText.append(columnName + ",");
				vars += "?,";
			}
			else
			{
				sqlText.append(columnName);
				vars += "?";
			}
		}
		sqlText.append(")(SELECT ");
		sqlText.append(vars);
		sqlText.append(" from (select PWGI_VERSION from PW_PWGI_GENERAL_INFORMATION) SUB1");
		StringBuffer tmp = getUniqueColumnsWhereClause(m_table.getName());
		if (tmp != null)
		{
			sqlText.append(" WHERE " + tmp);
			if (!tableName.equals(m_table.getName()))
			{
				sqlText.append(" AND " + getUniqueColumnsWhereClause(tableName));
			}
		}
		sqlText.append(")");
	}


	public int getInstanceId()
	{
		return instanceId;
	}

	/**
	 * Closes the statement and the table range of every loaded instance, clears them and releases
	 * the shared and exclusive partition locks. Pending rows are not committed here; forceExecute
	 * commits them first.
	 */
	public synchronized void closeHandler() throws PssInternalException,SQLException
	{
		/** release close the PreparedStatement  **/
		closePreparedStatement();

		log.finer("releasing loaded instances " + LoadedInstances.size());
		Enumeration<LoadedInstanceInformation> instancesEnum = LoadedInstances.elements();
		while (instancesEnum.hasMoreElements())
		{
			lii = instancesEnum.nextElement();
			lii.closeTableRange();
		}
		LoadedInstances.clear();

		getPartitionLockManagerHolder().releaseShareAndExclusive();
	}

	public void closePreparedStatement() throws SQLException
	{
		if ( pstmt !=null )
		{
			pstmt.close();
			pstmt = null;
		}
	}

	/**
	 * With SINGLE_COMMIT or NO_COMMIT nothing is committed per row. Otherwise a commit runs when
	 * the current instance reports an hour change, so commits fall on hour boundaries.
	 */
	public void doExecute() throws SQLException,PssInternalException
	{
		if (m_commitInterval == SINGLE_COMMIT || m_commitInterval==NO_COMMIT)
			return;
		if (lii.wasHourChanged())
		{
			performCommit();
		}
	}

	/**
	 * Final flush: when rows are pending it calls updatePrevTime and commits. It then always
	 * closes the handler, even with nothing pending.
	 */
	public void forceExecute() throws SQLException,PssInternalException
	{
		if (rowsCounter>0)
		{
			log.finer("forcing execution, number of rows: " + rowsCounter);
			lii.updatePrevTime();
			performCommit();
			rowsCounter = 0;
		}

		closeHandler();
	}

	/**
	 * Requires m_table to be a StatisticsTable (the cast runs before the try) and m_conn a
	 * ConnectionTimestamp. Any failure in the try rolls back and is rethrown wrapped. Share locks
	 * are released in every case, and rowsCounter is reset only on success.
	 */
	protected void performCommit() throws SQLException,PssInternalException
	{

		String tname = m_table.getName();
		String ttype = m_table.getTableType();
		String pfName = ((StatisticsTable)m_table).getPartitionFunctionName();
		String nltName = ((StatisticsTable)m_table).getNextLevelTableName();

		try
		{
			//Increment processed rows counter
			m_jh.setRowsProcessed(m_jh.getRowsProcessed() + rowsCounter);

			String poolType = ((ConnectionTimestamp)m_conn).getPoolType();
	
			PartitionHandler ph = PartitionHandler.handlerFactory(m_table,poolType);
			
			Enumeration<LoadedInstanceInformation> instancesEnum = LoadedInstances.elements();
	
			// Creates partitions for each loaded instance's range before the flush and collects
			// share locks for them. It also locks the table unless it is an environment table, and
			// the partition function on pool type mssql with composite partitions.
			if (ph != null)
			{
				while (instancesEnum.hasMoreElements())
				{
					lii = instancesEnum.nextElement();
					log.finer("Checking if need to create partition for: tableName: " + tname + " instanceID: " +
								lii.getInstanceID() + " with startTime: " + lii.getPrevStartTime() +
	    						"and endTime: " + lii.getEndTime());
					List<Partition> partitionsList = ph.createPartition(lii.getInstanceID(),m_conn,
	    							lii.getPrevStartTime(),lii.getEndTime(), ((StatisticsTable)m_table).getSummaryLevel());
					if (!ttype.equals("ENVIRONMENT") && poolType.equals("mssql") &&
								PartitionUtilitySQL2005.isCompositePartition(((ConnectionTimestamp)m_conn).getPoolVersion(), poolType))
					{
						this.partitionLockManagerHolder.addOnePartitionNameForShare(pfName, pfName);
					}
					this.partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList, tname);
					if (!ttype.equals("ENVIRONMENT"))
					{
						this.partitionLockManagerHolder.addOnePartitionNameForShare(tname, tname);
					}
				}
			}
			// The subclass sends the batched rows here.
			dbmsExecuteUpdate();
	
			// When rows were loaded into a different table, share locks are taken and the rows are
			// copied into the target table.
			if (!tname.equals(this.tableName))
			{
				this.partitionLockManagerHolder.aquireShare();
				copyValuesFromTemporaryTable();
			}
	
			log.finer("commiting loaded instances " + LoadedInstances.size());
			TimestampController tsc = TimestampController.getInstance();
			Timestamp timeBeforeUpdate = new Timestamp(I3Time.getTime());
			instancesEnum = LoadedInstances.elements();
			while (instancesEnum.hasMoreElements())
			{
				lii = instancesEnum.nextElement();
				log.finer("updating PWSC_SUMMARY_CONTROLLER and PWTR_TABLE_RANGE for instance:" + lii.getInstanceID() +" next level "+nltName);
				// Only tables with a next level get timestamp controller entries: one for the
				// previous start and one for the previous end, both stamped with the time taken
				// before the updates.
				if (nltName!=null)
				{
					tsc.addEntry(m_conn,tname,lii.getInstanceID(),timeBeforeUpdate,lii.getPrevStartTime());
					tsc.addEntry(m_conn,tname,lii.getInstanceID(),timeBeforeUpdate,lii.getPrevEndTime());
				}
				lii.updateTableRange();
				// The job history ends up with the range of the last instance enumerated.
				m_jh.setDataStartTime(lii.getStartTime());
				m_jh.setDataEndTime(lii.getEndTime());
			}
			if (m_commitInterval != NO_COMMIT) m_conn.commit();
			rowsCounter = 0;
			log.finer("after commiting");
		}//try
		catch (Exception exp)
		{
			if ( m_conn != null )
			{
				m_conn.rollback();
			}
			throw new PssInternalException(exp);
		}
		finally
		{
			//release all locks whether the transaction has been performed successfully or not
			this.partitionLockManagerHolderForSnapshot.releaseShare();
			this.partitionLockManagerHolder.releaseShare();
		}

	}

	/**
	 * Copies the loaded instances into an array, in the Hashtable's enumeration order, which is
	 * unspecified.
	 */
	protected LoadedInstanceInformation[] getLoadedInstances()
	{

		int i = 0;
		LoadedInstanceInformation[] ret = new LoadedInstanceInformation[this.LoadedInstances.size()];
		Enumeration<LoadedInstanceInformation> instancesEnum = this.LoadedInstances.elements();

		while (instancesEnum.hasMoreElements())
		{
			ret[i++] = instancesEnum.nextElement();
		}

		return ret;
	}

	/**
	 * Subclass hooks: driver batch setup after preparing the statement, adding one bound row to
	 * the batch, the extra DBMS-specific columns and their per-row values, and sending the batch
	 * during a commit.
	 */
	protected abstract void setDriverBatchParameters() throws SQLException;
	protected abstract void dbmsBatchUpdate() throws SQLException,PssInternalException;
	protected abstract void addDbmsAdditionalColumnsNames() throws SQLException,PssInternalException;
	protected abstract void addDbmsAdditionalColumnsValues() throws SQLException,PssInternalException;
	protected abstract void dbmsExecuteUpdate() throws SQLException;
}
