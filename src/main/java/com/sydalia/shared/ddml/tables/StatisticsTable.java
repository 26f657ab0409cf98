/*
 * Models a statistics table definition read from an XML table element and turns it into
 * DBMS-specific SQL for creating, dropping and upgrading that table together with its baseline
 * table, its summary-level tables and an optional summary view. Overrides of Table hooks read the
 * definition: validate checks attributes and mandatory columns, setName applies the statistics
 * name pattern and resets the summary-level slots, and handleChild turns baseline and summary-*
 * child tags into BaselineTable and SummaryTable objects stored by level. The DDL methods then
 * walk the main table, baseline, summary tables and view in that order; mssql paths add partition
 * tables, views and rows in the partition-range control table. Static arrays map one-letter level
 * literals to enum numbers, display names and partition levels, and feed the level-navigation
 * helpers.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.columns.TimestampStatisticsColumn;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.views.StatisticsView;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.partition.PartitionSqlServer;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A Table class for statistics tables
 *
 */
public class StatisticsTable extends Table {

    // Marker for ignoring this table on load
    protected boolean ignoreOnLoad;
    // Sources given in the external-purge attribute
    protected ArrayList<String> externalPurge;

    // _rowid attribute of the statistics table
    protected Index rowidInd = null;

    /**
     * Data length given to the mssql rowid column that getRowidColumn builds from an XML column
     * definition.
     */
    public static final int rowidLength = 30;


    // summary level tags
    public static final String timesliceSummaryS = "summary-timeslice";
    /**
     * Child tag names that handleChild accepts as summary-level definitions; each tag creates one
     * SummaryTable named after the base table with a different level letter.
     */
    public static final String hourlySummaryS = "summary-hour";
    /**
     * Not part of summaryLevelTags or of the tag list in handleChild, so a child with this name is
     * not turned into a summary table here.
     */
    public static final String hourlySummaryVS = "summary-hour-view";
    public static final String dailySummaryS = "summary-day";
    public static final String weeklySummaryS = "summary-week";
    public static final String monthlySummaryS = "summary-month";

    /**
     * Parallel to summaryLevelLiterals: the tag at index i creates the level whose literal is at
     * index i, e.g. "summary-day" sits at index 5 and pairs with "D". The null slots (S, T5 and G)
     * mean no child tag can create those levels; checkSummaryTableName skips them.
     */
    public static String[] summaryLevelTags =
    {null, null,
     timesliceSummaryS, hourlySummaryS, null, dailySummaryS,
     weeklySummaryS, monthlySummaryS};

    /**
     * Attribute name whose value is stored verbatim by setSummaryHook; it is registered as valid
     * in getValidAttributesNames.
     */
    protected static final String summaryHookS = "summary-hook";

    // marker for including a dimension column in filters
    // for the database tool
    protected static final String filterableS = "filterable";

    /**
     * Attribute name parsed by setExternalPurge into a list of sources, or the single value "all".
     */
    protected static final String externalPurgeS = "external-purge";

    // Set of source table names taken for Snapshot creation of temp tables.
    public static HashSet<String> sourceTables = new HashSet<String>();
    

    /**
     * The set of snapshot source names is static and shared by every instance, so it must be
     * cleared before a new DDL run or getTableCreationClause will skip temp-table creation for
     * sources already seen in an earlier run.
     */
    public static void refreshSourceTables() {
    	sourceTables.clear();
    }

    /**
     * Adds the three statistics-only attribute names to the list returned by the parent, modifying
     * that list in place before returning it.
     */
    @Override
    protected List<String> getValidAttributesNames() {
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add(filterableS);
        addValidAttribute.add(summaryHookS);
        addValidAttribute.add(externalPurgeS);
        return addValidAttribute;
    }

    /**
     * Table names must look like PW_ + four characters + _ + 2 to 20 characters + _ + a level
     * letter; e.g. PW_ABCD_CPU_USAGE_H matches with groups ABCD and CPU_USAGE. Inside the brackets
     * '|' is a literal character, and the final class holds only S, H, T, D, W and M.
     */
    public static final String statisticsTableNameRegExpS =
            "^PW_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[S|H|T|D|W|M]$";

    // Marker for baseline tables
    public static final String baselineS     = "baseline";
    /**
     * Separator placed between a table name and its suffix.
     */
    public static final String preSuffixS    = "_";

    // Summary Level values
    public static String[] summaryLevelLiterals =
    {"S", "T5", "T", "H", "G", "D", "W", "M"};
    /**
     * Alternate level literals, kept parallel with summaryLevelEnumsFS; getLevelEnumFS and
     * getLevelStringFS translate between them, e.g. "Q" pairs with 70.
     */
    public static String[] summaryLevelLiteralsFS =
    {"T", "H", "G", "D", "W", "M", "Q"};

    /**
     * Display names parallel to summaryLevelLiterals and summaryLevelEnums; getLevelName returns
     * the entry at the matching index, so enum 5 ("T5") yields an empty string.
     */
    public static final String[] summaryLevelNames = {
        "Short Time Slice",
        "",
        "Time Slice",
        "Hour",
        "4 Hours",
        "Day",
        "Week",
        "Month"
    };

    // Note: the summary level enumerations are not sequential
    //       (-1 is the invalid value)
    public static int[] summaryLevelEnums =
    {1, 5, 10, 20, 30, 40, 50, 60};
    /**
     * Enum values for summaryLevelLiteralsFS, index by index: T=10, H=20, G=30, D=40, W=50, M=60,
     * Q=70.
     */
    public static int[] summaryLevelEnumsFS =
    {10, 20, 30, 40, 50, 60, 70};

    /**
     * Text form of summaryLevelEnums; nothing links the two, so both have to be edited together.
     */
    public final static String summaryLevelEnumsString = "1, 5, 10, 20, 30, 40, 50, 60";

    /**
     * Level letters for the main summary levels, matching entries in summaryLevelLiterals.
     */
    public final static String WEEKLY_SUMMARY_LEVEL = "W";
    public final static String MONTHLY_SUMMARY_LEVEL = "M";
    public final static String HOURLY_SUMMARY_LEVEL = "H";
    public final static String DAILY_SUMMARY_LEVEL = "D";
    public final static String TIMESLICE_SUMMARY_LEVEL = "T";

    /**
     * Partition granularity letters returned by getPartitionLevel through
     * partitionLevelForSummaryLevel.
     */
    public final static String PARTITION_PER_TIMESLICE = "T";
    public final static String PARTITION_PER_DAY       = "D";
    public final static String PARTITION_PER_WEEK      = "W";
    public final static String PARTITION_PER_MONTH     = "M";

    /**
     * Parallel to summaryLevelEnums: S maps to per-timeslice, T5 and T to per-day, H and G to
     * per-week, and D, W and M to per-month. For example getPartitionLevel(20) finds index 3 and
     * returns "W".
     */
    private static final String[] partitionLevelForSummaryLevel = {
        PARTITION_PER_TIMESLICE,
        PARTITION_PER_DAY,
        PARTITION_PER_DAY,
        PARTITION_PER_WEEK,
        PARTITION_PER_WEEK,
        PARTITION_PER_MONTH,
        PARTITION_PER_MONTH,
        PARTITION_PER_MONTH,
    };

    /**
     * Suffix appended to the table shortcut to name the rowid column, e.g. shortcut ABCD gives
     * ABCD_ROWID.
     */
    public static final String rowidS = "_ROWID";
    /**
     * Suffix appended to the shortcut for the instance column; it begins with an underscore so
     * checkColumnsValidity compares it with "_" plus the mandatory column name.
     */
    public static final String instanceIdS = "_PWII_INSTANCE_ID";

    /**
     * Opening of an INSERT into the partition-range control table; updatePartitionRange appends
     * the seven values and the closing parenthesis.
     */
    public static final String partitionRangeS = "INSERT INTO PS_PWPR_PARTITION_RANGE " +
            "(PWPR_TABLE_NAME,PWPR_PARTITION_NAME, " +
            "PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID," +
            "PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) " +
            "VALUES (";
    /**
     * Start and end of the range recorded by updatePartitionRange for the first mssql partition;
     * their toString form is written into the SQL text.
     */
    public static final Timestamp startTimeS =
            Timestamp.valueOf("1970-01-01 00:00:00.0");
    public static final Timestamp endTimeS =
            Timestamp.valueOf("1970-12-31 23:59:59.0");

    /**
     * Built by handleChild from a baseline child tag; stays null when there is none and is reset
     * by initializeSummaryLevels.
     */
    protected Table m_baselineTable; // raw statistics baseline table

    /**
     * Stores the summary level tables for this table.
     */
    private Table[] summaryLevelTables;

    /**
     * Name of the physical mssql table behind the table name: set by setPartitionName during
     * validation and overwritten by getDBMSSpecificDDLTableOnly on mssql; null for other DBMS
     * types.
     */
    protected String partitionName;
    /**
     * Lists the partition tables recorded for one table name, sorted by partition name;
     * getDBMSSpecificDropPartitionTableDDL binds the table name as its only parameter.
     */
    private final String ALL_MSSQL_PARTITIONS="SELECT PWPR_PARTITION_NAME " +
                                              "FROM PS_PWPR_PARTITION_RANGE " +
					      "WHERE PWPR_TABLE_NAME = CAST(? AS VARCHAR) " +
                                              "ORDER BY PWPR_PARTITION_NAME";

    /**
     * Each row is {column suffix, data type, statistic type, data length, nullable};
     * checkColumnsValidity looks each up as shortcut + "_" + suffix. The length of the timestamp
     * rows is null and is only parsed for columns that require a data length.
     */
    protected static String[][] mandatoryColumns = {
        {"PWHG_ID",           "INTEGER",   "IDENTIFIER", String.valueOf(4), "FALSE"},
            {"PWII_INSTANCE_ID",  "INTEGER",   "IDENTIFIER", "9", "FALSE"},
            {"TIMESTAMP",         "TIMESTAMP", "DATE",        null, "FALSE"},
            {"RECIEVED_TIMESTAMP","TIMESTAMP", "DATE",        null, "FALSE"},
    };

    // Control tables whose entries for this table are removed on drop
    protected static String[] controlTables = {"PS_PWTR_TABLE_RANGE", 
                                                "PS_PWPR_PARTITION_RANGE",
                                                "PS_PWSC_SUMMARY_CONTROLLER"};

    /**
     * Set only by setHourlySummaryView; when present it is created, dropped and upgraded after the
     * tables.
     */
    protected View summaryView;
    /**
     * Holds the raw summary-hook attribute text; null when the attribute was never given.
     */
    protected String summaryHook = null;

    /**
     * Constructor
     * @param inputTable XML element which represents the table
     * @throws JDOMException
     */
    public StatisticsTable(Element inputTable) throws JDOMException {
        super(inputTable);
        return;
    }

    /**
     * Validates the current table
     * @param table
     */
    @Override
    protected void validate(Element table) throws JDOMException {
        // Call the original validate routine
        super.validate(table);

        // Statistics tables should NOT have a full-text-select attribute
        if(table.getAttribute("full-text-select") != null) {
        	// Logged and marked invalid, but validation continues so the remaining checks can also
        	// report their errors.
        	DdmlLogger.println(
                    "Error: Invalid attribute name \"full-text-select\" found in <table-definition> tag of statistics table"
                    );
            valid = false;
        }

        // Read after super.validate; setIgnoreOnLoad forces true when a source was already set,
        // whatever the attribute says.
        setIgnoreOnLoad(table.getAttributeValue("ignore-on-load"));

        // Only a non-null value replaces the current hook.
        setSummaryHook(table.getAttributeValue(summaryHookS));

        // Leaves externalPurge untouched when the attribute is absent.
        setExternalPurge(table.getAttributeValue(externalPurgeS));
        // Computes the initial partition name over a fixed 1970 range; this needs the table name
        // already set and reads the static DdmlFileReader.dbms.
        setPartitionName(Timestamp.valueOf("1970-01-01 00:00:00.0"),
        				 Timestamp.valueOf("1970-12-31 23:59:59.999") );
        // Mandatory columns are checked last, after all attributes have been read.
        checkColumnsValidity(mandatoryColumns);

        return;
    }

    /**
     * A null source leaves externalPurge as it was. "all" in any case is stored as one element in
     * its given casing; any other value is split on commas without trimming, and StringTokenizer
     * drops empty tokens, so "A,,B" gives ["A","B"] and "A, B" gives ["A"," B"].
     */
    protected void setExternalPurge(String source) {
        if (source != null) {
            externalPurge = new ArrayList<String>();

            if (source.equalsIgnoreCase("all")) {
                externalPurge.add(source);
            } else {
                StringTokenizer tokens = new StringTokenizer(source, ",");
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    externalPurge.add(token);
                }
            }
        }
    }

    /**
     * This method sets the summary hook from the XML input. The
     * summary hook can be used to pass additional information to the
     * Summarizer (such as an action).
     *
     * @param source summary-hook attribute from the table definition
     *               element.
     * @see com.sydalia.shared.ddml.tables.StatisticsTable#getSummaryHook()
     */
    protected void setSummaryHook(String source) {
        // A null value keeps any hook set earlier instead of clearing it.
        if (source != null) {
            summaryHook = source;
        }
    }

    /**
     * This method returns the summary hook that was passed in with the
     * table definition XML.
     *
     * @return summary hook for the table
     * @see com.sydalia.shared.ddml.tables.StatisticsTable#setSummaryHook(String source)
     */
    public String getSummaryHook() {
        return summaryHook;
    }

    /**
     * Returns the list held by this table, not a copy; null when no external-purge attribute was
     * given.
     */
    public ArrayList<String> getExternalPurge() {
        return externalPurge;
    }


    /**
     * Resets the summary level tables, the baseline table and the
     * summary view.
     */
    protected void initializeSummaryLevels() {
        // One slot per entry in summaryLevelLiterals (eight), so slot i always holds the table
        // whose level literal is summaryLevelLiterals[i].
        summaryLevelTables = new Table[summaryLevelLiterals.length];
        for (int i=0; i<summaryLevelTables.length; i++) {
            summaryLevelTables[i] = null;
        }
        // Baseline and view are cleared too, so a later setName call with initialization would
        // discard children already handled.
        m_baselineTable = null;
        summaryView = null;
        return;
    }

    /**
     * return summary level for this non-baseline table (tname_S,tname_H....)
     */
    public int getSummaryLevel() {
        // Uses the last character of the name as the level literal, e.g. PW_ABCD_CPU_H gives "H"
        // and enum 20; a baseline name ending in "B" gives -1.
        return getLevelEnum(getName().substring(getName().length()-1));
    }

    /**
     * This method validates the user specified columns to insure they
     * match the mandatory PW columns.
     * @param columnsData mandatorycolumn array
     */
    protected void checkColumnsValidity(String[][] columnsData) {
        // Each missing or mismatching column logs its own error and clears valid, so one pass
        // reports every problem instead of stopping at the first.
        for (int i=0; i < columnsData.length; i++) {
            // Looks the column up by its full name, e.g. shortcut ABCD and row PWHG_ID give
            // ABCD_PWHG_ID.
            Column currentColumn = getColumn(this.getShortcut() + "_" + columnsData[i][0]);
            if (currentColumn == null) {
                // A missing instance column is only an error when the table type is "STATISTICS";
                // types that subclasses return instead may omit it.
                if (instanceIdS.equals("_" + columnsData[i][0])) {
                    if (getTableType().equals("STATISTICS")) {
                        DdmlLogger.println("Error: The " +
                                           getTableType() +
                                           " Table \"" + getName() +
                                           "\" must include the \"" + this.getShortcut() +
                                           "_" + columnsData[i][0] + "\" column.");
                        valid = false;
                    }
                } else {
                    // Any other missing mandatory column is an error for every table type.
                    DdmlLogger.println("Error: The " +
                                       getTableType() +
                                       " Table \"" + getName() +
                                       "\" must include the \"" + this.getShortcut() +
                                       "_" + columnsData[i][0] + "\" column.");
                    this.valid = false;
                }
            } else {
                // Data types are compared with equals, so case must match the mandatory row
                // exactly.
                if (!currentColumn.getDataType().equals(columnsData[i][1])) {
                    DdmlLogger.println("Error: The column \"" +
                                       currentColumn.getName() + "\" in " +
                                       getTableType() +
                                       " Table \"" + getName() +
                                       "\" must be of data type \"" + columnsData[i][1] + "\".");
                    this.valid = false;
                }

                // only check when the column requires
                if (currentColumn.requiresDataLength() &&
                    currentColumn.getDataLength().intValue() != Integer.parseInt(columnsData[i][3])) {
                    // Reached only when the column requires a data length, so rows whose length is
                    // null are never parsed here.
                    DdmlLogger.println("Error: The data length of column \"" +
                                       currentColumn.getName() + "\" in " +
                                       getTableType() +
                                       " Table \"" + getName() +
                                       "\" should be \"" + columnsData[i][3] + "\".");
                    this.valid = false;
                }
                // Every mandatory row says "FALSE", so any nullable mandatory column fails; the
                // message inserts "not" when the column currently accepts nulls.
                if (currentColumn.isNullable() !=
                    BooleanUtil.convertBooleanStringToBoolean(columnsData[i][4])) {
                    DdmlLogger.println("Error: The column \"" +
                                       currentColumn.getName() + "\" must " +
                                       (currentColumn.isNullable() ? "not" : "") +
                                       " accept nulls.");
                    this.valid = false;
                }

                // make sure we are getting the correct types of columns for
                // statistics tables that are easier to validate
                if (!(currentColumn instanceof StatisticableColumn)) {
                    // Columns of other classes cannot be checked for statistic type, so they are
                    // reported and the type check is skipped.
                    DdmlLogger.println("Internal Error: Column \"" +
                                       currentColumn.getName() +
                                       "\" is not a " + getTableType() + " Table column.");
                    this.valid = false;
                } else {
                    // make sure we verify the type
                    StatisticableColumn currentStatColumn =
                            (StatisticableColumn) currentColumn;

                    // A column with no statistic type passes; only a differing non-null type is an
                    // error.
                    if ((currentStatColumn.getType() != null) &&
                        !currentStatColumn.getType().equals(columnsData[i][2])) {
                        DdmlLogger.println("Error: The column \"" +
                                           currentColumn.getName() + "\" in " +
                                           getTableType() +
                                           " Table \"" + getName() +
                                           "\" must be of type \"" + columnsData[i][2] + "\".");
                        this.valid = false;
                    }
                }
            }
        }
    }

    /**
     * Sets the table name after upper casing and validating the input name.
     * <p>
     * This needs to override Table as the patterns are different depending
     * on the level.
     * @param inputName the new name for the table
     */
    @Override
    protected void setName(String inputName) {
        // The single-argument form always resets the summary-level slots.
        setName(inputName, true);
    }

    /**
     *
     * @param inputName
     * @param withIniSLT <code>true</code> means initializeSummaryLevels
     *                   is called.  <code>false</code> means it isn't.
     */
    protected void setName(String inputName, boolean withIniSLT) {

        // The pattern is assigned before super.setName so the name check done there uses the
        // statistics pattern instead of the default one.
        tableNameRegExpS = statisticsTableNameRegExpS;

        // Note: do NOT change the order of the next two lines.
        super.setName(inputName);

        // Slots are reset only for a valid name and when asked; after an invalid name
        // summaryLevelTables keeps its previous value, which is null on first use.
        if (valid && withIniSLT) {
            initializeSummaryLevels();
        }

        return;
    }

    /**
     * Replaces any baseline table set before without further checks.
     */
    protected void setBaselineTable(Table inputTable) {
        m_baselineTable = inputTable;
        return;
    }

    /**
     * Sets the marker for ignoring this table on load.
     *
     * @param inputIgnoreOnLoad attribute from table definition
     */
    protected void setIgnoreOnLoad(String inputIgnoreOnLoad) {
        // force tables with a source to be ignored
        if (m_source != null) {
            // A table with a source is never loaded directly, so the attribute value is ignored.
            ignoreOnLoad = true;
            return;
        }

        if (inputIgnoreOnLoad != null) {
            try {
                // Text that BooleanUtil cannot convert is treated as false rather than failing
                // validation.
                ignoreOnLoad = BooleanUtil.convertBooleanStringToBoolean(inputIgnoreOnLoad);
            } catch (IllegalArgumentException e) {
                ignoreOnLoad = false;
            }
        } else {
            ignoreOnLoad = false;
        }
    }

    /**
     * This method sets the source table name from the XML input
     *
     * @param inputSource source attribute from the table
     *                    definition element.
     */
    @Override
    protected void setSource(String inputSource) {
        // Re-applies ignore-on-load when the source arrives after validate has already read the
        // attribute, so the order of the two calls does not matter.
        super.setSource(inputSource);

        // We call setIgnoreOnLoad in case the source
        // was not set earlier.
        if (m_source != null) {
            setIgnoreOnLoad("true");
        }
    }

    /**
     * Prefixes the shortcut, e.g. ABCD gives ABCD_ROWID.
     */
    public String getRowidColumnName() {
        return (this.getShortcut() + rowidS);
    }

    /**
     * Prefixes the shortcut, e.g. ABCD gives ABCD_PWII_INSTANCE_ID.
     */
    public String getInstanceColumnName() {
        return (this.getShortcut() + instanceIdS);
    }


    /**
     * Handles child tags
     * @param inputChild
     * @param table
     * @throws JDOMException
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleChild(Element inputChild, Element table)
    throws JDOMException {
        // Let the parent handle most allowed tags
        if (super.handleChild(inputChild, table)) {
            // Tags the parent understands take precedence; only the rest are looked at below.
            return true;
        }
        if (!valid) {
            // Once the table is invalid, later children are not processed and are reported as
            // unhandled.
            return false;
        }

        // Summary tables are built from clones of the parent element and may carry the same
        // baseline tag, so they skip it; the name check also logs and clears valid on a bad name.
        if (inputChild.getName().equalsIgnoreCase(baselineS) &&
            !(this instanceof SummaryTable) &&
            checkBaselineTableName(inputChild.
                                   getAttributeValue("name"),
                                   inputChild.getName())) {
            // The whole table element is cloned so the baseline gets the same columns and
            // attributes; only its name is replaced by the child's name.
            Element baselineElement = (Element) table.clone();

            baselineElement.setAttribute("name" ,
                                         inputChild.
                                         getAttributeValue("name"));

            // The base table's name attribute is handed over alongside the cloned element.
            BaselineTable baselineTable = new BaselineTable(baselineElement, table.getAttributeValue("name"));

            setBaselineTable(baselineTable);

            // Only these five tags create summaries; the name must first pass
            // checkSummaryTableName for the tag's level.
            return true;
        } else if ((inputChild.getName().equalsIgnoreCase(timesliceSummaryS) ||
                    inputChild.getName().equalsIgnoreCase(hourlySummaryS) ||

                    inputChild.getName().equalsIgnoreCase(dailySummaryS) ||
                    inputChild.getName().equalsIgnoreCase(weeklySummaryS) ||
                    inputChild.getName().equalsIgnoreCase(monthlySummaryS)
                   ) &&
                   checkSummaryTableName(inputChild.
                                         getAttributeValue("name"),
                                         inputChild.getName())) {
            // The summary is built from a clone of the full table definition, so it shares columns
            // and attributes with the base table.
            Element summaryElement = (Element) table.clone();

            // The new name comes from StringUtil.replaceSuffix applied to the child's name with
            // that name's own last letter as the suffix.
            String summaryName =
                    StringUtil.replaceSuffix(inputChild.
                                             getAttributeValue("name"),
                                             getLevelLiteral(inputChild.
                                                             getAttributeValue("name")));

            summaryElement.setAttribute("name", summaryName);

            // summary tables replace the level suffix of their source tables
            // Make sure to consider more the 1 summary can be in the table name
            String baseSource = summaryElement.getAttributeValue("source");
            // A source list is rewritten so sources that end in a level suffix point to the same
            // level as the summary; names without such a suffix are copied unchanged.
            if (baseSource != null) {
                StringTokenizer st = new StringTokenizer(baseSource, ",");
                String summarySource = "";
                while (st.hasMoreTokens()) {
                    String currTable = st.nextToken();
                    // Add "," for source
                    if (!summarySource.equals("")) {
                        // Commas are inserted between tokens only, so the rebuilt list has no
                        // leading or trailing comma.
                        summarySource += ",";
                    }
                    // Check if current table contains summary name
                    String summarySuffix = currTable.substring(currTable.length()-2);
                    // The suffix test covers _S, _T, _H, _G, _D, _W and _M; tokens are not
                    // trimmed, so " PW_X_S" still ends in _S.
                    if (summarySuffix.equals("_S") ||
                        summarySuffix.equals("_T") ||
                        summarySuffix.equals("_H") ||
                        summarySuffix.equals("_G") ||
                        summarySuffix.equals("_D") ||
                        summarySuffix.equals("_W") ||
                        summarySuffix.equals("_M")) {

                        // Replace summary name for source
                        summarySource += StringUtil.replaceSuffix(currTable, getLevelLiteral(summaryName));
                    } else {
                        summarySource += currTable;
                    }
                }
                // The attribute is replaced only when the base element had a source.
                summaryElement.setAttribute("source", summarySource);
            }
            
            // make sure we do not process any summary levels for this one
            summaryElement.removeChild(timesliceSummaryS);
            // Stripping summary tags from the clone keeps the new SummaryTable from creating
            // summaries of its own; JDOM removeChild removes the first child with each name.
            summaryElement.removeChild(hourlySummaryS);
            summaryElement.removeChild(dailySummaryS);
            summaryElement.removeChild(weeklySummaryS);
            summaryElement.removeChild(monthlySummaryS);


            // The base table name is passed so the summary knows which table it derives from.
            SummaryTable summaryTable = new SummaryTable(summaryElement, m_name);

            // Summary table has the same type as the base table
            summaryTable.setTableType(this.getTableType());

            // summary has correct parent
            summaryTable.setParentTable(this);

            // set the summary level
            setSummaryLevelTable(summaryTable);

            // set the summary parameters
            setSummaryTableParameters(summaryTable, inputChild);

            // The summary is stored in its level slot and configured before the child is reported
            // as handled.
            return true;
        }

        return false;
    }

    /**
     * This method sets an individual summary level
     *
     * side-effect: valid is set to false on an error
     *
     * @return index in summary levels arrary for insert, -1 for invalid
     */
    protected int setSummaryLevelTable(SummaryTable inputTable) {
        // The slot is chosen from the last letter of the summary name, e.g. PW_ABCD_X_D gives "D",
        // which matches index 5.
        String levelLiteral = getLevelLiteral(inputTable.getName());

		// Null when setName never initialized the slots; then nothing is stored and -1 is
		// returned.
		if (summaryLevelTables != null) {
            for (int i=0; i<summaryLevelLiterals.length; i++) {
                if (summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral)) {
                    if (summaryLevelTables[i] != null) {
                        // A second summary for a level that is already filled is logged and marks
                        // the table invalid; the first one is kept.
                        DdmlLogger.println("Error: Duplicate summary table \"" + inputTable.getName() + "\".");
                        this.valid = false;
                    } else {
                        summaryLevelTables[i] = inputTable;
                    }
                    // Returns the matched index even for a duplicate, so callers must check valid
                    // to detect that case.
                    return i;
                }
            }
        }

        // Also returned when the name's last letter is not a known literal.
        return -1;
    }

    /**
     * Empties the slot whose literal equals the last letter of the given table's name; unmatched
     * names and null slots are left alone.
     */
    protected void clearSummaryLevelTab(StatisticsTable lowerSummaryLevelTab) {
        String levelLiteral = getLevelLiteral(lowerSummaryLevelTab.getName());

        if (summaryLevelTables != null) {
            for (int i=0; i<summaryLevelLiterals.length; i++) {
                if (summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral)) {
                    summaryLevelTables[i] = null;
                }
            }
        }
    }

    /**
     * This method sets the additional summary paramters from the XML input
     * this does NOT handle the summary level baseline include values
     * @param summaryTable summary table to be processed
     * @param summaryElement element containing the summary data
     */
    protected void setSummaryTableParameters(SummaryTable summaryTable, Element summaryElement) throws JDOMException {
        // Values come from the summary child element, not from the table element, and absent
        // attributes are passed on as null.
        summaryTable.setPctfree(summaryElement.getAttributeValue("pctfree"));
        summaryTable.setPctused(summaryElement.getAttributeValue("pctused"));
        summaryTable.setInitrans(summaryElement.getAttributeValue("initrans"));
        summaryTable.setMaxtrans(summaryElement.getAttributeValue("maxtrans"));
        summaryTable.setOracleStorageClause(summaryElement.getAttributeValue("oracle-storage-clause"));

        return;
    }

    /**
     * Returns the last character of the name, e.g. PW_ABCD_X_W gives "W"; a null name gives null.
     */
    public static String getLevelLiteral(String tableName) {
        return (tableName != null) ?
            tableName.substring(tableName.length()-1) : null;
    }

    /**
     * This checks the summary table name tag against the base table name
     * and sets valid for the current table.
     * @param summaryTableName
     * @param inputTag
     * @return  <code>true</code> if name is good and <code>false</code> otherwise
     */
    protected boolean checkSummaryTableName(String summaryTableName,
                                            String inputTag) {
        // A missing name is reported with the tag name and fails the check.
        if (summaryTableName == null) {
            DdmlLogger.println("Error: Missing name attribute in <" +
                               inputTag +
                               "> tag.");
            valid = false;
            return false;
        } else {
            // Finds the tag's index and builds the expected name by replacing the base name's
            // level literal. For base PW_ABCD_X_S and tag summary-hour (index 3, "H") the expected
            // name is PW_ABCD_X_H.
            for (int i=0; i<summaryLevelTags.length; i++) {
                if (summaryLevelTags[i] != null &&
                    summaryLevelTags[i].equalsIgnoreCase(inputTag)) {
                    if (summaryTableName.
                        equals(m_name.
                               substring(0, m_name.length() -
                                                summaryLevelLiterals[i].length()) +
                               summaryLevelLiterals[i])) {
                        return true;
                    } else {
                        // Any other name is rejected and marks the whole table invalid.
                        DdmlLogger.println("Error: Summary table name: " +
                                           summaryTableName +
                                           " does not match base table name.");
                        valid = false;
                        return false;
                    }
                }
            }
        }

        // Note: Should never get here
        DdmlLogger.println("Internal Error: Unknown summary tag: \"" +
                           inputTag + "\".");
        // Reached only for a tag without a non-null entry in summaryLevelTags.
        valid = false;
        return false;
    }

    /**
     * This checks the baseline table name tag against the base table name
     * and sets valid for the current table.
     * @param baselineTableName
     * @return boolean based on if the test passed or failed
     */
    protected boolean checkBaselineTableName(String baselineTableName,
                                             String inputTag) {
        // The expected baseline name is the base name with its last letter replaced by "B", e.g.
        // PW_ABCD_X_S gives PW_ABCD_X_B.
        String suffix = "B";

        if (baselineTableName == null) {
            DdmlLogger.println("Error: Missing name attribute in <" +
                               inputTag +
                               "> tag.");
            // Both a missing and a mismatching name clear valid for the base table.
            valid = false;
            return false;
        } else {
            if (baselineTableName.
                equals(m_name.substring(0, m_name.length() - 1) +
                       suffix)) {
                return true;
            } else {
                DdmlLogger.println("Error: Baseline table name: " +
                                   baselineTableName +
                                   " does not match base table name.");
                valid = false;
                return false;
            }
        }         
    }

    /**
     * This method returns the partitioning definition for the DDL.
     * <br/>
     * This basically is the part that comes just after the table
     * definition (for example:
     * <code>
     * CREATE TABLE <name> (<columns>,<constraints>) <partition part>
     * </code>
     *
     * @param dbms DBMS type (for example: oracle or mssql)
     * @param version database version
     * @param usePartition true to include partitioning clause
     * @return the partitioning clause, or an empty string
     */
    @Override
    public String getDBMSSpecificPartitioning(String dbms, String version, boolean usePartition) {
        // For oracle with partitioning enabled a single placeholder partition is created,
        // presumably replaced by later partition maintenance; environment tables get range
        // partitioning on the timestamp without the instance subpartition.
        if (dbms.equalsIgnoreCase("oracle")) {
            if (DdmlFileReader.partitionEnabled) {
                if (getTableType().equals("ENVIRONMENT")) {
                    /*
                     * The environment tab is not subpartitioned by instance.
                     * Hence we have 1 dummy partition.
                     */
                    return " PARTITION BY RANGE(" + getShortcut() + "_TIMESTAMP)" +
                    " (PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')))";
                } else {
                    // Other types range-partition on shortcut_TIMESTAMP and list-subpartition on
                    // the instance column, each starting with one placeholder.
                    return " PARTITION BY RANGE(" + getShortcut() + "_TIMESTAMP) " +
                    "SUBPARTITION BY LIST(" + getShortcut() + "_PWII_INSTANCE_ID) " +
                    "(PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')) " +
                    "(SUBPARTITION PW_DUMMY_SUB VALUES (null)))";
                }
            } else
                return "";  /* return blank string for partitionEnabled = false for an oracle DB */
        } else { // For SQLServer
            // Non-oracle tables use the instance-based partition scheme clause when
            // PartitionUtilitySQL2005 reports composite partitioning, except for environment
            // tables.
            return (PartitionUtilitySQL2005.isCompositePartition(version, dbms, usePartition)) ?
                (getTableType().equals("ENVIRONMENT")) ? "" : getSqlPartitionStatement() : "";

        }
    }

    /**
     * This method returns the DDL for creating the table.
     *
     * @param dbms
     * @param delimiter
     * @param indentation
     * @param inScript <code>true</code> means that additional management
     *                 statements will be added to the output
     * @param tableName if provided (<code>null</code> otherwise) uses this name rather than getName()
     *
     * @return the DDL of the table, its baseline and summary tables and summary view
     */
    @Override
    public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter,
    								 String indentation, boolean inScript, String tableName,
    								 boolean externalTable, String installationType) {
    	// A table tagged for another DBMS, or for another installation type, produces no DDL at
    	// all, including for its baseline and summaries.
    	if (dbmsTag != null) {
            if (!dbmsTag.equalsIgnoreCase(dbms)) {
                return "";
            }
        }

        if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
            return "";
        }

        StringBuffer createTablesStrBuf = new StringBuffer();

        // The table's own DDL comes first so dependent tables follow it in the script.
        createTablesStrBuf.append(getTableCreationClause(dbms, version, usePartition, delimiter, indentation, inScript,
                tableName, externalTable, installationType));

        // External tables and summary tables never emit a baseline here.
        if (m_baselineTable != null
            && !externalTable
            && !(this instanceof SummaryTable)) {
            createTablesStrBuf.append(delimiter);
            createTablesStrBuf.append(m_baselineTable.getDBMSSpecificDDL(dbms, version, usePartition,
            		delimiter, indentation, inScript, null, false, installationType));
        }

        if (!externalTable)	{
            if (summaryLevelTables != null) {
                // Starts at slot 1, so a table stored in slot 0 (level S) is not created from this
                // loop.
                for (int i=1; i<summaryLevelTables.length; i++) {
                    if (summaryLevelTables[i] != null) {
                        createTablesStrBuf.append(delimiter);

                        // The caller's tableName is passed unchanged to each summary table.
                        createTablesStrBuf.append(summaryLevelTables[i].
                                getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                                tableName, false, installationType));
                    }
                }
            }

            // The view is emitted after all tables.
            if (summaryView != null) {
                createTablesStrBuf.append(delimiter);
                createTablesStrBuf.append(summaryView.getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
                		 indentation, inScript, installationType));
            }
        }

        return createTablesStrBuf.toString();
    }
    /**
     * Builds only this table's own DDL plus mssql extras and snapshot temp tables, without
     * baseline, summaries or view; the same DBMS and installation-type filters apply.
     */
    public String getTableCreationClause(String dbms, String version, boolean usePartition,
			 String delimiter, String indentation, boolean inScript,
			 String tableName, boolean externalTable, String installationType){
    	if (dbmsTag != null) {
            if (!dbmsTag.equalsIgnoreCase(dbms)) {
                return "";
            }
        }

        if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
            return "";
        }

        StringBuffer createTablesStrBuf = new StringBuffer();

        // Uses the parent DDL so the overridden partitioning, tablespace and primary-key parts are
        // included.
        createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                tableName, externalTable, installationType));


        // With mssql partitioned views the created table is renamed to its partition name and a
        // view with the table's name is added on top.
        if (dbms != null && dbms.equals("mssql") &&
                DdmlFileReader.partitionViewEnabled &&
                !externalTable)  {
            getDBMSSpecificPartitionedViewCreationText(createTablesStrBuf, dbms, version, delimiter, inScript);
        }
        // On mssql, tables whose name ends in "_S" get a second table with the same definition
        // named name + "_STAGING".
        if (dbms.equalsIgnoreCase("mssql") && getName().endsWith("_S"))
        {
            // Staging copy of the short level table
            String tName = getName() + "_STAGING";
            createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                    tName, externalTable, installationType));

        }

        // Create temporary tables for Snapshot source tables
        if (m_sourceTable != null)
        {
        	// Source tables could be the previous names of the tables which are being upgraded.
        	String sourceTabName = m_sourceTable.getPrevName();
        	if(sourceTabName == null)
        		sourceTabName = m_sourceTable.getName();
            // The static sourceTables set makes the temporary table for one source appear only
            // once per run, even when several tables share that source.
            if (!sourceTables.contains(sourceTabName))
            {
            	// The check uses the source's previous name when it has one, while the set records
            	// its current name.
            	createTablesStrBuf.append(getTempCreationForSnapshotTabs(dbms, version, inScript, delimiter));
            	sourceTables.add(m_sourceTable.getName());
            }
        }

        return createTablesStrBuf.toString();
    }

    /**
     * Only oracle produces text; for other DBMS types and when there is no source the result is
     * empty.
     */
    private Object getTempCreationForSnapshotTabs(String dbms, String version, boolean inScript, String delimiter) {
    	StringBuffer tempCreationDDL = new StringBuffer("");
    	try
    	{
    		if ((m_sourceTable != null) && dbms.equals("oracle"))
    		{
    			tempCreationDDL.append(m_sourceTable.generateTemporaryTableRequest(dbms, version));
    			if(inScript)
    				tempCreationDDL.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
    		}

    	}
    	catch (PssInternalException e)
    	{
    		// A PssInternalException is logged and whatever text was built so far is returned.
    		DdmlLogger.println("Error: DBMS type invalid.");
    		e.printStackTrace();
    	}
    	return tempCreationDDL.toString();
	}
	protected void getDBMSSpecificPartitionedViewCreationText(
            StringBuffer createTablesStrBuf,
            String dbms, String version,
            String delimiter, boolean inScript) {
        String createTable = "CREATE TABLE ";
        int cretaeTableLength = createTable.length();
        // Relies on the buffer starting with "CREATE TABLE " followed by the table name:
        // characters 13 to 13 + name length are replaced, e.g. "CREATE TABLE PW_X_H (" becomes
        // "CREATE TABLE " + partition name + " (".
        createTablesStrBuf.replace( cretaeTableLength,
                                    cretaeTableLength + this.getName().length(),
                                    getPartitionName() );
        createTablesStrBuf.append(delimiter);
        // The view keeps the original table name so queries against it reach the partition table.
        createTablesStrBuf.append(this.getDBMSSpecificPartitionedView(dbms, version));
        if(inScript)
            createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms, version));
         createTablesStrBuf.append(delimiter);
        // Records the partition in the partition-range control table after the view is created.
        createTablesStrBuf.append( updatePartitionRange(dbms, version) );
        if(inScript) {
            createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms, version));
            createTablesStrBuf.append(delimiter);
        }
    }

    /**
     * This method returns the DDL for creating the table alone.
     *
     * @param dbms
     * @param delimiter
     * @param indentation
     * @param inScript <code>true</code> means that additional management
     *                 statements will be added to the output
     * @param tableName if provided (<code>null</code> otherwise) uses this name rather than getName()
     *
     * @return the DDL of the table only
     */

    public String getDBMSSpecificDDLTableOnly(String dbms, String version, boolean usePartition, String delimiter,
     String indentation, boolean inScript, Timestamp startDate, Timestamp endDate,String partitionLevel,
     String tableName,boolean externalTable, boolean getSubstitute, String installationType) throws PssInternalException{
        // Same DBMS and installation-type filters as the other DDL methods, and no baseline,
        // summaries or view.
        if (dbmsTag != null) {
            if (!dbmsTag.equalsIgnoreCase(dbms)) {
                return "";
            }
        }

        if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
            return "";
        }
        StringBuffer createTablesStrBuf = new StringBuffer();
        if(dbms.equals("mssql")) {
            // On mssql the given tableName becomes the partition name and the timestamp column
            // gets the given range as its constraint, before the DDL is built.
            partitionName=tableName;
            setTimestampColumnConstraint( startDate,  endDate);
            createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                    tableName, externalTable, installationType));
            if(tableName == null) {
                // 13 is the length of "CREATE TABLE "; when no tableName was given the default
                // name that follows it is swapped for the partition name.
                createTablesStrBuf.replace(13, 13 + this.getName().length(), getPartitionName());
                createTablesStrBuf.append(delimiter);
            }
        } else {
            createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                    tableName, externalTable, installationType));
        }

        // With getSubstitute the text is passed through DdmlFilesReader.getSubstituted before
        // being returned.
        if(getSubstitute)
            return DdmlFilesReader.getSubstituted(createTablesStrBuf.toString());
        else
            return createTablesStrBuf.toString();
    }

    /**
     * The cast relies on the shortcut_TIMESTAMP column being a TimestampStatisticsColumn; the
     * column is mandatory for statistics tables.
     */
    private void setTimestampColumnConstraint(Timestamp startTime,
    										  Timestamp endTime) {
    	TimestampStatisticsColumn col = (TimestampStatisticsColumn) this.getColumn(shortcut + "_TIMESTAMP");
    	col.setMssqlConstraintStartTime(startTime);
    	col.setMssqlConstraintEndTime(endTime);
	}

	/**
     * Returns the DBMS specific DDL required to drop the
     * current table information.
     *
     * @param dbms
     * @param delimiter
     * @param indentation
     * @param inScript <code>true</code> means that additional management
     *                 statements will be added to the output
     *
     * @return the drop DDL
     */
    @Override
    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter,
    									 String indentation, boolean inScript,
    									 String installationType) throws SQLException{
	    	
    	// Without a connection the partition tables are dropped by a generated script instead of
    	// by querying their names.
    	return getDBMSSpecificDropDDL(dbms, version, delimiter,
				 indentation, inScript,
				 installationType, null);
    }
    @Override
    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter,
    									 String indentation, boolean inScript,
    									 String installationType, Connection con) throws SQLException{
        // Tables for another DBMS or installation type produce no drop text.
        if (dbmsTag != null) {
            if (!dbmsTag.equalsIgnoreCase(dbms)) {
                return "";
            }
        }

        if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
            return "";
        }

        StringBuffer dropTable;

        // With mssql partitioned views the table name refers to a view, so a view is dropped here
        // and the partition tables are dropped further down.
        if(dbms.equals("mssql") && DdmlFileReader.partitionViewEnabled)
            dropTable = new StringBuffer("DROP VIEW " + m_name);
        else
            dropTable = new StringBuffer("DROP TABLE " + m_name);

        if (inScript)
        {
            dropTable.append(
                    Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
        }

        // Summary tables do not drop a baseline; only the base table owns one.
        if (m_baselineTable != null && !(this instanceof SummaryTable))
        {
            dropTable.append(delimiter);
            
            dropTable.append(m_baselineTable.getDBMSSpecificDropDDL(dbms, version, delimiter,
                    indentation,inScript, installationType));
        }

        if (summaryView != null) {
            dropTable.append(summaryView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation,
                    inScript, installationType));
        }
        // The temporary table returned by getTmpTableName is dropped for every table that reaches
        // this point.
        dropTable.append("DROP TABLE " + getTmpTableName(dbms));
        if (inScript)
        {
            dropTable.append(
                    Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
        }
        
        // With a connection, partition names are read from the control table and dropped one by
        // one; otherwise a script is generated.
        if(con!=null) {
        	dropTable.append(getDBMSSpecificDropPartitionTableDDL(dbms, version, delimiter, inScript, con, getName()));
        } else {
        	dropTable.append(getDBMSSpecificDropPartitionTablePLSQL(dbms, version, delimiter, inScript, con, getName()));
        }

        StringBuffer deleteTablesStrBuf = new StringBuffer();

        // go through any other control tables and remove the base table entry
        for (int tableIndex = 0;   tableIndex < controlTables.length; tableIndex++) {
            // The column prefix is taken from characters 3 to 6 of the control table name, e.g.
            // PS_PWTR_TABLE_RANGE gives PWTR and the column PWTR_TABLE_NAME. The LIKE with a
            // trailing % also removes rows for names that merely start with this table's name.
            deleteTablesStrBuf.append(
                " DELETE FROM  "). append(controlTables[tableIndex]).append("  WHERE ").append(controlTables[tableIndex].substring(3, 7)).append("_TABLE_NAME ").
                append("  like  ").append("'").append(m_name).append("%").append("' ").append( delimiter);

             if(inScript) {
               deleteTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
             }
  
         }
        dropTable.append(deleteTablesStrBuf);
        // Each summary table produces its own drop text, including its control-table deletes,
        // using the same connection.
        Table[] summaryTables = getSummaryTables();
        if(summaryTables != null){
            for(int i = 0; i < summaryTables.length; i++){
                Table summaryTable = summaryTables[i];
                if(summaryTable != null){
                    dropTable.append(summaryTable.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation,
                            inScript, installationType, con));
                }
            }
        }
        return dropTable.toString();
    }

    private Object getDBMSSpecificDropPartitionTablePLSQL(String dbms,
			String version, String delimiter, boolean inScript, Connection con,
			String name) {
    	StringBuffer dropTable = new StringBuffer("");
        // Only mssql produces text; the drop statement is wrapped by the Tables prefix and postfix
        // helpers using name plus getSuffix().
        if(dbms.equals("mssql")) {
        	dropTable.append(Tables.getAlterPLSQLprefixString("DROP TABLE ") + "' " + Tables.getAlterPLSQLpostfixString(name + getSuffix()));
        	if(inScript) {
                dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
        	}
        }
		return dropTable.toString();
	}

	private String getDBMSSpecificDropPartitionTableDDL(String dbms, String version, String delimiter, boolean inScript, Connection con, String tableName) throws SQLException {
        StringBuffer dropTable = new StringBuffer("");
        // Only mssql queries partitions; other DBMS types return an empty string without using the
        // connection.
        if(dbms.equals("mssql")) {
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            String partitionToDrop = null;
		    try {
			    pstmt = con.prepareStatement(ALL_MSSQL_PARTITIONS);
			    pstmt.setString(1, tableName);
			    rset = pstmt.executeQuery();
			    // One DROP TABLE per partition row, in partition-name order.
			    while(rset.next()) {
			    	partitionToDrop = rset.getString(1);
                    dropTable.append("DROP TABLE " + partitionToDrop);
                    if(inScript) {
                        dropTable.append( getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
                    }
			    }
		    } finally {
			    // Result set and statement are closed even when the query fails; the SQLException
			    // still reaches the caller.
			    if(rset != null)
				    rset.close();
			    if(pstmt != null)
				    pstmt.close();
		    }
        }
        return dropTable.toString();
    }

    /**
     * This method returns the baseline table.
     *
     * @return null if there is no baseline table
     */
    public Table getBaselineTable() {
        return m_baselineTable;
    }

    /**
     * Fixed for this class; the "ENVIRONMENT" checks elsewhere only take effect in subclasses that
     * return a different type.
     */
    @Override
    public String getTableType() {
        return "STATISTICS";
    }

    public boolean getIgnoreOnLoad() {
        return ignoreOnLoad;
    }

    /**
     * Product is passed to the baseline and to every filled summary slot; the cast holds because
     * handleChild stores only SummaryTable objects there.
     */
    @Override
    public void setProduct(String product) {
    	super.setProduct(product);
        if (m_baselineTable != null) {
            m_baselineTable.setProduct(product);
        }

        if (summaryLevelTables != null) {
            for (int i=0; i < summaryLevelTables.length; i++) {
                if (summaryLevelTables[i] != null) {
                    ((SummaryTable)summaryLevelTables[i]).setProduct(product);
                }
            }
        }
    }

    /**
     * Maps each column name to its statistic type; the cast requires every column to be a
     * StatisticableColumn, and Properties rejects a null type with a NullPointerException.
     */
    public Properties getColumnsType() {
        Properties cols = new Properties();

        for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
            cols.setProperty(m_columns.get(colCounter).getName(),
                             ((StatisticableColumn)m_columns.get(colCounter)).
                             getType());
        }
        return cols;
    }

    /**
     * Keeps, in column order, only columns that have a baseline value.
     */
    public List<Column> getBaselinesWhereColumns() {
    	ArrayList<Column> cols = new ArrayList<Column>();

        for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
        	String baselineVal = m_columns.get(colCounter).getBaselineValue();
        	if ( baselineVal!= null)
        		cols.add(m_columns.get(colCounter));
        }
        return cols;
    }

    /**
     * Get the enumeration for the Summary Level literal supplied
     *
     * @param inputLevelLiteral summary level literal to look up
     *
     * @return enumeration for Summary Level literal, -1 for invalid
     */
    public static int getLevelEnum(String inputLevelLiteral) {
        // verify the literal data
        for (int i=0; i<summaryLevelLiterals.length; i++) {
            // Case-insensitive, e.g. "h" returns 20; null or an unknown literal such as "B"
            // returns -1.
            if (summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
                return summaryLevelEnums[i];
            }
        }
        return -1;
    }

    /**
     * Get the enumeration for the Summary Level literal supplied
     *
     * @param inputLevelLiteral summary level literal to look up
     *
     * @return enumeration for Summary Level literal, -1 for invalid
     */
    public static int getLevelEnumFS(String inputLevelLiteral) {
        // verify the literal data
        for (int i=0; i<summaryLevelLiteralsFS.length; i++) {
            // Same lookup on the alternate arrays, e.g. "Q" returns 70 while "S" returns -1.
            if (summaryLevelLiteralsFS[i].equalsIgnoreCase(inputLevelLiteral)) {
                return summaryLevelEnumsFS[i];
            }
        }
        return -1;
    }

    /**
     * Get the String for the Summary Level enum supplied
     *
     * @param levelEnum summary level enum to look up
     *
     * @return null for invalid summary level
     */
    public static String getLevelString(int levelEnum) {
        // verify the literal data
        for (int i=0; i < summaryLevelEnums.length; i++) {
            // Reverse lookup, e.g. 40 returns "D"; 70 is not in summaryLevelEnums and returns
            // null.
            if (summaryLevelEnums[i] == levelEnum) {
                return summaryLevelLiterals[i];
            }
        }
        return null;
    }

    /**
     * Get the String for the Summary Level enum supplied
     *
     * @param levelEnum summary level enum to look up
     *
     * @return null for invalid summary level
     */
    public static String getLevelStringFS(int levelEnum) {
        // verify the literal data
        for (int i=0; i < summaryLevelEnumsFS.length; i++) {
            if (summaryLevelEnumsFS[i] == levelEnum) {
                return summaryLevelLiteralsFS[i];
            }
        }
        return null;
    }

    /**
     * Get the partition Level for the Summary Level enum supplied
     * @param levelEnum summary level enum to look up
     * @return partition level associated with the summary
     */
    public static String getPartitionLevel(int levelEnum) {
        // verify the literal data
        for (int i=0; i < summaryLevelEnums.length; i++) {
            // E.g. 20 (H) is at index 3 and returns "W"; unknown enums return null.
            if (summaryLevelEnums[i] == levelEnum) {
                return partitionLevelForSummaryLevel[i];
            }
        }
        return null;
    }
    /**
     * Get the name for the Summary Level enum supplied
     *
     * @param levelEnum summary level enum to look up
     *
     * @return null for invalid summary level
     */
    public static String getLevelName(int levelEnum) {
        // verify the literal data
        for (int i=0; i < summaryLevelEnums.length; i++) {
            // E.g. 40 returns "Day" and 5 returns an empty string.
            if (summaryLevelEnums[i] == levelEnum) {
                return summaryLevelNames[i];
            }
        }
        return null;
    }

    /**
     * Get next summary level literal after the input literal
     *
     * @param inputLevelLiteral summary level literal
     *
     * @return null if not a valid level or there is no next level
     */
    public static String getNextSummaryLevel(String inputLevelLiteral) throws ArrayIndexOutOfBoundsException {
        for (int i=0; i<summaryLevelLiterals.length; i++) {
            if (summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
                try {
                    // Reading past the last literal throws and is caught, so "M" yields null while
                    // "H" yields "G".
                    return summaryLevelLiterals[i+1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null; // this is a valid condition
                }
            }
        }
        return null;
    }

    /**
     * Get previous summary level literal before the input literal
     *
     * @param inputLevelLiteral summary level literal
     *
     * @return null if not a valid level or there is no previous level
     */
    public static String getPrevSummaryLevel(String inputLevelLiteral) throws ArrayIndexOutOfBoundsException {
        for (int i = summaryLevelLiterals.length-1; i >= 0; i--) {
            if (summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
                try {
                    // Reading before the first literal throws and is caught, so "S" yields null
                    // while "D" yields "G".
                    return summaryLevelLiterals[i-1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null; // this is a valid condition
                }
            }
        }
        return null;
    }
    
    public String getPartitionName() {
		return partitionName;
	}
	/**
	 * Reads the static DdmlFileReader.dbms. On mssql with partitioned views the name comes from
	 * PartitionSqlServer using this table's level enum, the dates and the full table name;
	 * otherwise it is the table name itself, and other DBMS types get null.
	 */
	protected void setPartitionName(Timestamp startDate, Timestamp endDate) {
		if(DdmlFileReader.dbms.equals("mssql")) {
		    // Pass the complete table name
		    if(DdmlFileReader.partitionViewEnabled)
		    	partitionName = PartitionSqlServer.getPartitionName(this.getSummaryLevel(),
                                startDate, endDate,this.getName());
		           else
		               partitionName = this.getName();
		}
		else
			partitionName = null;


	}
    @Override
    protected Column getRowidColumn(String dbms) {
    	// Only mssql gets a generated rowid column: INTEGER, not null, type OTHER, last level "M".
    	// Any failure while creating the column is swallowed and null returned.
    	if(dbms.equals("mssql")) {
    		Element rowid = new Element("column-definition");
    		rowid.setAttribute("name", getShortcut() + StatisticsTable.rowidS);
    		rowid.setAttribute("data-type", "INTEGER");
    		rowid.setAttribute("data-length", String.valueOf(StatisticsTable.rowidLength));
    		rowid.setAttribute("null", "FALSE");
    		rowid.setAttribute("type", "OTHER");
    		rowid.setAttribute("last-level", "M");
    		Column column = null;
            try{
            	
            	column = ColumnsFactory.createColumn(rowid, this);
            	return column;
            } catch (Exception exp) {

                return null;
            }

    	}
        return null;
    }
    @Override
    protected Column isRowidColumnExists(Vector<Column> columns) {
    	// Compares names case-insensitively against shortcut + _ROWID and returns the first match,
    	// or null.
    	String rowIdColumnName = getRowidColumnName();
    	Iterator<Column> iter = columns.iterator();
    	Column column;
    	while(iter.hasNext()) {
    		column = iter.next();
    		if(rowIdColumnName.equalsIgnoreCase(column.getName())) {
    			return column;
    		}
    	}
    	return null;
    }
    /**
     * Replaces the first column whose name matches the rowid name, keeping its position; without a
     * match nothing changes.
     */
    protected void replaceRowIdColumn(Column rowidCol) {
    	String rowIdColumnName = getRowidColumnName();
    	Column column;
    	Vector<Column> columns = getColumns();
    	for (int index = 0; index < columns.size(); index++) {
    		column = columns.elementAt(index);
    		if(rowIdColumnName.equalsIgnoreCase(column.getName())) {

    			// Replace this column with rowid column.
    			setColumn(index,rowidCol);
    			break;
    		}
    	}
    }

    protected String getDBMSSpecificPartitionedView(String dbms, String version) {
        // For other DBMS types a view named after the table selects all rows from the partition
        // table.
        if(dbms.equals("oracle")) {
           // Not required for oracle dbms
           return "";
        }
        return "CREATE VIEW " + getName() + " AS " +
        "SELECT * FROM " + getPartitionName();
    }

    private String updatePartitionRange(String dbms, String version) {
        if(dbms.equals("oracle")) {
           // Not required for oracle dbms
           return "";
        }
        // For PW_X_H with partition P the values are 'PW_X_H', 'P', the two 1970 timestamps
        // converted with style 120, instance 0, summary level 10 and a NULL subpartition.
        return partitionRangeS +
                      "'" + getName() +"'," +
                      "'" + getPartitionName() +"'," +
                      "convert(datetime,'" +startTimeS+"',120)," +
                      "convert(datetime,'"+  endTimeS +"',120),"   +
                      "0" +
                      ",10"+","+  "NULL)";
    }

    @Override
    protected String addPrimaryKey(String dbms, String version) {
        if(!dbms.equals("mssql")) {
           // Not required for oracle dbms; the key below is T-SQL on the mssql-only ROWID column
           return "";
        } else {
        	// The instance column leads the key except for environment tables.
        	String instanceAddition="";
        	if (!(getTableType().equals("ENVIRONMENT"))) {
        		instanceAddition=this.getShortcut() + "_PWII_INSTANCE_ID ASC, ";
        	}
        	// Tables whose name starts with this prefix also include the locale and
        	// application-server key columns in the key.
        	if (this.getName().startsWith("PW_SPVS_AVAIL_STAT_LS_"))
        		return ",CONSTRAINT IW_" +
                this.getPartitionName() + "_PK1_" + getLevelLiteral(this.getName()) +
                " PRIMARY KEY NONCLUSTERED (" +
                instanceAddition +
                this.getShortcut() + "_RECIEVED_TIMESTAMP ASC, " +
          		this.getShortcut() + "_TIMESTAMP ASC ," +
          	    this.getShortcut() + "_LOCALE_KEY ASC, " +
          	    this.getShortcut() + "_APPSVR_KEY ASC, " +
          	    this.getShortcut() + StatisticsTable.rowidS +
          	    " ASC ) WITH (IGNORE_DUP_KEY = ON) ";
        	else
        		return ",CONSTRAINT IW_" +
                this.getPartitionName() + "_PK1_" + getLevelLiteral(this.getName()) +
                " PRIMARY KEY NONCLUSTERED (" +
                instanceAddition +
                this.getShortcut() + "_RECIEVED_TIMESTAMP ASC, " +
        		this.getShortcut() + "_TIMESTAMP ASC ," +
          	    this.getShortcut() + StatisticsTable.rowidS +
          	    " ASC ) WITH (IGNORE_DUP_KEY = ON) ";
        }
    }
    public String getPartitionSchemeName() {
        // Built from product and technology, e.g. product P and technology T give
        // P_T_InstRangePScheme; getSqlPartitionStatement uses this name.
        return getProduct() + "_" + getTechnology() + "_InstRangePScheme";
    }

    public String getPartitionFunctionName() {
        // Same naming rule with the _InstRangePF ending.
        return getProduct() + "_" + getTechnology() + "_InstRangePF";
    }
    protected String getSqlPartitionStatement() {
        // Produces " on <scheme> (<shortcut>_PWII_INSTANCE_ID) ", placing the table on the
        // instance partition scheme.
        StringBuffer str = new StringBuffer("");
        str.append(" on ");
        str.append(this.getPartitionSchemeName());
        str.append(" (");
        str.append(getShortcut()) ;
        str.append("_PWII_INSTANCE_ID) ");
       return str.toString();
    }
    public Table[] getSummaryTables() {
    	
		// Returns the slot array held by this table, null before setName initialized it; empty
		// slots stay null.
		return summaryLevelTables;
	}
 // Created view for Hourly Summary. 
    protected void setHourlySummaryView(Element inputChild) throws JDOMException {
		// The view takes its name from the child element and lists every column, space-separated,
		// as its view columns.
		Element summaryViewElement = new Element("view-definition");
	    summaryViewElement.setAttribute("name",inputChild.getAttributeValue("name"));
	    String view_header ="";
	    for(int i = 0; i < m_columns.size() ; i++) {
	    	StatisticableColumn c = (StatisticableColumn) m_columns.get(i); 
	    	view_header += c.getName() + " "; 
	    }
	    summaryViewElement.setAttribute("view-columns",view_header);
	    String select_header = "SELECT ";
	    // Columns are joined with commas; the first gets no leading comma.
	    for(int i = 0; i < m_columns.size() ; i++) {
	    	if(i > 0 )
	    		select_header += ",";
	    	StatisticableColumn c = (StatisticableColumn) m_columns.get(i); 
	    	String type = c.getType();
	    	String colName = c.getName();
	    	// SUM columns are divided by the minute count, e.g. ABCD_CPU_SUM becomes
	    	// ABCD_CPU_SUM/ABCD_MINUTES_COUNT_SUM; the count column itself is selected unchanged.
	    	if(type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) {
	    		select_header += colName +"/"+shortcut+"_MINUTES_COUNT_SUM ";
	    	} else {
	    		select_header += colName + " "; 
	    	}
	    }
	    // The query reads from this table's own name.
	    summaryViewElement.setAttribute("as-query",select_header +
                " FROM "+ m_name +" ");
	    summaryViewElement.setAttribute("type", "STATISTICS");
	    summaryView = new StatisticsView(summaryViewElement);		
	}

   /**
    * Returns the first filled slot among indices 0 to length-2, so a table stored only in the last
    * (M) slot is never returned; null when nothing qualifies.
    */
   public String getNextLevelTableName(){
	   if(getSummaryLevelTables() != null){
	        for (int i=0; i < getSummaryLevelTables().length - 1; i++) {
	  	      if(getSummaryLevelTables()[i] != null){
	  	    	  return getSummaryLevelTables()[i].getName();
	  	      }
	        }
	   }
	   return null;	
   }
   
   /**
    * Uses the text after the last underscore, e.g. PW_ABCD_X_H gives "H" and 20; a name without
    * underscore is looked up whole.
    */
   public static int getEnumSummaryLevel(String tableName){
	   String level = tableName.substring(tableName.lastIndexOf("_")+1);
	   return getLevelEnum(level);
   }
   /**
    * For this table's own name returns the lowest filled slot; for a summary name walks upward
    * over empty slots. With H in slot 3 and D in slot 5, the H name skips slot 4 and returns the D
    * name. Running into the last slot while still empty returns null.
    */
   public String getNextLevelTableName(String currentTableName) {
	   String returnVal = null;
	   if(currentTableName == null){
		   return returnVal;
	   }
	   if(getSummaryLevelTables() != null){
	       for (int i=0; i < getSummaryLevelTables().length - 1; i++) {
	   	      if(getSummaryLevelTables()[i] != null){
	   	    	  if(getName().equals(currentTableName)){
	   	    		  returnVal = getSummaryLevelTables()[i].getName();
	   	    		  break;
	   	    	  }
	   	    	  if(getSummaryLevelTables()[i].getName().equals(currentTableName)){
	   	    		while(getSummaryLevelTables()[i+1] == null){
	   	    			i++;
	   	    			// Stops before reading past the array and reports that there is no next
	   	    			// level.
	   	    			if(i == getSummaryLevelTables().length - 1){
	   	    				return null ;
	   	    			}
	   	    		}
	   	    		return getSummaryLevelTables()[i+1].getName();
	   	    	  }
	   	      }
	       }
	  }
	  return returnVal;
   }
   
   /**
    * Null for null input or this table's own name. A name ending in "_M" maps straight to the same
    * name ending in "_D", without looking at the slots.
    */
   public String getPreviousLevelTableName(String currentLevelTableName){
	   int i;
	   String returnVal = null;
	   if(currentLevelTableName == null || currentLevelTableName.equals(getName())){
	        return returnVal;
	   }
	   if(currentLevelTableName.endsWith("_" + "M")){
		   return currentLevelTableName.substring(0,currentLevelTableName.lastIndexOf("_")) + "_" +"D";
	   }
	   if(getSummaryLevelTables() != null) {
		   // Searches from the top; slot 0 is never matched because the loop stops at 1.
		   for (i=getSummaryLevelTables().length - 1; i>0; i--) {
		      if(getSummaryLevelTables()[i] != null){
		    	  if(getSummaryLevelTables()[i].getName().equals(currentLevelTableName)){
		    		  // Walks downward over empty slots; reaching slot 0 returns the base table's
		    		  // name. With D in slot 5 and H in slot 3, the D name returns the H name, and
		    		  // the H name, with slots 0 to 2 empty, returns the base name.
		    		  while(getSummaryLevelTables()[i-1] == null){
		    			  if(--i == 0){
		    				  return getName();
		    			  }
		    		  }
		    		  returnVal = getSummaryLevelTables()[i-1].getName();
		    		  return returnVal;
		    	  }
		      }
		   }
	  }
	  return returnVal;
   }
   
   /**
    * Same array as getSummaryTables.
    */
   public Table[] getSummaryLevelTables(){
	   return summaryLevelTables;
   }
    @Override
    protected String getTableTypeElementName() {
        // Element name handed to the parent for the filegroup entry of statistics tables.
        return "stats-fg-name";
    }
    
    @Override
    public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitions) {
    	
    	// Non-mssql DBMS types keep the parent tablespace clause.
    	if(!dbms.equalsIgnoreCase("mssql")) {
			return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
		}
    	//Skip the ON PRIMARY clause for Environment Tables as its NOT
    	// a part of the partition scheme.
		if (PartitionUtilitySQL2005.isCompositePartition(version, dbms, usePartitions) &&
				!(this.getTableType().equals("ENVIRONMENT")) )  {
			// Tables on the composite partition scheme already get their placement from the " on
			// <scheme>" partitioning clause, so no tablespace clause is added.
			return "";
		}
    	
        return super.getDBMSSpecificTablespace(dbms, version, usePartitions);

    }

	@Override
	protected String upgradeChangeName(String iDbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, Object object, boolean externalTable, String installationType) {
		
		StringBuffer upgradeTableStrBuf = new StringBuffer();
		// On oracle the parent rename runs first, then the three control tables are pointed from
		// names starting with the old name to the new name.
		if (iDbms.equalsIgnoreCase("oracle")) {
			upgradeTableStrBuf.append(super.upgradeChangeName(iDbms, version, usePartition,
					delimiter, indentation, inScript, object, externalTable, installationType));
			upgradeTableStrBuf.append("UPDATE PS_PWPR_PARTITION_RANGE\n" +
									  "SET\tPWPR_TABLE_NAME = '" + this.getName() + "'\n" +
									  "where PWPR_TABLE_NAME like '" + this.getOldName() + "%'\n");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			upgradeTableStrBuf.append("UPDATE PS_PWTR_TABLE_RANGE\n" +
					  "SET\tPWTR_TABLE_NAME = '" + this.getName() + "'\n" +
					  "where PWTR_TABLE_NAME like '" + this.getOldName() + "%'");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			upgradeTableStrBuf.append("UPDATE PS_PWSC_SUMMARY_CONTROLLER\n" +
					  "SET\tPWSC_TABLE_NAME = '" + this.getName() + "'\n" +
					  "where PWSC_TABLE_NAME like '" + this.getOldName() + "%'");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
		} else if (iDbms.equalsIgnoreCase("mssql")) {
			// Generates a cursor statement renaming each partition table by replacing the old name
			// with the new one in its partition name; quotes are doubled because this text is
			// embedded in the quoted statement the Tables helpers wrap around it.
			upgradeTableStrBuf.append(Tables.getAlterPLSQLprefixString("sp_rename ''") +
					"''' , '''+REPLACE(PWPR_PARTITION_NAME,'"+
					this.getOldName() + "','" + this.getName() + "')+''' , ''OBJECT''" +
					Tables.getAlterPLSQLpostfixString(this.getOldName()+ this.getSuffix()));
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			// Then the object with the old name itself is renamed.
			upgradeTableStrBuf.append("sp_rename '" + this.getOldName() + "', '" + this.getName() + "' ,'OBJECT'");
			if(inScript) {
				upgradeTableStrBuf.append(delimiter + Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			// Control rows are updated by replacing the old name inside each stored name, so
			// partition names built from the table name follow the rename.
			upgradeTableStrBuf.append("UPDATE PS_PWPR_PARTITION_RANGE\n" +
									  "SET\tPWPR_PARTITION_NAME = REPLACE(PWPR_PARTITION_NAME,'" + this.getOldName() + "','" + this.getName() + "'),\n" +
									  "\tPWPR_TABLE_NAME = REPLACE(PWPR_TABLE_NAME,'" + this.getOldName() + "','" + this.getName() + "')\n" +
									  "where PWPR_PARTITION_NAME like '" + this.getOldName() + "%'\n");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			upgradeTableStrBuf.append("UPDATE PS_PWTR_TABLE_RANGE\n" +
					  "SET\tPWTR_TABLE_NAME = REPLACE(PWTR_TABLE_NAME,'" + this.getOldName() + "','" + this.getName() + "')\n" +
					  "where PWTR_TABLE_NAME like '" + this.getOldName() + "%'\n");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
			upgradeTableStrBuf.append("UPDATE PS_PWSC_SUMMARY_CONTROLLER\n" +
					  "SET\tPWSC_TABLE_NAME = REPLACE(PWSC_TABLE_NAME,'" + this.getOldName() + "','" + this.getName() + "')\n" +
					  "where PWSC_TABLE_NAME like '" + this.getOldName() + "%'\n");
			if(inScript) {
				upgradeTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
		}
		return upgradeTableStrBuf.toString();
	}

	@Override
	/**
	 * This method returns the DDL for upgrading the table.
	 */
	public String getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter,
			String indentation, boolean inScript, String installationType, boolean externalTable, Table oldTable) {
		
		// Tables for another DBMS or installation type produce no upgrade text.
		if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) {
			return "";
		}
		if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
			return "";
		}
		// Without an old definition the table is new, so the full create DDL is returned.
		if(oldTable == null) {
			return getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
					indentation, inScript, null, externalTable, installationType);
		}
		// An old definition of another class is not upgraded here and produces no text.
		if(!(oldTable instanceof StatisticsTable)) {
			return "";
		}
		StatisticsTable oldStatisticsTable = (StatisticsTable) oldTable;
		
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
		
		// The table's own upgrade comes first; summaries, baseline and view follow.
		upgradeTablesStrBuf.append(super.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter,
    			indentation, inScript, installationType, externalTable, oldStatisticsTable));

		if(!externalTable) {
			if (summaryLevelTables != null) {
				
				// Starts at slot 1, like create, so slot 0 is not upgraded here.
				for (int i=1; i < summaryLevelTables.length; i++) {
					
					if ( summaryLevelTables[i] != null) {
						
						String tableName;
						// Select the appropriate new table
						Table summaryLevelTable = summaryLevelTables[i];		
						// A renamed summary is matched to its old counterpart by the old name.
						if(summaryLevelTable.isChangedName) {
							tableName = summaryLevelTable.getOldName();
						} else {
							tableName = summaryLevelTable.getName();
						}
						Table oldSummaryLevelTable = oldStatisticsTable.getSummaryTable(tableName);
						
						upgradeTablesStrBuf.append(summaryLevelTable.getDBMSSpecificUpgradeDDL(dbms, version, usePartition,
			    			delimiter, indentation, inScript, installationType, externalTable, oldSummaryLevelTable));
						// Old summaries that have a new counterpart are marked so the following
						// loop does not drop them.
						if (oldSummaryLevelTable != null)
							oldSummaryLevelTable.setOldTableToBeDroppedInUpgrade(false);
						
					}
				}
				// Old summaries still marked for dropping have no counterpart in the new
				// definition. A SQLException while building their drop text abandons the whole
				// upgrade and returns an empty string.
				for (int currentTable = 0; currentTable < oldStatisticsTable.getSummaryLevelTables().length; currentTable++) {
					Table oldT = oldStatisticsTable.getSummaryLevelTables()[currentTable];
					if (oldT != null ) {
						if (oldT.getOldElementToBeDroppedInUpgrade()){
							try {
								upgradeTablesStrBuf.append(oldT.getDBMSSpecificDropDDL(dbms, version,
										delimiter, indentation, inScript, installationType));
							} catch (SQLException e) {
								return "";
							}
						}
					}
				}
			}
			Table oldBaselineTab = oldStatisticsTable.getBaselineTable();
			
			// Only plain statistics tables upgrade or drop their baseline table
			if (this.getClass() == StatisticsTable.class) {
				// The baseline is upgraded against the old baseline, which may be null.
				if (m_baselineTable != null) {
					upgradeTablesStrBuf.append(m_baselineTable.getDBMSSpecificUpgradeDDL(dbms, version, usePartition,
		    			delimiter, indentation, inScript, installationType, externalTable, oldBaselineTab));
				}
	
				// A baseline that exists only in the old definition is dropped; a SQLException
				// here is printed and the upgrade continues.
				if( m_baselineTable == null && oldBaselineTab != null)  {
					try {
						upgradeTablesStrBuf.append(oldBaselineTab.getDBMSSpecificDropDDL(dbms, version,
								delimiter, indentation, inScript, installationType));
					} catch (SQLException e) {
						
						e.printStackTrace();
					}
				}
			}
		}
		// The old view comes from the old statistics table and may be null.
		if (summaryView != null) {
			// Select the old View associated with this table (for example Table_S -> View_S)
			View oldView;
			if (oldTable instanceof StatisticsTable) {
				oldView = ((StatisticsTable)oldTable).summaryView;
			} else {
				oldView = null;
			}
			upgradeTablesStrBuf.append(delimiter);
			upgradeTablesStrBuf.append(summaryView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter,
 				indentation, inScript, installationType, oldView));
		}
		
		// Add the temporary table drop or sp_refreshview after alter clause
		if (!upgradeTablesStrBuf.toString().equals("")){
			// Drop the load level temporary table as part of the upgrade
			if(getIsLoadLevelTab()) {
			   // When any upgrade text was produced, an oracle load-level table also drops its
			   // temporary table so it can be rebuilt with the new columns.
			   if(dbms.equalsIgnoreCase("oracle")) {
				   upgradeTablesStrBuf.append("DROP TABLE " + this.getTmpTableName(dbms, false));
				   if(inScript) {
						upgradeTablesStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
					}
			   }
			}
			// When any upgrade text was produced on mssql, views over the partitions are refreshed
			// after the alter statements.
			if (dbms.equalsIgnoreCase("mssql")) {
				upgradeTablesStrBuf.append(spRefreshViewClause("name"));
				if(inScript) {
					upgradeTablesStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
				}
			}
		}
		return upgradeTablesStrBuf.toString();
	}

	private String spRefreshViewClause(String tabName) {
		StringBuffer upgradeTableStrBuf = new StringBuffer();
        // One T-SQL transaction runs sp_refreshview for each distinct name in the partition-range
        // table starting with this table's name minus its last two characters; for PW_ABCD_X_H
        // that prefix is PW_ABCD_X, which covers every level of the table.
        upgradeTableStrBuf.append("begin tran\n" +
        						  "declare @l_SQL VarChar(1000)\n" +
        						  "declare objects_cs cursor for\n\n" +
        						"select distinct ' exec sp_refreshview ' + PWPR_TABLE_NAME\n" +
        						  "from PS_PWPR_PARTITION_RANGE " +
            					  "where PWPR_TABLE_NAME like '" + this.getName().substring(0, this.getName().length() - 2) + "%' \n\n" +
            					  "open objects_cs\n" +
            					  "fetch objects_cs into @l_SQL\n" +
            					  "while (@@FETCH_STATUS = 0) begin\n" +
            					  "exec (@l_SQL)\n" +
            					  "fetch objects_cs into @l_SQL\n" +
            					  "end\n" +
            					  "close objects_cs\n" +
            					  "deallocate objects_cs\n" +
            					  "commit");
        return upgradeTableStrBuf.toString();
	}

	public Table getSummaryTable(String name) {
		Table t;
		// Matches a slot by exact name; null when no filled slot has that name, e.g. a summary
		// level new in this version.
		for (int i=0; i < summaryLevelTables.length; i++) {
			t = summaryLevelTables[i];
			if (t != null && t.getName().equals(name)) {
				return summaryLevelTables[i];
			}
		}
		
		// The table is not present (e.g., new hourly table)
		return null;
	}
	
	public static String getAlterAddLastLiteralpostfixString(String motherTableName, String literal) {
		// The pattern drops only the last character of the mother name, e.g. PW_ABCD_X_S gives
		// PW_ABCD_X_.
		String motherTablePattern = motherTableName.substring(0, motherTableName.length() - 1);
		StringBuffer likeClause = new StringBuffer();
		
		// Adds a LIKE test for each literal from index 2 ("T") up to but not including the given
		// literal, then one for the literal itself. For literal "D" the tests cover T, H, G and D;
		// an unknown literal adds T through M and then itself.
		for (int literalIndex=2;
			literalIndex < summaryLevelLiterals.length && !summaryLevelLiterals[literalIndex].equals(literal);
			literalIndex++) {
			
			likeClause.append(" PWPR_PARTITION_NAME like '"+ motherTablePattern + summaryLevelLiterals[literalIndex] + "%' or\n");
		}
		likeClause.append(" PWPR_PARTITION_NAME like '"+ motherTablePattern + literal + "%'");
		
		// The text opens with a closing quote and an alias, and uses objects_cs and @l_SQL before
		// its commit, so it must follow a prefix that opened that select string, declared the
		// cursor variable and began the transaction.
		String str = " ' as alter_statement\n" +
						"from PS_PWPR_PARTITION_RANGE\n" +
						"where" + likeClause.toString() + "\n\n" +
						"open objects_cs\n" +
						"fetch objects_cs into @l_SQL\n" +
						"while (@@FETCH_STATUS = 0) begin\n" +
						"exec (@l_SQL)\n" +
						"fetch objects_cs into @l_SQL\n" +
						"end\n" +
						"close objects_cs\n" +
						"deallocate objects_cs\n" +
						"commit\n";
		
		return str;

	}
}
