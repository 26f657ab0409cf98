/*
 * Resets a group of scheduler, filter, purge, summary and calendar tables to default rows, and
 * separately upgrades an existing set of them. install empties sixteen tables and then refills
 * them in order: a 0 to 500 number sequence, default hour groups, filter rows, every default
 * scheduled event with its parameters, job group and first job-history row, purge, summary and
 * STS-load settings read from the settings XML, a primary baseline, weekday counts per month, and
 * a version row. upgradeSchemaDefaultsForV9 first makes sure a job-history partition exists, then
 * removes and recreates events 70 to 75, deletes events 3 and 31, and refills the STS-load table.
 * All instance methods share the m_con connection that those two entry points set, and each insert
 * helper commits its own work.
 */
package com.sydalia.shared.dbms.install;

import com.ibm.db2.jcc.c.SqlException;
import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.jobHistory.JobHistoryPartitionManager;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.NonStatTablePartitionHandler;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.pw.SettingsHandler;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Extends SchemaInstall with install(Connection) as the full reset. The alarm, parameter, status
 * and delete helpers are static and take their own Connection, so they work without an instance
 * and without m_con.
 */
public class pwSchemaDefaults
  extends SchemaInstall
{
  /**
   * SQL and code strings kept as public constants. Except for VERSION, the methods in this class
   * write the same text as string literals and do not read these fields, so editing a constant
   * here leaves the inserted rows unchanged; change the literal in the method too.
   */
  public static final String INSERT_INTO_MONTHS = "INSERT INTO PW_PWMO_MONTHS VALUES ( ?,?,?,?)";
  public static final String LOAD_ISJ2E = "LOAD-ISJ2E";
  public static final String _8 = "8";
  public static final String DEFAULT_BASELINE = "Default Baseline";
  public static final String SQST_TOTAL_INMSSQL_TIME_SUM = "SQST_TOTAL_INMSSQL_TIME_SUM";
  public static final String PW_SQST_STATEMENTS_STATS_T = "PW_SQST_STATEMENTS_STATS_T";
  public static final String _0 = "0";
  public static final String SQSE_TOTAL_INMSSQL_TIME_SUM = "SQSE_TOTAL_INMSSQL_TIME_SUM";
  public static final String PW_SQSE_SESSIONS_STMT_STATS_T = "PW_SQSE_SESSIONS_STMT_STATS_T";
  /**
   * Five-column insert used twice by insertFilterTables, once per statistics table, with table
   * name, column name, handle column flag, operator and value bound in that order.
   */
  public static final String INSERT_INTO_TABLES_FILTER = "INSERT INTO PS_PWTF_TABLES_FILTER (PWTF_TABLE_NAME, PWTF_COLUMN_NAME, PWTF_HANDLE_COLUMN,PWTF_OPERATOR, PWTF_VALUE) VALUES (?,?,?,?,?)";
  public static final String INSERT_INTO_SIMPLE_FILTER = "INSERT INTO PS_PWSF_SIMPLE_FILTER VALUES (?,?,?)";
  public static final String INSERT_INTO_DUMMY_SEQUENCE = "INSERT INTO PS_PWDS_DUMMY_SEQUENCE VALUES (?)";
  /**
   * Eight placeholders for eleven columns: data start and end timestamps are NULL and rows
   * processed is 0 in the SQL text itself, so insertJobGroup binds indexes 1 to 8 only and index 8
   * is PWJH_SUB_PROCESS.
   */
  public static final String INSERT_INTO_JOB_HISTORY = "INSERT INTO PW_PWJH_JOB_HISTORY (PWJH_ID, PWJH_PWJG_ID, PWJH_PWII_ID, PWJH_BEGIN_TIMESTAMP, PWJH_PROCESSED_OBJECT, PWJH_DATA_START_TIMESTAMP, PWJH_DATA_END_TIMESTAMP, PWJH_END_TIMESTAMP, PWJH_STATUS,PWJH_ROWS_PROCESSED, PWJH_SUB_PROCESS) VALUES (?,?,?,?,?,NULL,NULL,?,?,0,?)";
  /**
   * Job group insert; insertJobGroup uses the alarm id for both the group id and the
   * scheduled-event id, so each default alarm has exactly one group with the same number.
   */
  public static final String INSERT_INTO_JOB_GROUP = "INSERT INTO PW_PWJG_JOB_GROUP (PWJG_ID, PWJG_PWSE_ID,PWJG_STATUS) VALUES(?,?,?)";
  public static final String LOAD_UD = "LOAD-UD";
  public static final String UD = "UD";
  public static final String GET_SQL_FOCAL_INSTANCES = "get_sql_focal_instances";
  public static final String SQ_OBJECT_DATA = "sq-object-data";
  public static final String SQL_COLLECTOBJECTDATA = "SQL-COLLECT-OBJECT-DATA";
  public static final String SQL_COLLECT_OBJECT_DATA = "SQL_COLLECT_OBJECT_DATA";
  public static final String SQ_INDEX_STATS = "sq-index-stats";
  public static final String SQL_COLLECT_INDEX_STATS = "SQL_COLLECT_INDEX_STATS";
  public static final String SQL_COLLECTINDEXSTATS = "SQL-COLLECT-INDEX-STATS";
  public static final String OR_ACTUAL_PLANS_PARAM = "or-actual-plans";
  public static final String OR_ACTUALPLANS = "OR-ACTUAL-PLANS";
  public static final String OR_ACTUAL_PLANS = "OR_ACTUAL_PLANS";
  public static final String GET_DN_INSTANCES = "get_DN_instances";
  public static final String DN_SMARTUNE = "dn-smartune";
  public static final String DN_SMARTTUNE = "DN-SMART-TUNE";
  public static final String DN_SMART_TUNE = "DN_SMART_TUNE";
  public static final String OR_BIND_VARIABLES = "or-bind-variables";
  public static final String OR_BINDVARS = "OR-BIND-VARS";
  public static final String OR_BIND_VARS = "OR_BIND_VARS";
  public static final String SQ_OPER_STATS = "sq-oper-stats";
  public static final String SQSTATS = "SQ_STATS";
  public static final String GET_SQL_SMARTUNE_INSTANCES = "get_sql_smartune_instances";
  public static final String SQ_SMT_STMT_FINDINGS = "sq-smt-stmt-findings";
  public static final String SQ_STMTFINDING = "SQ-STMT-FINDING";
  public static final String SQ_STMT_FINDING = "SQ_STMT_FINDING";
  public static final String SY_PW_EXPLAIN_NEW = "sy-pw-explain-new";
  public static final String SY_EXPLNNEW = "SY-EXPLNNEW";
  public static final String MAINTAINSY = "MAINTAIN-SY";
  public static final String MAINTAIN_SY = "MAINTAIN_SY";
  public static final String SY_OBJECT_SPACE = "sy-object-space";
  public static final String SY_SPACE = "SY-SPACE";
  public static final String SY_INSTANCE_STATISTICS = "sy-instance-statistics";
  public static final String SY_STATS = "SY-STATS";
  public static final String SY_EXPLN = "SY-EXPLN";
  public static final String GET_SY_INSTANCES = "get_SY_instances";
  public static final String SY_PW_EXPLAIN = "sy-pw-explain";
  public static final String LOAD_SY = "LOAD-SY";
  public static final String SY = "SY";
  public static final String DN = "DN";
  public static final String LOAD_DN = "LOAD-DN";
  public static final String GET_SQ_SYMMETRIX_INSTALLATIONS = "get_SQ_symmetrix_installations";
  public static final String LOAD_SQ_ST = "LOAD-SQ-ST";
  public static final String SQ_SYMMETRIX_LOAD = "sq-symmetrix-load";
  public static final String PURGE_I4O = "PURGE-I4O";
  public static final String TC = "TC";
  public static final String LOAD_TAC = "LOAD-TAC";
  public static final String LOAD_OS = "LOAD-OS";
  public static final String LOAD_ISVC = "LOAD-ISVC";
  public static final String OS = "OS";
  public static final String OT = "OT";
  public static final String VC = "VC";
  public static final String LOAD_OT = "LOAD-OT";
  public static final String LOAD_OA = "LOAD-OA";
  public static final String OA = "OA";
  public static final String IS = "IS";
  public static final String IN = "IN";
  public static final String TU = "TU";
  public static final String LOAD_TU = "LOAD-TU";
  public static final String LOAD_MQ = "LOAD-MQ";
  public static final String MQ = "MQ";
  public static final String SQ_JOB_STATS = "sq-job-stats";
  public static final String SQ_JOBST = "SQ-JOBST";
  public static final String JOBST = "JOBST";
  public static final String NO_CLASS = "NO_CLASS";
  public static final String GET_PW_FOCAL = "get_pw_focal";
  public static final String SP_LOAD_VIEW_PARAM = "sp-load-view";
  public static final String SP_LOADVIEW = "SP-LOAD-VIEW";
  public static final String SP_LOAD_VIEW = "SP_LOAD_VIEW";
  public static final String SP = "SP";
  public static final String SQ_PW_EXPLAIN_NEW = "sq-pw-explain-new";
  public static final String SQ_EXPLNNEW = "SQ-EXPLNNEW";
  public static final String EXPLNNEW = "EXPLNNEW";
  public static final String UD_PW_EXPLAIN_NEW = "ud-pw-explain-new";
  public static final String UD_EXPLNNEW = "UD-EXPLNNEW";
  public static final String GET_YAPP_INSTANCES = "get_YAPP_instances";
  public static final String OR_SMT_INSTANCE_PROBLEMS = "or-smt-instance-problems";
  public static final String ORINSTANCE = "OR-INSTANCE";
  public static final String OR_INSTANCE = "OR_INSTANCE";
  public static final String LOAD_SP = "LOAD-SP";
  public static final String SQ_MAINTENANCE = "sq-maintenance";
  public static final String MAINTAINSQ = "MAINTAIN-SQ";
  public static final String MAINTAIN_SQ = "MAINTAIN_SQ";
  public static final String SQ_SCHEMA_CHANGES = "sq-schema-changes";
  public static final String SQ_SCHMA = "SQ-SCHMA";
  public static final String SQ_OBJECT_SPACE = "sq-object-space";
  public static final String SQ_SPACE = "SQ-SPACE";
  public static final String SPACE = "SPACE";
  public static final String SQ_DB_FILES = "sq-db-files";
  public static final String SQ_FILES = "SQ-FILES";
  public static final String FILES = "FILES";
  public static final String MSSQL_LOAD_PARAMS = "com.sydalia.pw.scheduler.MssqlLoadParams";
  public static final String SQ_INSTANCE_STATISTICS = "sq-instance-statistics";
  public static final String SQ_STATS = "SQ-STATS";
  public static final String SQ_PW_EXPLAIN = "sq-pw-explain";
  public static final String LOAD_SQ = "LOAD-SQ";
  public static final String LOAD_SY_RS = "LOAD-SY-RS";
  public static final String GET_SY_RS_INSTALLATIONS = "get_SY_RS_installations";
  public static final String OR_SCHEMA_STATISTICS = "or-schema-statistics";
  public static final String SCHEMA_STATS = "SCHEMA_STATS";
  public static final String OR_SCHMA = "OR-SCHMA";
  public static final String SCHMA = "SCHMA";
  public static final String OR_INSTANCE_STATISTICS = "or-instance-statistics";
  public static final String OR_STATS = "OR-STATS";
  public static final String STATS = "STATS";
  public static final String OR_DB_STRUCT_CHANGES = "or-db-struct-changes";
  public static final String OR_DBSTR = "OR-DBSTR";
  public static final String DBSTR = "DBSTR";
  public static final String OR_PW_EXPLAIN = "or-pw-explain";
  public static final String OR_SYMMETRIX_LOAD_MSG_CODE = "or-symmetrix-load-setup";
  public static final String OR_EXPLN = "OR-EXPLN";
  public static final String GET_OR_SYMMETRIX_INSTALLATIONS = "get_OR_symmetrix_installations";
  public static final String GET_I4O_FOCAL = "get_OR_focal";
  public static final String LOAD_OR_ST = "LOAD-OR-ST";
  public static final String OR_SYMMETRIX_LOAD = "or-symmetrix-load";
  public static final String ST = "ST";
  public static final String GET_I4O_ACTIVE_INSTANCES = "get_i4o_active_instances";
  public static final String OR_SCHEMA_CHANGES = "or-schema-changes";
  public static final String BASELINE = "BASELINE";
  public static final String GET_SQ_INSTANCES = "get_SQ_instances";
  public static final String GET_UD_INSTANCES = "get_UD_instances";
  public static final String SQ_EXPLN = "SQ-EXPLN";
  public static final String EXPLN = "EXPLN";
  public static final String SYMMETRIX_LOAD_TYPE = "SYMMETRIX_LOAD";
  public static final String OUSGE = "OUSGE";
  public static final String SQ = "SQ";
  public static final String RS = "RS";
  public static final String SY_RS_LOAD = "sy-rs-load";
  public static final String FALSE_LOWERCASE = "false";
  public static final String LOAD_JE = "LOAD-JE";
  public static final String JE = "JE";
  public static final String FALSE = "FALSE";
  public static final String I4OSIMPLE_PARAMS = "com.sydalia.pw.scheduler.I4OSimpleParams";
  public static final String MAINTAIN = "MAINTAIN";
  public static final String PURGE = "PURGE";
  public static final String STS_LOAD = "STS_LOAD";
  public static final String STS_SMT_LOAD = "STS_SMT_LOAD";
  public static final String SYMMETRIX_LOAD = "SYMMETRIX_LOAD";
  public static final String STS_PURGE = "STS_PURGE";
  public static final String SUMMARY = "SUMMARY";
  public static final String STS_SUMMARY = "STS_SUMMARY";
  public static final String TRUE = "TRUE";
  public static final String MSSQL_SIMPLE_PARAMS = "com.sydalia.pw.scheduler.MssqlSimpleParams";
  public static final String PW_JOB_PARAMS_HANDLER = "com.sydalia.pw.scheduler.PwJobParamsHandler";
  public static final String WW = "WW";
  public static final String LOAD_WW = "LOAD-WW";
  public static final String LOAD_OR = "LOAD-OR";
  public static final String OR = "OR";
  public static final String PW = "PW";
  public static final String UD_EXPLN = "UD-EXPLN";
  public static final String UD_PURGE = "UD-PURGE";
  public static final String UD_EXPLN_PROCESS = "UD_EXPLN";
  public static final String UD_PURGE_PROCESS = "UD_PURGE";
  public static final String UD_OUSGE = "UD-OUSGE";
  public static final String UD_OUSGE_PROCESS = "UD_OUSGE";
  public static final String UD_PW_EXPLAIN = "ud-pw-explain";
  public static final String UD_PW_PURGE = "ud-pw-purge";
  public static final String UD_OBJ_USAGE = "ud-obj-usage";
  public static final String GET_I4UD_ACTIVE_INSTANCES = "get_i4ud_active_instances";
  public static final String I4DB2SIMPLE_PARAMS = "com.sydalia.pw.scheduler.I4DB2SimpleParams";
  /**
   * Class names written into PWSE_SCHEDULED_OBJECT by insertNewAlarm; this class stores them only
   * as text and never loads them.
   */
  public static final String PURGE_CLASS = "com.sydalia.pw.purge.Purge";
  public static final String STS_PURGE_CLASS = "com.sydalia.pw.purge.StsPurge";
  public static final String GENERAL_LOAD_SCHEDULER = "com.sydalia.pw.scheduler.GeneralLoadScheduler";
  public static final String BASELINE_CLASS = "com.sydalia.pw.baseline.BaselineHandler";
  public static final String MAINTAIN_CLASS = "com.sydalia.pw.maintain.Maintain";
  public static final String PURGE_I4O_CLASS = "com.sydalia.pw.purge.PurgeI4O";
  public static final String SUMMARY_CLASS = "com.sydalia.pw.summary.SummaryHandler";
  public static final String STS_SUMMARY_CLASS = "com.sydalia.pw.summary.StsSummaryHandler";
  public static final String STS_LOAD_CLASS = "com.sydalia.shared.dbms.nrt.loader.StsLoadServersPullPwProcess";
  public static final String STS_SMARTLINK_CLASS = "com.sydalia.shared.dbms.nrt.loader.StsLoadSmartLinkPullProcess";
  public static final String LOADER_DEFUALT_CLASS = "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation";
  /**
   * Matches the six years on each side of the current year that insertWeekdayPerMonth covers,
   * though that method uses its own literal 6.
   */
  public static final int RANGE = 6;
  /**
   * Child element names under the baseline settings element; insertDefaultBaseline reads the same
   * names as literals.
   */
  public static final String BASELINE_TAG = "baseline";
  public static final String BASELINE_NAME_TAG = "name";
  public static final String SUM_LEVEL_TAG = "summary-level";
  public static final String TIME_TO_KEEP_TAG = "time-to-keep";
  public static final String TIME_UNITS_TAG = "time-units";
  /**
   * Written to PW_PWGI_GENERAL_INFORMATION by insertDefaultParameters; the one constant in this
   * class that a method reads directly.
   */
  public static final String VERSION = "9.0";
  /**
   * Registry path prefix; addPartitionInCaseNotExistYet builds its version and dbms keys from the
   * same prefix as literals.
   */
  public static final String REGISTRRY_DATABASE_PATH = "/registry/products/pw/focalpoint/database/";
  public static final String REGISTRRY_FP_PATH = "/registry/products/pw/focalpoint/";
  /**
   * Connection shared by all instance methods. It stays null until install or
   * upgradeSchemaDefaultsForV9 assigns it, so the private steps only work after one of those has
   * run. The class never closes it; the caller keeps ownership.
   */
  private Connection m_con = null;
  private static final String INSERT_ALARM_PARAMETERS = "INSERT INTO PS_PWEP_EVENT_PARAMETERS (PWEP_PWSE_ID,PWEP_ORDER,PWEP_VALUE) VALUES (?,?,?)";
  /**
   * Eighteen columns but sixteen placeholders: PWSE_STATUS and PWSE_JOB_ID are inserted as NULL
   * and set later by updateAlarmStatus and updateAlarmJobHistory, so every bind index after
   * PWSE_INTERVAL is two lower than its column position.
   */
  private static final String INSERT_ALARM = "INSERT INTO PS_PWSE_SCHEDULED_EVENTS (PWSE_ID, PWSE_SCHEDULED_OBJECT, PWSE_WEEKDAY, PWSE_HOUR, PWSE_MINUTES, PWSE_SECONDS, PWSE_TIME_UNITS, PWSE_INTERVAL, PWSE_STATUS,PWSE_JOB_ID, PWSE_PRODUCT, PWSE_PROCESS_TYPE, PWSE_THREAD_GROUP, PWSE_MAX_THREADS, PWSE_TECHNOLOGY, PWSE_TIMEOUT, PWSE_PW_RESPONSIBILITY, PWSE_TARGET_FP_PRDUCT_CODE) VALUES (?,?,?,?,?,?,?,?,NULL,NULL,?,?,?,?,?,?,?,?)";
  private static final String UPDATE_ALARM_STATUS = "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_STATUS = ? WHERE PWSE_ID = ?";
  private static final String UPDATE_JOB_ID = "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_JOB_ID = ? WHERE PWSE_ID = ?";
  /**
   * Time unit names for PWSE_TIME_UNITS; insertSchedulerEvents passes them as literals.
   */
  public static final String SECONDS = "SECONDS";
  public static final String MINUTES = "MINUTES";
  public static final String HOURS = "HOURS";
  public static final String DAYS = "DAYS";
  public static final String WEEKS = "WEEKS";
  public static final String MONTHS = "MONTHS";
  /**
   * Process type values stored in PWSE_PROCESS_TYPE; CLEAN_UP and MAINTAIN hold the same text.
   */
  public static final String LOAD_TYPE = "LOAD";
  public static final String TAC_LOAD_TYPE = "TAC_LOAD";
  public static final String J2EE_LOAD_TYPE = "J2EE_LOAD";
  public static final String SMART_LINK_LOAD_TYPE = "SMART_LINK_LOAD";
  public static final String PURGE_TYPE = "PURGE";
  public static final String STS_PURGE_TYPE = "STS_PURGE";
  public static final String SUMMARY_TYPE = "SUMMARY";
  public static final String STS_SUMMARY_TYPE = "STS_SUMMARY";
  public static final String CLEAN_UP = "MAINTAIN";
  /**
   * Status written by updateAlarmStatus for alarms 12 and 14 right after they are created.
   */
  public static final String DISABLED = "DISABLED";
  public static final String MAINTAIN_DAILY = "MAINTAIN_DAILY";
  /**
   * Four-column summary insert; insertDummySummaryInfo binds technology, instance id 0, summary
   * level and top N in that order.
   */
  public static final String SUMMARY_INFO = "INSERT INTO PS_PWSN_SUMMARY_INFORMATION (PWSN_TECHNOLOGY,PWSN_PWII_ID,PWSN_SUMMARY_LEVEL,PWSN_TOP_N) VALUES (?,?,?,?)";
  public static final String STS_LOAD_INFO = "INSERT INTO PS_PWLI_STS_LOAD_INFORMATION (PWLI_ENV_ID,PWLI_SLICE_SIZE) VALUES (?,?)";
  /**
   * Statements behind deleteOldEvent, each matching rows by the alarm id.
   */
  private static final String DELETE_SCHEDULED_EVENT = "delete from PS_PWSE_SCHEDULED_EVENTS where PWSE_ID = ?";
  private static final String DELETE_EVENT_PARAM = "delete from PS_PWEP_EVENT_PARAMETERS where PWEP_PWSE_ID = ?";
  private static final String DELETE_JOB_GROUP = "delete from PW_PWJG_JOB_GROUP where PWJG_ID = ?";
  private static final String DELETE_JOB_HISTORY = "delete from PW_PWJH_JOB_HISTORY where PWJH_ID = ?";
  
  /**
   * Does nothing beyond construction; m_con remains null until install or
   * upgradeSchemaDefaultsForV9 sets it.
   */
  public pwSchemaDefaults() throws Exception {}
  
  /**
   * Runs the reset in a fixed order. truncateTables comes first so each later insert writes into
   * an empty table. insertSchedulerEvents creates each alarm before its job group, because
   * insertJobGroup ends with an UPDATE of the alarm row. The remaining steps do not read each
   * other's rows but all go through the m_con assigned here.
   */
  public void install(Connection con)
    throws Exception
  {
    this.m_con = con;
    
    truncateTables();
    
    insertDummySeq();
    
    // Default hour groups come from HourGroupsManager on the same connection, after truncateTables
    // has emptied PW_PWHG_HOUR_GROUPS and PW_PWHM_HOUR_MAPPING.
    HourGroupsManager.restoreDefaultHourGroups(this.m_con);
    
    insertFilterTables();
    
    // Creates every default alarm together with its parameters, job group and first job-history
    // row.
    insertSchedulerEvents();
    
    insertDummyPurgeInfo();
    
    insertDummySummaryInfo();
    
    insertDummyStsLoadInfo();
    
    insertDefaultBaseline();
    
    insertWeekdayPerMonth();
    
    insertDefaultParameters();
  }
  
  /**
   * Fills PS_PWDS_DUMMY_SEQUENCE with the integers 0 to 500 in one batch and one transaction.
   * Auto-commit is switched off so the whole batch commits once, and the finally block switches it
   * back on whether or not the batch succeeds.
   */
  private void insertDummySeq()
    throws SQLException
  {
    PreparedStatement pstmt = null;
    try
    {
      this.m_con.setAutoCommit(false);
      
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWDS_DUMMY_SEQUENCE VALUES (?)");
      // The loop bound uses <= 500, so it runs 501 times and includes both 0 and 500.
      for (int i = 0; i <= 500; i++)
      {
        pstmt.setInt(1, i);
        pstmt.addBatch();
      }
      pstmt.executeBatch();
      this.m_con.commit();
    }
    finally
    {
      this.m_con.setAutoCommit(true);
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Writes two rows to PS_PWSF_SIMPLE_FILTER from the parallel arrays tech and defaults, then two
   * fixed rows to PS_PWTF_TABLES_FILTER. The arrays pair by position: OR is stored with 10 and JE
   * with 0, both with operator GT.
   */
  private void insertFilterTables()
    throws SQLException
  {
    String[] tech = { "OR", "JE" };
    String[] defaults = { "10", "0" };
    
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWSF_SIMPLE_FILTER VALUES (?,?,?)");
      // Counts from 1 to tech.length and reads with i - 1, so i = 1 binds tech[0] = OR and
      // defaults[0] = 10, and i = 2 binds JE and 0.
      for (int i = 1; i <= tech.length; i++)
      {
        pstmt.setString(1, tech[(i - 1)]);
        pstmt.setString(2, "GT");
        pstmt.setString(3, defaults[(i - 1)]);
        pstmt.addBatch();
      }
      pstmt.executeBatch();
      this.m_con.commit();
      // Closes the first statement before pstmt is reused for the second insert; the finally block
      // only closes the statement held at that point.
      pstmt.close();
      
      // Both table-filter rows go through one prepared statement with all five values bound again
      // before each execute; only the table and column names differ.
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWTF_TABLES_FILTER (PWTF_TABLE_NAME, PWTF_COLUMN_NAME, PWTF_HANDLE_COLUMN,PWTF_OPERATOR, PWTF_VALUE) VALUES (?,?,?,?,?)");
      
      pstmt.setString(1, "PW_SQSE_SESSIONS_STMT_STATS_T");
      pstmt.setString(2, "SQSE_TOTAL_INMSSQL_TIME_SUM");
      pstmt.setString(3, "T");
      pstmt.setString(4, "GT");
      pstmt.setString(5, "0");
      pstmt.execute();
      
      pstmt.setString(1, "PW_SQST_STATEMENTS_STATS_T");
      pstmt.setString(2, "SQST_TOTAL_INMSSQL_TIME_SUM");
      pstmt.setString(3, "T");
      pstmt.setString(4, "GT");
      pstmt.setString(5, "0");
      pstmt.execute();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Reads the baseline settings element and inserts one row into PS_PWBI_BASELINES_INFORMATION
   * with the primary-baseline column fixed to 'T' in the SQL. Each missing child falls back on its
   * own: name to Default Baseline, time-to-keep to 8, and summary-level and time-units to W.
   */
  private void insertDefaultBaseline()
    throws Exception
  {
    SettingsHandler st = new SettingsHandler();
    
    Element el = st.getElement("baseline");
    
    String name = el.getChildText("name");
    if (name == null) {
      name = "Default Baseline";
    }
    String timeToKeep = el.getChildText("time-to-keep");
    if (timeToKeep == null) {
      timeToKeep = "8";
    }
    String sumLevel = el.getChildText("summary-level");
    if (sumLevel == null) {
      sumLevel = "W";
    }
    String timeUnits = el.getChildText("time-units");
    if (timeUnits == null) {
      timeUnits = "W";
    }
    String sqlText = "INSERT INTO PS_PWBI_BASELINES_INFORMATION (PWBI_SUMMARY_LEVEL,PWBI_TIME_TO_KEEP,PWBI_TIME_UNITS ,PWBI_PRIMARY_BASELINE, PWBI_BASELINE_NAME) values (?,?,?,'T',?)";
    
    PreparedStatement stmt = null;
    try
    {
      stmt = this.m_con.prepareStatement(sqlText);
      // Stores the summary level as the string form of the int StatisticsTable.getLevelEnum
      // returns for the settings text, not the text itself.
      stmt.setString(1, String.valueOf(StatisticsTable.getLevelEnum(sumLevel)));
      // time-to-keep is trimmed before parsing, so ' 12 ' becomes 12; non-numeric text throws
      // NumberFormatException before the insert runs.
      stmt.setInt(2, Integer.parseInt(timeToKeep.trim()));
      stmt.setString(3, timeUnits);
      stmt.setString(4, name);
      stmt.executeUpdate();
      this.m_con.commit();
    }
    finally
    {
      if (stmt != null) {
        stmt.close();
      }
    }
  }
  
  /**
   * Empties sixteen tables with DELETE on one Statement and commits once at the end. The list
   * covers every table the later install steps fill; PS_PWSI_SCHEDULED_INSTANCES is also emptied,
   * though no method in this class refills it.
   */
  private void truncateTables()
    throws SQLException
  {
    Statement stmt = null;
    try
    {
      stmt = this.m_con.createStatement();
      
      stmt.execute("DELETE FROM PS_PWDS_DUMMY_SEQUENCE");
      
      stmt.execute("DELETE FROM PW_PWHM_HOUR_MAPPING");
      stmt.execute("DELETE FROM PW_PWGI_GENERAL_INFORMATION");
      stmt.execute("DELETE FROM PW_PWHG_HOUR_GROUPS");
      stmt.execute("DELETE FROM PS_PWSF_SIMPLE_FILTER");
      stmt.execute("DELETE FROM PS_PWTF_TABLES_FILTER");
      stmt.execute("DELETE FROM PS_PWBI_BASELINES_INFORMATION");
      stmt.execute("DELETE FROM PW_PWJH_JOB_HISTORY");
      stmt.execute("DELETE FROM PS_PWSI_SCHEDULED_INSTANCES");
      stmt.execute("DELETE FROM PS_PWEP_EVENT_PARAMETERS");
      stmt.execute("DELETE FROM PS_PWSE_SCHEDULED_EVENTS");
      stmt.execute("DELETE FROM PW_PWJG_JOB_GROUP");
      stmt.execute("DELETE FROM PS_PWPI_PURGE_INFORMATION");
      stmt.execute("DELETE FROM PS_PWSN_SUMMARY_INFORMATION");
      stmt.execute("DELETE FROM PS_PWLI_STS_LOAD_INFORMATION");
      stmt.execute("DELETE FROM PW_PWMO_MONTHS");
      
      this.m_con.commit();
    }
    finally
    {
      if (stmt != null) {
        stmt.close();
      }
    }
  }
  
  /**
   * Creates the default scheduled events. Each block calls insertNewAlarm with a fixed id, then
   * zero, one or four insertAlarmParameter rows, an optional updateAlarmStatus, and finally
   * insertJobGroup with the same id. Events run by SchedulerImplementation get one parameter, a
   * technology code; GeneralLoadScheduler events get four, ordered 1 to 4: a job code, a lookup
   * name, a parameter class name and TRUE or FALSE. Ids 3 and 31 are not created here, and ids 70
   * to 75 at the end repeat the calls in insertV9SchedulerEvents.
   */
  private void insertSchedulerEvents()
    throws Exception
  {
    // Example, alarm 1: weekday and hour -1 become NULL, minutes 1, seconds 0, MINUTES with
    // interval 15; product PW, technology OR, process type LOAD, thread group LOAD-OR, max threads
    // 4, timeout -1 stored as -1, target code OR.
    insertNewAlarm(1, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 1, 0, "MINUTES", 15, "PW", "OR", "LOAD", "LOAD-OR", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 1, 1, "OR");
    
    insertJobGroup(1);
    
    insertNewAlarm(2, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 5, 0, "MINUTES", 15, "PW", "WW", "LOAD", "LOAD-WW", 4, -1, "WW");
    
    insertAlarmParameter(this.m_con, 2, 1, "WW");
    
    insertJobGroup(2);
    
    insertNewAlarm(4, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 5, 0, "MINUTES", 15, "PW", "ST", "LOAD", "LOAD-OR-ST", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 4, 1, "or-symmetrix-load");
    insertAlarmParameter(this.m_con, 4, 2, "get_OR_symmetrix_installations");
    insertAlarmParameter(this.m_con, 4, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 4, 4, "TRUE");
    
    insertJobGroup(4);
    
    // Alarm 5 has no technology, so PWSE_TECHNOLOGY is NULL; weekday NULL, hour 4, minutes 30,
    // seconds NULL, every 1 DAYS. Its only parameter is the lowercase false.
    insertNewAlarm(5, this.m_con, "com.sydalia.pw.summary.SummaryHandler", -1, 4, 30, -1, "DAYS", 1, "PW", null, "SUMMARY", "SUMMARY", 4, -1, "PW");
    
    insertAlarmParameter(this.m_con, 5, 1, "false");
    insertJobGroup(5);
    
    // Alarms 6 and 7 carry a weekday (2 and 1), hour 2 and 1, minutes 0, every 1 WEEKS, with max
    // threads 1 and no parameters.
    insertNewAlarm(6, this.m_con, "com.sydalia.pw.purge.Purge", 2, 2, 0, -1, "WEEKS", 1, "PW", null, "PURGE", "PURGE", 1, -1, "PW");
    
    insertJobGroup(6);
    
    insertNewAlarm(7, this.m_con, "com.sydalia.pw.maintain.Maintain", 1, 1, 0, -1, "WEEKS", 1, "PW", null, "MAINTAIN", "MAINTAIN", 1, -1, "PW");
    
    insertJobGroup(7);
    
    // Alarm 9 is the first with product OR instead of PW and a timeout other than -1; 43200000 is
    // stored as given.
    insertNewAlarm(9, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 15, -1, "DAYS", 1, "OR", "OR", "EXPLN", "OR-EXPLN", 4, 43200000, "OR");
    
    insertAlarmParameter(this.m_con, 9, 1, "or-pw-explain");
    insertAlarmParameter(this.m_con, 9, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 9, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 9, 4, "FALSE");
    
    insertJobGroup(9);
    
    insertNewAlarm(10, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", 2, 3, 0, -1, "WEEKS", 1, "OR", "OR", "DBSTR", "OR-DBSTR", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 10, 1, "or-db-struct-changes");
    insertAlarmParameter(this.m_con, 10, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 10, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    
    insertAlarmParameter(this.m_con, 10, 4, "FALSE");
    insertJobGroup(10);
    
    insertNewAlarm(11, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 5, -1, "HOURS", 1, "OR", "OR", "STATS", "OR-STATS", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 11, 1, "or-instance-statistics");
    insertAlarmParameter(this.m_con, 11, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 11, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 11, 4, "TRUE");
    
    insertJobGroup(11);
    
    insertNewAlarm(12, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", 2, 4, 0, -1, "WEEKS", 1, "OR", "OR", "SCHMA", "OR-SCHMA", 4, 43200000, "OR");
    
    insertAlarmParameter(this.m_con, 12, 1, "or-schema-changes");
    insertAlarmParameter(this.m_con, 12, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 12, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 12, 4, "FALSE");
    
    // The insert always writes a NULL status, so alarm 12 is set to DISABLED by a separate update
    // committed before its job group is created.
    updateAlarmStatus(this.m_con, 12, "DISABLED");
    insertJobGroup(12);
    
    // Id 39 sits between 12 and 14 here; every helper addresses rows by the id it is given, so the
    // order of calls does not follow numeric order.
    insertNewAlarm(39, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 30, -1, "DAYS", 1, "OR", "OR", "SCHEMA_STATS", "SCHEMA_STATS", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 39, 1, "or-schema-statistics");
    insertAlarmParameter(this.m_con, 39, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 39, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 39, 4, "TRUE");
    
    insertJobGroup(39);
    
    insertNewAlarm(14, this.m_con, "com.sydalia.pw.baseline.BaselineHandler", 2, 7, 0, -1, "WEEKS", 1, "PW", null, "BASELINE", "BASELINE", 4, -1, "PW");
    
    // Alarm 14 is disabled the same way as alarm 12, after insert and before its job group.
    updateAlarmStatus(this.m_con, 14, "DISABLED");
    insertJobGroup(14);
    
    // Alarm 16 stores minutes 0 and seconds 45 with weekday and hour NULL, every 15 MINUTES.
    insertNewAlarm(16, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 0, 45, "MINUTES", 15, "PW", "SQ", "LOAD", "LOAD-SQ", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 16, 1, "SQ");
    insertJobGroup(16);
    
    insertNewAlarm(17, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 19, -1, "DAYS", 1, "SQ", "SQ", "EXPLN", "SQ-EXPLN", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 17, 1, "sq-pw-explain");
    insertAlarmParameter(this.m_con, 17, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 17, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 17, 4, "FALSE");
    insertJobGroup(17);
    
    // Alarms 18, 20, 28, 44 and 54 use the MssqlLoadParams class name as parameter 3; the other SQ
    // and SY GeneralLoadScheduler alarms use MssqlSimpleParams.
    insertNewAlarm(18, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 0, 30, "MINUTES", 15, "SQ", "SQ", "STATS", "SQ-STATS", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 18, 1, "sq-instance-statistics");
    insertAlarmParameter(this.m_con, 18, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 18, 3, "com.sydalia.pw.scheduler.MssqlLoadParams");
    insertAlarmParameter(this.m_con, 18, 4, "TRUE");
    insertJobGroup(18);
    
    insertNewAlarm(19, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 1, -1, "HOURS", 1, "SQ", "SQ", "FILES", "SQ-FILES", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 19, 1, "sq-db-files");
    insertAlarmParameter(this.m_con, 19, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 19, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 19, 4, "TRUE");
    insertJobGroup(19);
    
    insertNewAlarm(20, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 17, -1, "DAYS", 1, "SQ", "SQ", "SPACE", "SQ-SPACE", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 20, 1, "sq-object-space");
    insertAlarmParameter(this.m_con, 20, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 20, 3, "com.sydalia.pw.scheduler.MssqlLoadParams");
    insertAlarmParameter(this.m_con, 20, 4, "TRUE");
    insertJobGroup(20);
    
    insertNewAlarm(21, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 5, -1, "DAYS", 1, "SQ", "SQ", "SCHMA", "SQ-SCHMA", 4, 7200000, "SQ");
    
    insertAlarmParameter(this.m_con, 21, 1, "sq-schema-changes");
    insertAlarmParameter(this.m_con, 21, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 21, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 21, 4, "FALSE");
    
    insertJobGroup(21);
    
    insertNewAlarm(22, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", 2, 4, 12, -1, "WEEKS", 1, "SQ", "SQ", "MAINTAIN_SQ", "MAINTAIN-SQ", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 22, 1, "sq-maintenance");
    insertAlarmParameter(this.m_con, 22, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 22, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 22, 4, "FALSE");
    insertJobGroup(22);
    
    insertNewAlarm(23, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 3, 0, "MINUTES", 15, "PW", "SP", "LOAD", "LOAD-SP", 4, -1, "SP");
    
    insertAlarmParameter(this.m_con, 23, 1, "SP");
    insertJobGroup(23);
    
    // Alarms 25, 50 and 56 take the PwJobParamsHandler class name as parameter 3, with a run every
    // 1 HOURS at minute 10.
    insertNewAlarm(25, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 10, -1, "HOURS", 1, "OR", "OR", "OR_INSTANCE", "OR-INSTANCE", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 25, 1, "or-smt-instance-problems");
    insertAlarmParameter(this.m_con, 25, 2, "get_YAPP_instances");
    insertAlarmParameter(this.m_con, 25, 3, "com.sydalia.pw.scheduler.PwJobParamsHandler");
    insertAlarmParameter(this.m_con, 25, 4, "TRUE");
    insertJobGroup(25);
    
    insertNewAlarm(26, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 3, 0, "MINUTES", 15, "SQ", "SQ", "EXPLNNEW", "SQ-EXPLNNEW", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 26, 1, "sq-pw-explain-new");
    insertAlarmParameter(this.m_con, 26, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 26, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 26, 4, "FALSE");
    insertJobGroup(26);
    
    // Alarm 27 stores NO_CLASS as its parameter class value and runs daily at hour 1, minute 0.
    insertNewAlarm(27, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 1, 0, -1, "DAYS", 1, "SP", "SP", "SP_LOAD_VIEW", "SP-LOAD-VIEW", 4, -1, "SP");
    
    insertAlarmParameter(this.m_con, 27, 1, "sp-load-view");
    insertAlarmParameter(this.m_con, 27, 2, "get_pw_focal");
    insertAlarmParameter(this.m_con, 27, 3, "NO_CLASS");
    insertAlarmParameter(this.m_con, 27, 4, "TRUE");
    insertJobGroup(27);
    
    insertNewAlarm(28, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 35, -1, "DAYS", 1, "SQ", "SQ", "JOBST", "SQ-JOBST", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 28, 1, "sq-job-stats");
    insertAlarmParameter(this.m_con, 28, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 28, 3, "com.sydalia.pw.scheduler.MssqlLoadParams");
    insertAlarmParameter(this.m_con, 28, 4, "TRUE");
    insertJobGroup(28);
    
    // Alarms 29 to 34 share the same timing, every 15 MINUTES at minute 4, and the target code IS.
    insertNewAlarm(29, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "MQ", "LOAD", "LOAD-MQ", 4, -1, "IS");
    
    insertAlarmParameter(this.m_con, 29, 1, "MQ");
    insertJobGroup(29);
    
    insertNewAlarm(30, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "TU", "LOAD", "LOAD-TU", 4, -1, "IS");
    
    insertAlarmParameter(this.m_con, 30, 1, "TU");
    insertJobGroup(30);
    
    insertNewAlarm(32, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "OA", "LOAD", "LOAD-OA", 4, -1, "IS");
    
    insertAlarmParameter(this.m_con, 32, 1, "OA");
    insertJobGroup(32);
    
    insertNewAlarm(33, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "OT", "LOAD", "LOAD-OT", 4, -1, "IS");
    
    insertAlarmParameter(this.m_con, 33, 1, "OT");
    insertJobGroup(33);
    
    insertNewAlarm(34, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "OS", "LOAD", "LOAD-OS", 4, -1, "IS");
    
    insertAlarmParameter(this.m_con, 34, 1, "OS");
    insertJobGroup(34);
    
    // Alarm 35 uses process type TAC_LOAD, target code IN, and runs every 1 MINUTES with minutes
    // and seconds 0.
    insertNewAlarm(35, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 0, 0, "MINUTES", 1, "PW", "TC", "TAC_LOAD", "LOAD-TAC", 4, -1, "IN");
    
    insertAlarmParameter(this.m_con, 35, 1, "TC");
    
    insertJobGroup(35);
    
    // PurgeI4O alarm 36 has product and technology OR, weekday 3, hour 1 and max threads 1, with
    // no parameters.
    insertNewAlarm(36, this.m_con, "com.sydalia.pw.purge.PurgeI4O", 3, 1, 0, -1, "WEEKS", 1, "OR", "OR", "PURGE", "PURGE-I4O", 1, -1, "OR");
    
    insertJobGroup(36);
    
    insertNewAlarm(37, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 0, 15, "MINUTES", 15, "PW", "ST", "LOAD", "LOAD-SQ-ST", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 37, 1, "sq-symmetrix-load");
    insertAlarmParameter(this.m_con, 37, 2, "get_SQ_symmetrix_installations");
    insertAlarmParameter(this.m_con, 37, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 37, 4, "TRUE");
    
    insertJobGroup(37);
    
    // Alarm 38 runs Maintain every day at hour 5 under process type MAINTAIN_DAILY, unlike alarm 7
    // which runs the same class weekly.
    insertNewAlarm(38, this.m_con, "com.sydalia.pw.maintain.Maintain", -1, 5, 0, -1, "DAYS", 1, "PW", null, "MAINTAIN_DAILY", "MAINTAIN_DAILY", 1, -1, "PW");
    
    insertJobGroup(38);
    
    insertNewAlarm(41, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 4, 0, "MINUTES", 15, "PW", "DN", "LOAD", "LOAD-DN", 4, -1, "IN");
    
    insertAlarmParameter(this.m_con, 41, 1, "DN");
    insertJobGroup(41);
    
    insertNewAlarm(42, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 0, 45, "MINUTES", 15, "PW", "SY", "LOAD", "LOAD-SY", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 42, 1, "SY");
    insertJobGroup(42);
    
    insertNewAlarm(43, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 19, -1, "DAYS", 1, "SY", "SY", "EXPLN", "SY-EXPLN", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 43, 1, "sy-pw-explain");
    insertAlarmParameter(this.m_con, 43, 2, "get_SY_instances");
    insertAlarmParameter(this.m_con, 43, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 43, 4, "FALSE");
    insertJobGroup(43);
    
    insertNewAlarm(44, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 1, 30, "MINUTES", 15, "SY", "SY", "STATS", "SY-STATS", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 44, 1, "sy-instance-statistics");
    insertAlarmParameter(this.m_con, 44, 2, "get_SY_instances");
    insertAlarmParameter(this.m_con, 44, 3, "com.sydalia.pw.scheduler.MssqlLoadParams");
    insertAlarmParameter(this.m_con, 44, 4, "TRUE");
    insertJobGroup(44);
    
    insertNewAlarm(46, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 17, -1, "DAYS", 1, "SY", "SY", "SPACE", "SY-SPACE", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 46, 1, "sy-object-space");
    insertAlarmParameter(this.m_con, 46, 2, "get_SY_instances");
    insertAlarmParameter(this.m_con, 46, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 46, 4, "TRUE");
    insertJobGroup(46);
    
    insertNewAlarm(48, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", 2, 4, 5, -1, "WEEKS", 1, "SY", "SY", "MAINTAIN_SY", "MAINTAIN-SY", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 48, 1, "sy-maintenance");
    insertAlarmParameter(this.m_con, 48, 2, "get_SY_instances");
    insertAlarmParameter(this.m_con, 48, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 48, 4, "FALSE");
    insertJobGroup(48);
    
    insertNewAlarm(49, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 3, 0, "MINUTES", 15, "SY", "SY", "EXPLNNEW", "SY-EXPLNNEW", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 49, 1, "sy-pw-explain-new");
    insertAlarmParameter(this.m_con, 49, 2, "get_SY_instances");
    insertAlarmParameter(this.m_con, 49, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 49, 4, "FALSE");
    insertJobGroup(49);
    
    insertNewAlarm(50, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 10, 0, "HOURS", 1, "SQ", "SQ", "SQ_STMT_FINDING", "SQ-STMT-FINDING", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 50, 1, "sq-smt-stmt-findings");
    insertAlarmParameter(this.m_con, 50, 2, "get_sql_smartune_instances");
    insertAlarmParameter(this.m_con, 50, 3, "com.sydalia.pw.scheduler.PwJobParamsHandler");
    insertAlarmParameter(this.m_con, 50, 4, "TRUE");
    insertJobGroup(50);
    
    // Alarm 54 shares thread group SQ-STATS with alarm 18 but has process type SQ_STATS instead of
    // STATS.
    insertNewAlarm(54, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 5, -1, "HOURS", 1, "SQ", "SQ", "SQ_STATS", "SQ-STATS", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 54, 1, "sq-oper-stats");
    insertAlarmParameter(this.m_con, 54, 2, "get_SQ_instances");
    insertAlarmParameter(this.m_con, 54, 3, "com.sydalia.pw.scheduler.MssqlLoadParams");
    insertAlarmParameter(this.m_con, 54, 4, "TRUE");
    insertJobGroup(54);
    
    insertNewAlarm(55, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 0, -1, "HOURS", 1, "OR", "OR", "OR_BIND_VARS", "OR-BIND-VARS", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 55, 1, "or-bind-variables");
    
    insertAlarmParameter(this.m_con, 55, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 55, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 55, 4, "TRUE");
    insertJobGroup(55);
    
    insertNewAlarm(56, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 10, 0, "HOURS", 1, "DN", "DN", "DN_SMART_TUNE", "DN-SMART-TUNE", 4, -1, "DN");
    
    insertAlarmParameter(this.m_con, 56, 1, "dn-smartune");
    insertAlarmParameter(this.m_con, 56, 2, "get_DN_instances");
    insertAlarmParameter(this.m_con, 56, 3, "com.sydalia.pw.scheduler.PwJobParamsHandler");
    insertAlarmParameter(this.m_con, 56, 4, "TRUE");
    insertJobGroup(56);
    
    insertNewAlarm(57, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 0, -1, "HOURS", 1, "OR", "OR", "OR_ACTUAL_PLANS", "OR-ACTUAL-PLANS", 4, -1, "OR");
    
    insertAlarmParameter(this.m_con, 57, 1, "or-actual-plans");
    
    insertAlarmParameter(this.m_con, 57, 2, "get_i4o_active_instances");
    insertAlarmParameter(this.m_con, 57, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 57, 4, "TRUE");
    insertJobGroup(57);
    
    insertNewAlarm(58, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 2, 19, -1, "DAYS", 1, "SQ", "SQ", "SQL_COLLECT_OBJECT_DATA", "SQL-COLLECT-OBJECT-DATA", 4, -1, "SQ");
    
    insertAlarmParameter(this.m_con, 58, 1, "sq-object-data");
    insertAlarmParameter(this.m_con, 58, 2, "get_sql_focal_instances");
    insertAlarmParameter(this.m_con, 58, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 58, 4, "TRUE");
    insertJobGroup(58);
    
    insertNewAlarm(59, this.m_con, "com.sydalia.shared.loader.loaderImplementation.SchedulerImplementation", -1, -1, 1, 0, "MINUTES", 15, "PW", "UD", "LOAD", "LOAD-UD", 4, -1, "UD");
    
    insertAlarmParameter(this.m_con, 59, 1, "UD");
    insertJobGroup(59);
    
    insertNewAlarm(61, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 0, 15, -1, "DAYS", 1, "UD", "UD", "UD_EXPLN", "UD-EXPLN", 4, 43200000, "UD");
    
    insertAlarmParameter(this.m_con, 61, 1, "ud-pw-explain");
    insertAlarmParameter(this.m_con, 61, 2, "get_i4ud_active_instances");
    insertAlarmParameter(this.m_con, 61, 3, "com.sydalia.pw.scheduler.I4DB2SimpleParams");
    insertAlarmParameter(this.m_con, 61, 4, "FALSE");
    insertJobGroup(61);
    
    insertNewAlarm(62, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, 1, 15, -1, "DAYS", 1, "UD", "UD", "UD_OUSGE", "UD-OUSGE", 4, 43200000, "UD");
    
    insertAlarmParameter(this.m_con, 62, 1, "ud-obj-usage");
    insertAlarmParameter(this.m_con, 62, 2, "get_i4ud_active_instances");
    insertAlarmParameter(this.m_con, 62, 3, "com.sydalia.pw.scheduler.I4DB2SimpleParams");
    insertAlarmParameter(this.m_con, 62, 4, "TRUE");
    insertJobGroup(62);
    
    insertNewAlarm(63, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 1, 0, "MINUTES", 15, "PW", "RS", "LOAD", "LOAD-SY-RS", 4, -1, "SY");
    
    insertAlarmParameter(this.m_con, 63, 1, "sy-rs-load");
    insertAlarmParameter(this.m_con, 63, 2, "get_SY_RS_installations");
    insertAlarmParameter(this.m_con, 63, 3, "com.sydalia.pw.scheduler.MssqlSimpleParams");
    insertAlarmParameter(this.m_con, 63, 4, "TRUE");
    insertJobGroup(63);
    
    insertNewAlarm(64, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 3, 0, "MINUTES", 15, "UD", "UD", "EXPLNNEW", "UD-EXPLNNEW", 4, -1, "UD");
    
    insertAlarmParameter(this.m_con, 64, 1, "ud-pw-explain-new");
    insertAlarmParameter(this.m_con, 64, 2, "get_i4ud_active_instances");
    insertAlarmParameter(this.m_con, 64, 3, "com.sydalia.pw.scheduler.I4DB2SimpleParams");
    insertAlarmParameter(this.m_con, 64, 4, "FALSE");
    
    insertJobGroup(64);
    
    // Alarm 65 is the only GeneralLoadScheduler alarm with a weekday set (6) and max threads 1.
    insertNewAlarm(65, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", 6, 1, 0, -1, "WEEKS", 1, "UD", "UD", "UD_PURGE", "UD-PURGE", 1, -1, "UD");
    
    insertAlarmParameter(this.m_con, 65, 1, "ud-pw-purge");
    insertAlarmParameter(this.m_con, 65, 2, "get_i4ud_active_instances");
    insertAlarmParameter(this.m_con, 65, 3, "com.sydalia.pw.scheduler.I4DB2SimpleParams");
    insertAlarmParameter(this.m_con, 65, 4, "FALSE");
    insertJobGroup(65);
    
    // Alarms 70 to 75 match the calls in insertV9SchedulerEvents argument for argument; a change
    // here needs the same change there, and deleteV9Additions removes the same ids.
    insertNewAlarm(70, this.m_con, "com.sydalia.pw.summary.StsSummaryHandler", -1, -1, 1, 0, "MINUTES", 15, "PW", null, "STS_SUMMARY", "STS_SUMMARY", 4, -1, "PW");
    
    insertJobGroup(70);
    insertNewAlarm(71, this.m_con, "com.sydalia.pw.purge.StsPurge", -1, 23, 0, -1, "DAYS", 1, "PW", null, "STS_PURGE", "STS_PURGE", 1, -1, "PW");
    
    insertJobGroup(71);
    
    // Alarm 73 stores minutes NULL and seconds 5, every 15 SECONDS, process type J2EE_LOAD with
    // thread group STS_LOAD and no technology.
    insertNewAlarm(73, this.m_con, "com.sydalia.shared.dbms.nrt.loader.StsLoadServersPullPwProcess", -1, -1, -1, 5, "SECONDS", 15, "PW", null, "J2EE_LOAD", "STS_LOAD", 1, -1, "PW");
    
    insertJobGroup(73);
    // Alarm 74 runs every 10 SECONDS at second 3 with technology TC and process type
    // SMART_LINK_LOAD.
    insertNewAlarm(74, this.m_con, "com.sydalia.shared.dbms.nrt.loader.StsLoadSmartLinkPullProcess", -1, -1, -1, 3, "SECONDS", 10, "PW", "TC", "SMART_LINK_LOAD", "STS_SMT_LOAD", 1, -1, "PW");
    
    insertJobGroup(74);
    
    // Alarm 75 has technology ST but target code OR, max threads 1, and four parameters like the
    // other GeneralLoadScheduler alarms.
    insertNewAlarm(75, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 12, 0, "MINUTES", 15, "PW", "ST", "SYMMETRIX_LOAD", "SYMMETRIX_LOAD", 1, -1, "OR");
    
    insertAlarmParameter(this.m_con, 75, 1, "or-symmetrix-load-setup");
    insertAlarmParameter(this.m_con, 75, 2, "get_OR_focal");
    insertAlarmParameter(this.m_con, 75, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 75, 4, "FALSE");
    
    insertJobGroup(75);
  }
  
  /**
   * Creates the job group row and a first job-history row for one alarm, both with id equal to
   * alarmId, then writes that id into the alarm's PWSE_JOB_ID. The alarm row must already exist,
   * since that last step is an UPDATE that changes nothing when no row matches. Any SQLException
   * leaving the try is wrapped in PssInternalException with the alarm id and begin time in its
   * message.
   */
  private void insertJobGroup(int alarmId)
    throws PssInternalException
  {
    // Begin time is I3Time.getTime() moved back by HourOfOffSet whole hours at 3,600,000 ms each;
    // an offset of 2 subtracts 7,200,000 ms. Timestamp takes milliseconds, so the getTime result
    // is used as a millisecond count.
    Timestamp beginTime = new Timestamp((long)(I3Time.getTime() - 3600000.0D * HourOfOffSet.getHourOfOffSet()));
    PreparedStatement pstmt = null;
    
    // A new logger is loaded on each call; it only writes the partition messages below.
    Logger logger = LogService.loadLogger("com.sydalia.shared.connectionpool.utils", null, "PW", "FP", null, null, false, null, 
    
      InstanceServersController.getInstance());
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PW_PWJG_JOB_GROUP (PWJG_ID, PWJG_PWSE_ID,PWJG_STATUS) VALUES(?,?,?)");
      pstmt.setInt(1, alarmId);
      pstmt.setInt(2, alarmId);
      // Group status is FR; the history row below uses the matching JobHistory.FR status.
      pstmt.setString(3, "FR");
      pstmt.executeUpdate();
      pstmt.close();
      pstmt = this.m_con.prepareStatement("INSERT INTO PW_PWJH_JOB_HISTORY (PWJH_ID, PWJH_PWJG_ID, PWJH_PWII_ID, PWJH_BEGIN_TIMESTAMP, PWJH_PROCESSED_OBJECT, PWJH_DATA_START_TIMESTAMP, PWJH_DATA_END_TIMESTAMP, PWJH_END_TIMESTAMP, PWJH_STATUS,PWJH_ROWS_PROCESSED, PWJH_SUB_PROCESS) VALUES (?,?,?,?,?,NULL,NULL,?,?,0,?)");
      
      // History row: id and group id both alarmId, instance JobHistory.NO_INSTANCE, begin and end
      // both beginTime, processed object N/A, and sub process a VARCHAR NULL.
      pstmt.setLong(1, alarmId);
      pstmt.setLong(2, alarmId);
      pstmt.setInt(3, JobHistory.NO_INSTANCE);
      pstmt.setTimestamp(4, beginTime);
      pstmt.setString(5, "N/A");
      pstmt.setTimestamp(6, beginTime);
      pstmt.setInt(7, JobHistory.FR);
      pstmt.setNull(8, Types.VARCHAR);
      try
      {
        // Only error code 14400 leads to the partition attempt and retry; an exception with
        // another code leaves the catch without rethrowing, and the method continues to link the
        // alarm.
        pstmt.executeUpdate();
      }
      catch (SQLException e)
      {
        // 14400: no partition exists yet for the row's timestamp
        if (e.getErrorCode() == 14400)
        {
          // The new partition's bound is one second after the end-of-day value DateUtil returns
          // for beginTime.
          Timestamp partitionEndTime = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(beginTime), 1);
          logger.fine("Trying to create a new partition until : " + partitionEndTime);
          
          // The partition manager's high value is updated only when createPartition reports
          // success; the insert is retried either way, and a failure of the retry is not caught
          // here, so it reaches the outer catch and is wrapped.
          if (NonStatTablePartitionHandler.createPartition("PW_PWJH_JOB_HISTORY", partitionEndTime, this.m_con))
          {
            JobHistoryPartitionManager.getInstance().setLastPartitionHighValue(partitionEndTime);
            
            logger.fine("Set last partition high value to: " + partitionEndTime);
          }
          
          pstmt.executeUpdate();
        }
      }
      // Stores alarmId as PWSE_JOB_ID; alarm ids in this class are never 0, so the early return in
      // updateAlarmJobHistory does not apply. That method commits on the same connection, which
      // also commits the group and history rows.
      updateAlarmJobHistory(this.m_con, alarmId, alarmId);
      this.m_con.commit();
    }
    catch (SQLException ex)
    {
      throw new PssInternalException(ex, ex.getMessage() + "on alarm id: " + alarmId + " and begin time: " + beginTime);
    }
    finally
    {
      if (pstmt != null) {
        try
        {
          // A failure to close is swallowed so it cannot replace an exception already leaving the
          // try.
          pstmt.close();
        }
        catch (Exception exp) {}
      }
    }
  }
  
  /**
   * Inserts one PS_PWPI_PURGE_INFORMATION row per technology and summary level, read from the
   * purge settings. Each row has instance id 0, the level as StatisticsTable.getLevelEnum of the
   * upper-cased element name, the element text parsed as time to keep, the technology text, and a
   * partition level chosen from the summary level.
   */
  public void insertDummyPurgeInfo()
    throws SQLException, JDOMException, IOException
  {
    SettingsHandler st = new SettingsHandler();
    
    Element el = st.getElement("purge\\technologies");
    List<Element> technologies = XMLUtility.getChildren(el, "technology");
    
    el = st.getElement("purge\\defaults");
    // Global defaults are every child of purge\defaults, used for any technology without its own
    // override.
    List<Element> defaults = XMLUtility.getChildren(el);
    
    String tech = null;
    Element techSpecificDefaultElement = null;
    List<Element> specificDefaults = null;
    
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWPI_PURGE_INFORMATION (PWPI_PWII_ID,PWPI_SUMMARY_LEVEL,PWPI_TIME_TO_KEEP, PWPI_TECHNOLOGY,PWPI_PARTITION_LEVEL) VALUES (?,?,?,?,?)");
      for (int i = 0; i < technologies.size(); i++)
      {
        tech = technologies.get(i).getText();
        
        techSpecificDefaultElement = null;
        techSpecificDefaultElement = technologies.get(i).getChild("tech-specific-defaults");
        // A technology with a tech-specific-defaults child uses only that child's elements;
        // otherwise it gets every global default element.
        String summaryLevel; if (techSpecificDefaultElement == null)
        {
          for (int j = 0; j < defaults.size(); j++)
          {
            // k restarts at 0 for each row so indexes 1 to 4 are bound in column order; index 5 is
            // set by number below.
            int k = 0;
            
            k++;pstmt.setInt(k, 0);
            
            String summaryLevelName = defaults.get(j).getName();
            summaryLevel = EnhancedString.upper(summaryLevelName);
            k++;pstmt.setInt(k, StatisticsTable.getLevelEnum(summaryLevel));
            
            k++;pstmt.setInt(k, Integer.parseInt(defaults.get(j).getText()));
            
            k++;pstmt.setString(k, tech);
            
            // Partition level follows summary level: T gives D, H gives W, any other level gives
            // M. Example: a default element named t with text 30 becomes summary level T, time to
            // keep 30 and partition level D.
            if (summaryLevel.equals("T")) {
              pstmt.setString(5, "D");
            } else if (summaryLevel.equals("H")) {
              pstmt.setString(5, "W");
            } else {
              pstmt.setString(5, "M");
            }
            pstmt.addBatch();
          }
        }
        else
        {
          specificDefaults = XMLUtility.getChildren(techSpecificDefaultElement);
          // A null override list adds no rows for that technology, and so does an empty one.
          if (specificDefaults != null) {
            for (int j = 0; j < specificDefaults.size(); j++)
            {
              int k = 0;
              
              k++;pstmt.setInt(k, 0);
              
              String summaryLevelName = specificDefaults.get(j).getName();
              summaryLevel = EnhancedString.upper(summaryLevelName);
              k++;pstmt.setInt(k, StatisticsTable.getLevelEnum(summaryLevel));
              
              k++;pstmt.setInt(k, Integer.parseInt(specificDefaults.get(j).getText()));
              
              k++;pstmt.setString(k, tech);
              
              if (summaryLevel.equals("T")) {
                pstmt.setString(5, "D");
              } else if (summaryLevel.equals("H")) {
                pstmt.setString(5, "W");
              } else {
                pstmt.setString(5, "M");
              }
              pstmt.addBatch();
            }
          }
        }
      }
      // All technologies go into one batch and one commit; a non-numeric element text throws
      // NumberFormatException before anything is sent.
      pstmt.executeBatch();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Inserts one PS_PWSN_SUMMARY_INFORMATION row per technology and summary level, with instance id
   * 0 and a top-N value taken from each default element's text.
   */
  public void insertDummySummaryInfo()
    throws SQLException, JDOMException, IOException
  {
    SettingsHandler st = new SettingsHandler();
    
    Element summaryElement = st.getElement("summary");
    
    Element defaultsElement = summaryElement.getChild("defaults");
    List<Element> defaultsList = XMLUtility.getChildren(defaultsElement);
    
    Element technologiesElement = summaryElement.getChild("technologies");
    
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWSN_SUMMARY_INFORMATION (PWSN_TECHNOLOGY,PWSN_PWII_ID,PWSN_SUMMARY_LEVEL,PWSN_TOP_N) VALUES (?,?,?,?)");
      // The technology code comes from the code attribute, where insertDummyPurgeInfo reads the
      // element text instead.
      for (Element techElement : XMLUtility.getChildren(technologiesElement, "technology"))
      {
        String tech = techElement.getAttributeValue("code");
        
        // Starts from the global defaults and switches to the technology's own defaults child when
        // present, so an override replaces the global list entirely rather than merging with it.
        List<Element> techDefaults = defaultsList;
        defaultsElement = techElement.getChild("defaults");
        if (defaultsElement != null) {
          techDefaults = XMLUtility.getChildren(defaultsElement);
        }
        for (Element sumLevelTopN : techDefaults)
        {
          int k = 0;
          
          // Bound in column order: technology, instance 0, level enum, top N. Example: an element
          // named h with text 20 gives level getLevelEnum("H") and top N 20.
          k++;pstmt.setString(k, tech);
          k++;pstmt.setInt(k, 0);
          String summaryLevelName = sumLevelTopN.getName();
          String summaryLevel = EnhancedString.upper(summaryLevelName);
          k++;pstmt.setInt(k, StatisticsTable.getLevelEnum(summaryLevel));
          
          k++;pstmt.setInt(k, Integer.parseInt(sumLevelTopN.getText()));
          pstmt.addBatch();
        }
      }
      pstmt.executeBatch();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Inserts one PS_PWLI_STS_LOAD_INFORMATION row for SliceSizeDataManager.DEFAULT_ENVID, taking
   * the slice size from the text of the first child under sts-load\defaults; later children are
   * ignored. An empty child list makes get(0) throw IndexOutOfBoundsException, and non-numeric
   * text throws NumberFormatException. The upgrade path calls it too, after deleteV9Additions has
   * emptied the table.
   */
  public void insertDummyStsLoadInfo()
    throws SQLException, JDOMException, IOException
  {
    SettingsHandler st = new SettingsHandler();
    Element el = st.getElement("sts-load\\defaults");
    List<Element> defaults = XMLUtility.getChildren(el);
    
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PS_PWLI_STS_LOAD_INFORMATION (PWLI_ENV_ID,PWLI_SLICE_SIZE) VALUES (?,?)");
      int k = 0;
      k++;pstmt.setInt(k, SliceSizeDataManager.DEFAULT_ENVID);
      
      String sliceSize = defaults.get(0).getText();
      k++;pstmt.setInt(k, Integer.parseInt(sliceSize));
      // A batch of one row, executed and committed right away.
      pstmt.addBatch();
      pstmt.executeBatch();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Writes, for every month in a range of whole years around the current year, how many times each
   * weekday occurs in that month: one PW_PWMO_MONTHS row per month and weekday, holding year,
   * 1-based month, weekday number with Monday as 1, and count.
   */
  private void insertWeekdayPerMonth()
    throws SQLException
  {
    Date now = new Date();
    Calendar before = Calendar.getInstance();
    before.setTime(now);
    // before starts on January 1 six years before the current year and after ends on December 31
    // six years after it, both keeping the current time of day. That spans 13 years or 156 months
    // at seven rows each, 1,092 rows.
    before.add(Calendar.YEAR, -6);
    before.set(Calendar.MONTH, Calendar.JANUARY);
    before.set(Calendar.DAY_OF_MONTH, 1);
    Calendar after = Calendar.getInstance();
    after.setTime(now);
    after.add(Calendar.YEAR, 6);
    after.set(Calendar.MONTH, Calendar.DECEMBER);
    after.set(Calendar.DAY_OF_MONTH, 31);
    
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PW_PWMO_MONTHS VALUES ( ?,?,?,?)");
      while (before.before(after))
      {
        // days is indexed by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY = 7, so
        // index 0 stays unused.
        int[] days = new int[8];
        for (int i = 1; i < 8; i++) {
          days[i] = 0;
        }
        int year = before.get(Calendar.YEAR);
        int month = before.get(Calendar.MONTH);
        boolean loaded = false;
        // Walks one day at a time until the month field changes, so each pass counts a whole month
        // and leaves before on the first of the next month; this loop does not compare with after,
        // so the final December is counted in full.
        while (before.get(Calendar.MONTH) == month)
        {
          loaded = true;
          int cur_day = before.get(Calendar.DAY_OF_WEEK);
          days[cur_day] += 1;
          before.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (loaded) {
          // Renumbers weekdays to Monday = 1 through Sunday = 7: indexes 2 to 7 drop by one and
          // index 1, Sunday, becomes 7. A 31-day month starting on a Monday stores 5 for Monday,
          // Tuesday and Wednesday and 4 for the other four days.
          for (int i = 1; i < 8; i++)
          {
            int weekdayI = -1;
            if (i > 1) {
              weekdayI = i - 1;
            } else if (i == 1) {
              weekdayI = 7;
            }
            pstmt.setInt(1, year);
            // Calendar months are 0-based, so month + 1 stores January as 1 and December as 12.
            pstmt.setInt(2, month + 1);
            pstmt.setInt(3, weekdayI);
            pstmt.setInt(4, days[i]);
            pstmt.addBatch();
          }
        }
      }
      pstmt.executeBatch();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Inserts the single version row with VERSION, 9.0, as PWGI_VERSION and commits.
   */
  private void insertDefaultParameters()
    throws SQLException
  {
    PreparedStatement pstmt = null;
    try
    {
      pstmt = this.m_con.prepareStatement("INSERT INTO PW_PWGI_GENERAL_INFORMATION (PWGI_VERSION) VALUES (?)");
      pstmt.setString(1, VERSION);
      pstmt.execute();
      
      this.m_con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Inserts one parameter row for an alarm and commits at once. order is the row's position among
   * that alarm's parameters; insertSchedulerEvents uses 1 to 4. Because each row commits
   * separately, a failure partway through a block keeps the rows already written.
   */
  public static void insertAlarmParameter(Connection con, int alarmId, int order, String value)
    throws SQLException, ConnectionPoolException
  {
    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement("INSERT INTO PS_PWEP_EVENT_PARAMETERS (PWEP_PWSE_ID,PWEP_ORDER,PWEP_VALUE) VALUES (?,?,?)");
      pstmt.setInt(1, alarmId);
      pstmt.setInt(2, order);
      pstmt.setString(3, value);
      pstmt.executeUpdate();
      
      con.commit();
    }
    finally
    {
      if (pstmt != null) {
        pstmt.close();
      }
    }
  }
  
  /**
   * Overload that passes pwResponsibility as true, so PWSE_PW_RESPONSIBILITY is stored as T; every
   * insertNewAlarm call in this class goes through it. The inner call re-enters the same class
   * lock this method already holds.
   */
  public static synchronized int insertNewAlarm(int alarmId, Connection con, String runWhat, int weekday, int hour, int minutes, int seconds, String timeUnits, int runEvery, String product, String technology, String processType, String threadGroup, int maxThreads, int timeout, String targetFpProductCode)
    throws SQLException, ConnectionPoolException
  {
    return insertNewAlarm(alarmId, con, runWhat, weekday, hour, minutes, seconds, timeUnits, runEvery, product, technology, processType, threadGroup, maxThreads, timeout, true, targetFpProductCode);
  }
  
  /**
   * Inserts one scheduled event and commits, returning alarmId unchanged. -1 for weekday, hour,
   * minutes or seconds is stored as SQL NULL; timeout has no such rule, so -1 is stored as -1. A
   * null technology or targetFpProductCode becomes a CHAR NULL. As static synchronized, calls from
   * different threads run one at a time on the class lock.
   */
  public static synchronized int insertNewAlarm(int alarmId, Connection con, String runWhat, int weekday, int hour, int minutes, int seconds, String timeUnits, int runEvery, String product, String technology, String processType, String threadGroup, int maxThreads, int timeout, boolean pwResponsibility, String targetFpProductCode)
    throws SQLException, ConnectionPoolException
  {
    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement("INSERT INTO PS_PWSE_SCHEDULED_EVENTS (PWSE_ID, PWSE_SCHEDULED_OBJECT, PWSE_WEEKDAY, PWSE_HOUR, PWSE_MINUTES, PWSE_SECONDS, PWSE_TIME_UNITS, PWSE_INTERVAL, PWSE_STATUS,PWSE_JOB_ID, PWSE_PRODUCT, PWSE_PROCESS_TYPE, PWSE_THREAD_GROUP, PWSE_MAX_THREADS, PWSE_TECHNOLOGY, PWSE_TIMEOUT, PWSE_PW_RESPONSIBILITY, PWSE_TARGET_FP_PRDUCT_CODE) VALUES (?,?,?,?,?,?,?,?,NULL,NULL,?,?,?,?,?,?,?,?)");
      
      pstmt.setInt(1, alarmId);
      pstmt.setString(2, runWhat);
      // Example, alarm 5: weekday -1, hour 4, minutes 30, seconds -1 are stored as NULL, 4, 30,
      // NULL.
      if (weekday == -1) {
        pstmt.setNull(3, Types.INTEGER);
      } else {
        pstmt.setInt(3, weekday);
      }
      if (hour == -1) {
        pstmt.setNull(4, Types.INTEGER);
      } else {
        pstmt.setInt(4, hour);
      }
      if (minutes == -1) {
        pstmt.setNull(5, Types.INTEGER);
      } else {
        pstmt.setInt(5, minutes);
      }
      if (seconds == -1) {
        pstmt.setNull(6, Types.INTEGER);
      } else {
        pstmt.setInt(6, seconds);
      }
      pstmt.setString(7, timeUnits);
      pstmt.setInt(8, runEvery);
      // Index 9 is PWSE_PRODUCT because status and job id are literals in the SQL; technology is
      // bound at 13, after max threads.
      pstmt.setString(9, product);
      pstmt.setString(10, processType);
      pstmt.setString(11, threadGroup);
      pstmt.setInt(12, maxThreads);
      if (technology == null) {
        pstmt.setNull(13, Types.CHAR);
      } else {
        pstmt.setString(13, technology);
      }
      pstmt.setInt(14, timeout);
      if (pwResponsibility)
      {
        pstmt.setString(15, "T");
      }
      else
      {
        pstmt.setString(15, "F");
      }
      if (targetFpProductCode == null) {
        pstmt.setNull(16, Types.CHAR);
      } else {
        pstmt.setString(16, targetFpProductCode);
      }
      pstmt.executeUpdate();
      
      con.commit();
      
      pstmt.close();
      pstmt = null;
      
      return alarmId;
    }
    catch (SQLException sqle)
    {
      // The statement is closed before the original SQLException is rethrown; on success it was
      // closed and set to null before returning.
      if (pstmt != null) {
        pstmt.close();
      }
      throw sqle;
    }
  }
  
  /**
   * Sets PWSE_STATUS for one alarm and commits. An id with no row updates nothing and raises no
   * error.
   */
  public static void updateAlarmStatus(Connection con, int alarmId, String status)
    throws SQLException, ConnectionPoolException
  {
    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement("UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_STATUS = ? WHERE PWSE_ID = ?");
      
      pstmt.setString(1, status);
      pstmt.setInt(2, alarmId);
      pstmt.executeUpdate();
      
      pstmt.close();
      pstmt = null;
      con.commit();
    }
    catch (SQLException sqle)
    {
      if (pstmt != null) {
        pstmt.close();
      }
      throw sqle;
    }
  }
  
  /**
   * Stores jobId as PWSE_JOB_ID for the alarm and commits. A jobId of 0 returns before any SQL
   * runs, leaving the column as it was.
   */
  public static void updateAlarmJobHistory(Connection con, int alarmId, long jobId)
    throws SQLException, ConnectionPoolException
  {
    if (jobId == 0L) {
      return;
    }
    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement("UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_JOB_ID = ? WHERE PWSE_ID = ?");
      
      pstmt.setLong(1, jobId);
      pstmt.setInt(2, alarmId);
      pstmt.executeUpdate();
      
      pstmt.close();
      pstmt = null;
      con.commit();
    }
    catch (SQLException sqle)
    {
      if (pstmt != null) {
        pstmt.close();
      }
      throw sqle;
    }
  }
  
  /**
   * Upgrades existing rows in order. The job-history partition is created first so the job-history
   * inserts in insertJobGroup have a place to land; alarms 70 to 75 and the STS-load row are
   * deleted before being inserted again with the same ids; alarms 3 and 31 are removed; and the
   * STS-load default is written back last.
   */
  public void upgradeSchemaDefaultsForV9(Connection con, Logger logger)
    throws SQLException, PssInternalException, JDOMException, IOException
  {
    this.m_con = con;
    
    createJobHistoryPartition(con, logger);
    
    deleteV9Additions(con);
    
    deleteV9NoLongerExistEvents(con);
    
    insertV9SchedulerEvents(con);
    
    // deleteV9Additions emptied PS_PWLI_STS_LOAD_INFORMATION, so this puts its single default row
    // back.
    insertDummyStsLoadInfo();
  }
  
  private void createJobHistoryPartition(Connection con, Logger logger)
    throws PssInternalException, SqlException
  {
    // Same hour-offset begin time as insertJobGroup, passed along with the partitioning flag from
    // ConnectionManager.
    Timestamp beginTime = new Timestamp((long)(I3Time.getTime() - 3600000.0D * HourOfOffSet.getHourOfOffSet()));
    boolean isPartition = ConnectionManager.getInstance().isPWUsePartitions(con);
    
    addPartitionInCaseNotExistYet(con, beginTime, isPartition, logger);
  }
  
  /**
   * Oracle with partitioning gets an ALTER TABLE that adds one partition built by
   * getJobHistoryOracleSpecificPartitioning. Every other combination, Oracle without partitioning
   * included, goes to createSqlPartition, which acts only on composite-partition pools. The dbms
   * comparison ignores case.
   */
  private static void addPartitionInCaseNotExistYet(Connection con, Timestamp beginTime, boolean isPartition, Logger logger)
    throws PssInternalException, SqlException
  {
    QuickRegistry.getValue("/registry/products/pw/focalpoint/database/version");
    String version = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/version");
    String dbms = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/dbms");
    if ((dbms.equalsIgnoreCase("oracle")) && (isPartition))
    {
      String PartiotionStr = getJobHistoryOracleSpecificPartitioning(dbms, version, isPartition);
      String alterPartitionStr = "alter table PW_PWJH_JOB_HISTORY add " + PartiotionStr;
      try
      {
        PreparedStatement pstmt = con.prepareStatement(alterPartitionStr);
        pstmt.executeUpdate();
      }
      catch (Exception e)
      {
        logger.config("Error running query: " + alterPartitionStr, e);
      }
    }
    else
    {
      createSqlPartition(con, logger);
    }
  }
  
  /**
   * Returns an empty string unless usePartition is true and dbms equals oracle in any case;
   * otherwise returns a PARTITION clause for the ALTER TABLE ADD above.
   */
  private static String getJobHistoryOracleSpecificPartitioning(String dbms, String version, boolean usePartition)
  {
    String partitionStr = "";
    if ((usePartition) && (dbms.equalsIgnoreCase("oracle")))
    {
      Timestamp currentTime = new Timestamp((long)(I3Time.getTime() - 3600000.0D * HourOfOffSet.getHourOfOffSet()));
      
      Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
      
      // The name comes from the first 19 characters of Timestamp.toString, the yyyy-mm-dd hh:mm:ss
      // part, with dashes, colons and the space replaced by underscores, giving
      // PWJH_yyyy_mm_dd_hh_mm_ss.
      String partitionName = "PWJH_" + partitionHighValueTimestamp.toString().substring(0, 19).replace('-', '_').replace(':', '_').replace(' ', '_');
      
      // The bound is the same end-of-day plus one second value insertJobGroup uses, written
      // through OracleDateUtil.getOracleToDate.
      partitionStr = "PARTITION " + partitionName + " VALUES LESS THAN (" + OracleDateUtil.getOracleToDate(partitionHighValueTimestamp) + ")";
    }
    return partitionStr;
  }
  
  /**
   * Acts only when PartitionUtilitySQL2005.isCompositePartition accepts the pool version and type
   * read from the connection; otherwise returns without running SQL. The connection must be a
   * ConnectionTimestamp or the cast throws ClassCastException. An SQLException from the split is
   * logged as severe and rethrown inside PssInternalException.
   */
  private static void createSqlPartition(Connection con, Logger logger)
    throws PssInternalException, SqlException
  {
    if (PartitionUtilitySQL2005.isCompositePartition(((ConnectionTimestamp)con).getPoolVersion(), ((ConnectionTimestamp)con).getPoolType()))
    {
      Timestamp currentTime = new Timestamp((long)(I3Time.getTime() - 3600000.0D * HourOfOffSet.getHourOfOffSet()));
      
      Timestamp partitionEndTime = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
      try
      {
        // Fixed partition scheme and function names; the table name is passed as an empty string
        // and only appears in the warning message.
        String getPartitionSchemeName = "PW_PW_PWJH_TimeRangePScheme";
        String partitionFunctionName = "PW_PW_PWJH_TimeRangePF";
        
        addPartitionInSQL(partitionFunctionName, con, logger, partitionEndTime, getPartitionSchemeName, "");
      }
      catch (SQLException e)
      {
        logger.severe("Error create a new partition until : " + partitionEndTime, e);
        throw new PssInternalException(e);
      }
    }
  }
  
  /**
   * Splits the partition function at the string form of partitionValue, then marks a next-used
   * filegroup on the scheme and commits.
   */
  private static void addPartitionInSQL(String partitionFunctionName, Connection con, Logger logger, Timestamp partitionValue, String getPartitionSchemeName, String tabName)
    throws PssInternalException, SQLException
  {
    PartitionUtilitySQL2005 partiUtility = new PartitionUtilitySQL2005(con);
    try
    {
      partiUtility.splitPartitionFunction(partitionValue.toString(), partitionFunctionName);
    }
    catch (SQLException exp)
    {
      // On a failed split it logs a warning under message id 2050355 and, when ErrorCodesHolder
      // classifies the code as a split-partition error, marks the next-used filegroup first and
      // splits again; a failure of that retry propagates. An unclassified error is only logged and
      // the method continues.
      logger.log(Level.WARNING, "2050355", null, new Object[] { tabName, partitionFunctionName, partitionValue.toString() }, exp);
      
      ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
      if (ech.isSplitPartitionError(null, "pw", exp.getErrorCode())) {
        partiUtility.addNextUseFileGroup(getPartitionSchemeName);
        partiUtility.splitPartitionFunction(partitionValue.toString(), partitionFunctionName);
      }
    }
    // Runs on every path that gets here, including after a retry that already called it once.
    partiUtility.addNextUseFileGroup(getPartitionSchemeName);
    con.commit();
  }
  
  /**
   * Removes one alarm from the four tables it was written to, job history, scheduled events, event
   * parameters and job group, all matched on alarmId, and commits once at the end. Ids with no
   * rows delete nothing without error. Being static synchronized, it shares the class lock with
   * insertNewAlarm.
   */
  public static synchronized void deleteOldEvent(Connection con, int alarmId)
    throws SQLException, ConnectionPoolException
  {
    PreparedStatement pstmt = null;
    try
    {
      pstmt = con.prepareStatement("delete from PW_PWJH_JOB_HISTORY where PWJH_ID = ?");
      pstmt.setInt(1, alarmId);
      pstmt.executeUpdate();
      
      pstmt = con.prepareStatement("delete from PS_PWSE_SCHEDULED_EVENTS where PWSE_ID = ?");
      pstmt.setInt(1, alarmId);
      pstmt.executeUpdate();
      
      pstmt = con.prepareStatement("delete from PS_PWEP_EVENT_PARAMETERS where PWEP_PWSE_ID = ?");
      pstmt.setInt(1, alarmId);
      pstmt.executeUpdate();
      
      pstmt = con.prepareStatement("delete from PW_PWJG_JOB_GROUP where PWJG_ID = ?");
      pstmt.setInt(1, alarmId);
      pstmt.executeUpdate();
      
      con.commit();
      
      pstmt.close();
    }
    catch (SQLException sqle)
    {
      if (pstmt != null) {
        pstmt.close();
      }
      throw sqle;
    }
  }
  
  /**
   * Removes alarms 70, 71, 73, 74 and 75 so insertV9SchedulerEvents can create them again with the
   * same ids, then empties PS_PWLI_STS_LOAD_INFORMATION for insertDummyStsLoadInfo to refill.
   */
  private void deleteV9Additions(Connection con)
    throws SQLException, ConnectionPoolException
  {
    deleteOldEvent(con, 70);
    deleteOldEvent(con, 71);
    deleteOldEvent(con, 73);
    deleteOldEvent(con, 74);
    deleteOldEvent(con, 75);
    
    con.prepareStatement("DELETE FROM PS_PWLI_STS_LOAD_INFORMATION").execute();
  }
  
  /**
   * Deletes alarms 3 and 31, ids that insertSchedulerEvents does not create.
   */
  private void deleteV9NoLongerExistEvents(Connection con)
    throws SQLException, ConnectionPoolException
  {
    deleteOldEvent(con, 3);
    deleteOldEvent(con, 31);
  }
  
  /**
   * Recreates alarms 70 to 75 with the same arguments insertSchedulerEvents uses. It passes con
   * for the first two and this.m_con for the rest; upgradeSchemaDefaultsForV9 set both to the same
   * object, and insertJobGroup always uses m_con.
   */
  private void insertV9SchedulerEvents(Connection con)
    throws SQLException, PssInternalException
  {
    insertNewAlarm(70, con, "com.sydalia.pw.summary.StsSummaryHandler", -1, -1, 1, 0, "MINUTES", 15, "PW", null, "STS_SUMMARY", "STS_SUMMARY", 4, -1, "PW");
    
    insertJobGroup(70);
    insertNewAlarm(71, con, "com.sydalia.pw.purge.StsPurge", -1, 23, 0, -1, "DAYS", 1, "PW", null, "STS_PURGE", "STS_PURGE", 1, -1, "PW");
    
    insertJobGroup(71);
    
    insertNewAlarm(73, this.m_con, "com.sydalia.shared.dbms.nrt.loader.StsLoadServersPullPwProcess", -1, -1, -1, 5, "SECONDS", 15, "PW", null, "J2EE_LOAD", "STS_LOAD", 1, -1, "PW");
    
    insertJobGroup(73);
    insertNewAlarm(74, this.m_con, "com.sydalia.shared.dbms.nrt.loader.StsLoadSmartLinkPullProcess", -1, -1, -1, 3, "SECONDS", 10, "PW", "TC", "SMART_LINK_LOAD", "STS_SMT_LOAD", 1, -1, "PW");
    
    insertJobGroup(74);
    
    insertNewAlarm(75, this.m_con, "com.sydalia.pw.scheduler.GeneralLoadScheduler", -1, -1, 12, 0, "MINUTES", 15, "PW", "ST", "SYMMETRIX_LOAD", "SYMMETRIX_LOAD", 1, -1, "OR");
    
    insertAlarmParameter(this.m_con, 75, 1, "or-symmetrix-load-setup");
    insertAlarmParameter(this.m_con, 75, 2, "get_OR_focal");
    insertAlarmParameter(this.m_con, 75, 3, "com.sydalia.pw.scheduler.I4OSimpleParams");
    insertAlarmParameter(this.m_con, 75, 4, "FALSE");
    
    insertJobGroup(75);
  }
  
  /**
   * Gets the pw connection from ConnectionManager, runs a full install on it and prints two
   * progress lines after it returns.
   */
  public static void main(String[] args)
    throws Exception
  {
    Connection con1 = ConnectionManager.getInstance().getConnection("pw");
    pwSchemaDefaults sd = new pwSchemaDefaults();
    sd.install(con1);
    System.out.println("+PROGRESS");
    System.out.println("+100 100");
  }
}
