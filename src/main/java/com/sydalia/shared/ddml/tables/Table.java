package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.indexes.ForeignKey;
import com.sydalia.shared.ddml.indexes.ForeignKeysFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.statistics.Statistics;
import com.sydalia.shared.ddml.statistics.StatisticsFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class Table extends DatabaseEntity
{
	private String m_prevName = null;
	protected String shortcut;
	protected String short_description;
	protected String m_source;
	protected String m_havingClause;
	protected Table m_sourceTable = null;
	protected String join;
	protected String snapshotRefreshRate;
	protected String fullText;
	protected String groupBy = null;
	protected String whereClause = null;
	protected boolean truncate = false;
	protected boolean temp = false;
	protected String compression;
	protected String onCommit;
	protected String tablespace;
	protected String tbsSize; // small/medium/large/sts
	protected String oracleStorageClause;
	protected String oracleAdditionalClause;
	protected String partitionColumn;
	protected String partitionBy;
	protected String m_summaryRank;

	protected String m_rankTreeColumns = null;
	protected String m_rankTreePredicate = null;
	protected String m_rankTreeQuery = null;
	protected int pctfree;
	protected boolean pctfreeSpecified;
	protected int pctused;
	protected boolean pctusedSpecified;
	protected int initrans;
	protected boolean initransSpecified;
	protected int maxtrans;
	protected boolean maxtransSpecified;
	protected boolean limitedValidation;
	protected Vector<Column> m_columns; // Column objects of this table.
	protected Vector<Index> indices;
	protected Vector<Statistics> statisticsTable;
	protected Vector<ForeignKey> foreignKeys;
	protected Vector<DDLStatement> dbmsStatements;
	protected Vector<Element> foreignKeyElements;
	protected boolean analyzeDaily = false;
	protected boolean isChangedName = false;
	private String oldName;
	private String m_insertOrderBy = null;
	private String productCode;
	private int m_dataType = 0;
	private static String eos = null; // End of statement indicator.
	public String m_name;
	public Vector<Element> indexElements;
	public Vector<Element> statisticsElements;
	public static final String ORACLE = "oracle";
	public static final String UDB = "udb";
	public static final String MSSQL = "mssql";
	public static final String MYSQL = "mysql";
	public static final String HSQL = "hsql";
	public static final String ASA = "asa";
	public static final String TYPE_INTERNAL = "INTERNAL";
	public static final String TYPE_HISTORY = "HISTORY";
	public static final String TYPE_TUNER = "TUNER";
	public static final String TYPE_EVENTS = "EVENTS";
	public static final String TYPE_PWOTHER = "PWOTHER";
	public static final String TYPE_STATISTICS = "STATISTICS";
	public static final String TYPE_ENVIRONMENT = "ENVIRONMENT";
	public static final String TYPE_AVAILABILITY = "AVAILABILITY";
	public static final String TYPE_NORMALIZE = "NORMALIZED";
	public static final String TYPE_FREE = "FREE";
	public static final String TYPE_DIMENSION = "DIMENSION";
	public static final String tableS = "table-definition";
	public static final String nameS = "name";
	public static final String typeS = "type";
	public static final String sizeS = "size";
	public static final String tempS = "temp";
	public static final String onCommitS = "on-commit";
	public static final String compressionS = "compression";
	public static final String partitionColumnS = "partition-column";
	public static final String partitionByS = "partition-by";
	public static final String tablespaceS = "tablespace";
	public static final String tbsSizeS = "tablespace-size";
	public static final String insertOrderByS = "insert-order-by";
	public static final String sourceS = "source";
	public static final String havingClauseS = "having-clause";
	public static final String joinedS = "joined-by";
	public static final String oracleStorageClauseS = "oracle-storage-clause";
	public static final String oracleAddtionalClauseS = "oracle-additional-clause";
	public static final String pctfreeS = "pctfree";
	public static final String pctusedS = "pctused";
	public static final String initransS = "initrans";
	public static final String maxtransS = "maxtrans";
	public static final String columnS = "column-definition";
	public static final String indexS = "index-definition";
	public static final String statisticsS = "statistics-definition";
	public static final String foreignKeyS = "foreign-key-definition";
	public static final String ignoreOnLoadS = "ignore-on-load";
	public static final String fullTextSelectS = "full-text-select";
	public static final String snapshotRefreshRateS = "snapshot-refresh-rate";
	public static final String groupByS = "group-by";
	public static final String whereClauseS = "where-clause";
	public static final String truncateS = "truncate";
	public static final String normalizedS = "normalized";
	public static final String analyzeDailyS = "analyze-daily";
	public static final String summaryRankS = "summary-rank";
	public static final String RANK_TREE_COLUMNS = "rank-tree-columns";
	public static final String RANK_TREE_PREDICATE = "rank-tree-predicate";
	public static final String RANK_TREE_QUERY = "rank-tree-query";
	public static final String clearDeletedInstanceDataS = "clear-deleted-instance-data";
	public static final String changeNameS = "change-name";
	public static final String oldNameS = "old-name";
	public static final String refreshRateValues[] =
	{ "LOAD" };

	public static final String allTableNameRegExpS = "^P[S|W]_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$"; //$NON-NLS-1$
	public String tableNameRegExpS = "^PS_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
	public String excludeTableNameRegExpS = null;

	/**
	 * The generic name of the database defined for MSSQL. Instance DDML
	 * templates use "%%databaseName%%" as the name for their database entity
	 * and only in ddl generation time, this entity (string) is replaced with an
	 * actual name of a database they wish to use.
	 */
	public static final String mssqlDBName = "%%databaseName%%"; // static
																	// database

	// Tabele spaces sizes
	public static final String SMALL = "small";
	public static final String MEDIUM = "medium";
	public static final String LARGE = "large";
	public static final String STS = "sts";

	/**
	 * Registry path under which the MSSQL file group names are kept, per table
	 * type.
	 */
	protected static final String MSSQL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/";

	
	private boolean needRebuildIndices = false; // flag indicating if we need to
												// rebuild the indices in ALTER
												// TABLEs command

	Table oldTable = null; // Variable to keep old Table object before upgrading
							// (used by upgrade mechanism)
	
	private boolean loadLevelTab = true;
	/**
	 * Constructor of the Table class.
	 * 
	 * @param inputTable JDOM element containing the table information.
	 */
	public Table(Element inputTable) throws JDOMException
	{
		// The constructor calls validate(), so any subclass override of a setter or hook called
		// from there runs before that subclass's own field initializers. Table's own field
		// initializers, such as tableNameRegExpS and loadLevelTab, have already run by then.
		super(inputTable);
		// Set defaults.
		nameValidity = false;
		onCommit = null;
		tablespace = null;
		tbsSize = null;

		oracleStorageClause = null;
		oracleAdditionalClause = null;

		// The pct and trans defaults never reach CREATE TABLE text, because each clause is emitted
		// only when its Specified flag is true. They matter only as the old values compared in the
		// upgrade methods.
		pctfreeSpecified = false;
		pctfree = 0;

		pctusedSpecified = false;
		pctused = 80;

		initransSpecified = false;
		initrans = 5;

		maxtransSpecified = false;
		maxtrans = 7;

		// Still false when setName runs from the constructor. So only a subclass override of
		// isLimitedValidation can skip the name pattern check.
		limitedValidation = false;
		m_columns = new Vector<Column>();
		indices = new Vector<Index>();
		statisticsTable = new Vector<Statistics>();
		foreignKeys = new Vector<ForeignKey>();
		dbmsStatements = new Vector<DDLStatement>();
		indexElements = new Vector<Element>();
		statisticsElements = new Vector<Element>();
		foreignKeyElements = new Vector<Element>();
		partitionColumn = null;
		partitionBy = null;
		// validate table.
		validate(inputTable);
	}

	/**
	 * Returns the columns that exists in this table.
	 * 
	 * @return All the Column instances that exists in this table.
	 */
	public Vector<Column> getColumns()
	{
		return m_columns;
	}

	/**
	 * Replaces an existing column with a new one.
	 * 
	 * @param index The index of the column to replace.
	 * @param newColumn Replaces with the old ones.
	 */
	protected void setColumn(int index, Column newColumn)
	{
		m_columns.setElementAt(newColumn, index);
	}

	public void setLoadLevelTab(boolean val)
	{
		loadLevelTab = val;
	}

	public boolean getIsLoadLevelTab()
	{
		return loadLevelTab;
	}

	/**
	 * Validates the given table.
	 * 
	 * @param table Table to be validated.
	 */
	protected void validate(Element table) throws JDOMException
	{
		// Validate the root tag.
		if (!(table.getName().equalsIgnoreCase(tableS)))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + table.getName()
					+ ">. Expected: <" + tableS + "> tag.");
			valid = false;
		}

		
		// Set the attributes of the table.
		super.validateEntity(table);

		setName(table.getAttributeValue(nameS));
		
	
		// Attribute order matters. setTemp must run before setTablespaceSize, which reads
		// getTemp(). setTablespaceSize must run before setTablespace, which reads tbsSize. setName
		// and setIsChangedName must run before setOldName, which needs m_name and the flag.
		// setSource must run before setSnapshotRefreshRate, which defaults to LOAD only when a
		// source exists.
		setVersion(table.getAttributeValue("version"), 
						 table.getAttributeValue("version-greater"),
						 table.getAttributeValue("version-less"),
						 table.getAttributeValue("version-greater-equal") );

		setTemp(table.getAttributeValue(tempS));
		setOnCommit(table.getAttributeValue(onCommitS));
		setCompression(table.getAttributeValue(compressionS));
		setPctfree(table.getAttributeValue(pctfreeS));
		setPctused(table.getAttributeValue(pctusedS));
		setInitrans(table.getAttributeValue(initransS));
		setMaxtrans(table.getAttributeValue(maxtransS));
		setTablespaceSize(table.getAttributeValue(tbsSizeS));
		setTablespace();
		setOracleStorageClause(table.getAttributeValue(oracleStorageClauseS));
		setIsChangedName(table.getAttributeValue(changeNameS));
		setOldName(table.getAttributeValue(oldNameS));
		setOracleAdditionalClause(table.getAttributeValue(oracleAddtionalClauseS));
		setSource(table.getAttributeValue(sourceS));
		setHavingClause(table.getAttributeValue(havingClauseS));
		setInsertOrderBy(table.getAttributeValue(insertOrderByS));
		setSnapshotRefreshRate(table.getAttributeValue(snapshotRefreshRateS));
		setJoin(table.getAttributeValue(joinedS));
		setGroupBy(table.getAttributeValue(groupByS));
		setWhereClause(table.getAttributeValue(whereClauseS));
		setTruncate(table.getAttributeValue(truncateS));
		setFullText(table.getAttributeValue(fullTextSelectS));
		setAnalyzeDaily(table.getAttributeValue(analyzeDailyS));
		setPartitionColumn(table.getAttributeValue(partitionColumnS));
		setPartitionMethod(table.getAttributeValue(partitionByS));
		setClearDeletedInstanceData(table.getAttributeValue(clearDeletedInstanceDataS));
		setSummaryRank(table.getAttributeValue(summaryRankS));
		setRankTreeColumns(table.getAttributeValue(RANK_TREE_COLUMNS));
		setRankTreePredicate(table.getAttributeValue(RANK_TREE_PREDICATE));
		setRankTreeQuery(table.getAttributeValue(RANK_TREE_QUERY));
		
		

		// Retrieve the table's children.
		List<Element> tableChildren = XMLUtility.getChildren(table);
		Iterator<Element> i = tableChildren.iterator();
		while (i.hasNext())
		{
			Element tableChild = i.next();
			handleChild(tableChild, table);
		}

		// Handle the rowid column with constant data types.
		Column c = getRowidColumn(DdmlFileReader.dbms);
		if (c != null)
		{
			// An existing rowid column is replaced in place to keep column order. Otherwise the
			// dbms-specific one is appended last.
			Column rowidcolumn = isRowidColumnExists(m_columns);
			if (rowidcolumn == null)
			{
				m_columns.add(c);
			} else
			{
				int index = m_columns.indexOf(rowidcolumn);
				m_columns.remove(rowidcolumn);
				m_columns.insertElementAt(c, index);
			}

		}

		if (!(this instanceof BaselineTable))
		{
			// Create indices. This must be done here (instead of in handleChild)
			// because we must first have info on all columns (e.g. date format of
			// statistics columns in a statistics table).
			for (int currentIndex = 0; currentIndex < indexElements.size(); currentIndex++)
			{
				Index ind = IndicesFactory.createIndex(indexElements.elementAt(currentIndex),
						this);
				if (null != ind)
				{
					indices.add(ind);
					if (!ind.isValid())
					{
						valid = false;
					}
				}

			}
		}
		indexElements.clear();
		// Statistics are built only when the dbms being read is MSSQL, matching
		// getDBMSSpecificDDL, which writes statistics only for MSSQL.
		if (DdmlFileReader.dbms.equalsIgnoreCase("mssql"))
		{
			if (!(this instanceof BaselineTable))
			{
				// Create statistics.
				for (int currentStatistics = 0; currentStatistics < statisticsElements.size(); currentStatistics++)
				{
					Statistics stat = StatisticsFactory.createStatistics(
							statisticsElements.elementAt(currentStatistics), this);
					if (null != stat)
					{
						statisticsTable.add(stat);
						if (!stat.isValid())
						{
							valid = false;
						}
					}
				}
			}
			statisticsElements.clear();
		}
		// Create foreign keys.
		for (int currentForeignKey = 0; currentForeignKey < foreignKeyElements.size(); currentForeignKey++)
		{
			ForeignKey fk = ForeignKeysFactory.createForeignKey(foreignKeyElements
					.elementAt(currentForeignKey), this);
			if (fk != null)
			{
				foreignKeys.add(fk);
				if (!fk.isValid())
				{
					valid = false;
				}
			} else
			{
				DdmlLogger.println("Error: Unable to create foreign key.");
				valid = false;
			}
		}
		foreignKeyElements.clear();
	}

	public String getTmpTableName(String dbmsType)
	{
		return getTmpTableName(dbmsType, true);
	}
	/**
	 * The previous name is used when asked for and present, otherwise the current name.
	 */
	public String getTmpTableName(String dbmsType, boolean usePrevName)
	{
		String tableName = getName();
		if (usePrevName)
		{
			tableName = getPrevName();
			if (tableName == null)
			{
				tableName = getName();
			}
		}
		// Replaces the first three characters with TMP_ and keeps at most 23 of the following
		// characters plus the last one. For PS_ABCD_XYZ (11 chars): offset 3, count min(24, 8) - 1
		// = 7 gives ABCD_XY, plus Z, so TMP_ABCD_XYZ. A 30-char name gives 28 chars. Names shorter
		// than 4 chars throw.
		String tmpTab = "TMP_" + String.valueOf(tableName.toCharArray(), 3,
				Math.min(24, tableName.length() - 3) - 1)
				+ tableName.substring(tableName.length() - 1);

		if (dbmsType.equalsIgnoreCase("mssql"))
		{
			// The # prefix makes it a local temporary table on SQL Server.
			tmpTab = "#" + tmpTab;
		}
		return tmpTab;
	}

	public String generateTemporaryTableRequest(String dbmsType, String dbmsVer)
			throws PssInternalException
	{
		StringBuffer createTableStrBuf = new StringBuffer();
		String tableName = getTmpTableName(dbmsType);
		if (dbmsType.equalsIgnoreCase("oracle"))
		{
			createTableStrBuf.append("CREATE GLOBAL TEMPORARY TABLE " + tableName + " (");
		} else if (dbmsType.equalsIgnoreCase("mssql"))
		{
			createTableStrBuf.append("CREATE TABLE " + tableName + " (");
		} else
		{
			// Only Oracle and MSSQL temporary tables are supported.
			throw new PssInternalException("Unsupported DBMS found: " + dbmsType);
		}
		for (int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
		{
			// Once the buffer passes 1000 chars, every later column starts on a new line, because
			// the length never drops back.
			if (createTableStrBuf.length() >= 1000)
			{
				createTableStrBuf.append("\n");
			}
			if (currentColumn > 0)
			{
				createTableStrBuf.append(",");
			}
			Column currColumn = getColumn(currentColumn);
			createTableStrBuf.append(currColumn.getName() + " "
					+ currColumn.getDBMSSpecificDataType(dbmsType, dbmsVer) + " "
					+ currColumn.getDBMSSpecificDefault(dbmsType, dbmsVer));
		}
		createTableStrBuf.append(")");

		if (dbmsType.equals("oracle"))
		{
			// Oracle global temporary tables are emptied at each commit.
			createTableStrBuf.append(" ON COMMIT DELETE ROWS");
		}
		return createTableStrBuf.toString();
	}

	private void setIsChangedName(String attributeValue)
	{
		if (attributeValue != null)
			isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
	}

	protected void setClearDeletedInstanceData(String attributeValue)
	{
	}

	protected void setPartitionColumn(String partCol)
	{
	}

	public String getPartitionColumn()
	{
		return partitionColumn;
	}

	public String getPartitionMethod()
	{
		return partitionBy;
	}

	protected void setPartitionMethod(String partBy)
	{
	}

	/**
	 * @see com.sydalia.shared.ddml.DatabaseEntity#getValidAttributesNames()
	 */
	protected List<String> getValidAttributesNames()
	{
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(nameS);
		addValidAttribute.add(typeS);
		addValidAttribute.add(tablespaceS);
		addValidAttribute.add(tbsSizeS);
		addValidAttribute.add(oracleStorageClauseS);
		addValidAttribute.add(pctfreeS);
		addValidAttribute.add(pctusedS);
		addValidAttribute.add(initransS);
		addValidAttribute.add(maxtransS);
		addValidAttribute.add(ignoreOnLoadS);
		addValidAttribute.add(joinedS);
		addValidAttribute.add(sourceS);
		addValidAttribute.add(havingClauseS);
		addValidAttribute.add(insertOrderByS);
		addValidAttribute.add(snapshotRefreshRateS);
		addValidAttribute.add(groupByS);
		addValidAttribute.add(whereClauseS);
		addValidAttribute.add(truncateS);
		addValidAttribute.add(analyzeDailyS);
		addValidAttribute.add("table-data-type");
		addValidAttribute.add("dbms");
		addValidAttribute.add("version");
		addValidAttribute.add(tempS);
		addValidAttribute.add(onCommitS);
		addValidAttribute.add(compressionS);
		addValidAttribute.add(summaryRankS);
		addValidAttribute.add(RANK_TREE_COLUMNS);
		addValidAttribute.add(RANK_TREE_PREDICATE);
		addValidAttribute.add(RANK_TREE_QUERY);
		addValidAttribute.add("version");
		addValidAttribute.add("version-greater");
		addValidAttribute.add("version-less");
		addValidAttribute.add("version-greater-equal");
		addValidAttribute.add(changeNameS);
		addValidAttribute.add(oldNameS);
		return addValidAttribute;
	}
	
	/**
	 * @param inputName Name of the table.
	 */
	protected void setName(String inputName)
	{
		if (inputName == null)
		{
			DdmlLogger.println("Error: Missing name attribute in <" + tableS + "> tag.");
			valid = false;
			return;
		}
		RE tableNameRegExp = null;
		RE excludeTableNameRegExp = null;

		m_name = inputName;
		// The pattern requires PS_, a 4-char shortcut, an underscore and a 2-22 char description.
		// PS_ABCD_XYZ gives shortcut ABCD and description XYZ. Subclasses may change
		// tableNameRegExpS.
		if (ParametersLoader.getInstance().shouldUseRE() && !isLimitedValidation())
		{
			// Parse the table name.
			try
			{
				tableNameRegExp = new RE(tableNameRegExpS);

				if (tableNameRegExp.match(m_name))
				{
					shortcut = tableNameRegExp.getParen(1);
				} else
				{
					DdmlLogger.println("Error: Table name " + m_name + " is invalid.");
					valid = false;
					tableNameRegExp = null;

					return;
				}
				short_description = tableNameRegExp.getParen(2);
			} catch (RESyntaxException e)
			{
				e.printStackTrace();
			}
			try
			{
				// A null exclusion pattern skips the check for names of other table types.
				if (excludeTableNameRegExpS != null)
				{
					excludeTableNameRegExp = new RE(excludeTableNameRegExpS + "\n");
				}

				if (excludeTableNameRegExp != null)
				{
					if (excludeTableNameRegExp.match(m_name))
					{
						
						DdmlLogger
								.println("Error: Table name " + m_name + " matches a table name of a different type.");
						nameValidity = false;
						valid = false;

						excludeTableNameRegExp = null;
						return;
					}
				}

			} catch (RESyntaxException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// Fixed positions: PS_ABCD_XYZ gives ABCD and XYZ. A name shorter than 8 chars throws
			// here.
			shortcut = m_name.substring(3, 7);
			short_description = m_name.substring(8);

		}
		// Reached only when no check failed. Both early returns leave nameValidity false.
		nameValidity = true;
		tableNameRegExp = null;
		excludeTableNameRegExp = null;
	}

	public boolean isLimitedValidation()
	{
		return limitedValidation;
	}

	protected void setTablespace()
	{
		if (tbsSize == null)
		{
			return;
		}
		// These placeholders use the same %%...%% form as mssqlDBName. An unknown size falls back
		// to the large tablespace.
		if (tbsSize.equalsIgnoreCase(Table.LARGE))
			tablespace = "%%tab_large_tbs_name%%";
		else if (tbsSize.equalsIgnoreCase(Table.MEDIUM))
			tablespace = "%%tab_medium_tbs_name%%";
		else if (tbsSize.equalsIgnoreCase(Table.SMALL))
			tablespace = "%%tab_small_tbs_name%%";
		else if (tbsSize.equalsIgnoreCase(Table.STS))
			tablespace = "%%tab_sts_tbs_name%%";
		else
			tablespace = "%%tab_large_tbs_name%%";
	}

	/**
	 * Parses the size of the tablespace in which a table should be placed in.
	 * 
	 * @param inputTbsSize Size of the tablespace in which a table should
	 *            be placed in.
	 */
	protected void setTablespaceSize(String inputTbsSize)
	{
		// A missing or empty size means small. A size given together with temp is rejected and
		// leaves tbsSize null, so setTablespace then assigns no tablespace.
		if (inputTbsSize == null || inputTbsSize.equals(""))
		{
			tbsSize = "small"; // if no table space specified we will assume its
								// need is small.
		} else
		{
			if (getTemp() == true)
			{
				DdmlLogger.println("Error: " + tbsSizeS + " attribute cannot be specified with "
						+ tempS + " attribute.");
				valid = false;
				return;
			}

			tbsSize = inputTbsSize;
		}
	}

	protected void setShortDescription(String sd)
	{
		short_description = sd;
	}

	protected String getShortDescription()
	{
		return short_description;
	}

	/**
	 * Parses the oracle-storage-clause for tables in Oracle database.
	 * 
	 * @param inputOracleStorageClause oracle-storage-clause for tables in Oracle
	 *            database.
	 */
	protected void setOracleStorageClause(String inputOracleStorageClause)
	{
		if (inputOracleStorageClause == null)
		{
			oracleStorageClause = " FREELISTS 4 ";
		}
		oracleStorageClause = inputOracleStorageClause;
	}

	/**
	 * Parses the oracle-additional-clause for tables in Oracle database.
	 * 
	 * @param inputOracleAddtionalClause oracle-additional-clause for tables in
	 *            Oracle database.
	 */
	protected void setOracleAdditionalClause(String inputOracleAddtionalClause)
	{
		if (inputOracleAddtionalClause == null)
		{
			return;
		}
		oracleAdditionalClause = inputOracleAddtionalClause;
	}

	private void setOldName(String oldName)
	{
		if (oldName == null)
		{
			if (isChangedName)
			{
				DdmlLogger.println("Must supply old-name attribute if you change table name");
				valid = false;
			}
			return;
		}
		// The old name's suffix is replaced with the level literal that StatisticsTable derives
		// from the new table name, so m_name must already be set.
		String replacedOldName = StringUtil.replaceSuffix(oldName, StatisticsTable
				.getLevelLiteral(m_name));
		this.oldName = replacedOldName;

	}

	protected void setSource(String inputSource)
	{
		if (inputSource == null)
		{
			return;
		}
		m_source = inputSource;
	}

	/**
	 * Sets the having clause of the table.
	 * 
	 * @param inputSource
	 */
	protected void setHavingClause(String inputSource)
	{
		if (inputSource == null)
		{
			return;
		}
		m_havingClause = inputSource;

	}

	protected void setSourceTable(Table sourceTab)
	{
		m_sourceTable = sourceTab;
	}

	protected Table getSourceTable()
	{
		return m_sourceTable;
	}

	private void setSnapshotRefreshRate(String inputRefresh)
	{
		if (inputRefresh == null)
		{
			if (m_source != null)
			{
				// Without an attribute and without a source, the rate stays null.
				snapshotRefreshRate = "LOAD"; // a table with a source is refreshed on LOAD.
				return;
			}
		} else
		{
			boolean ok = false;

			for (int i = 0; i < refreshRateValues.length; i++)
			{
				// Only the ending is checked, so any value ending in LOAD, such as DAILY_LOAD, is
				// accepted.
				if (inputRefresh.endsWith(refreshRateValues[i]))
				{
					ok = true;
				}
			}
			if (!ok)
			{
				DdmlLogger.println("Error: Snapshot Table: " + m_name
						+ " refresh rate is illegal. only allowed : LOAD");
				valid = false;
				return;
			}
			snapshotRefreshRate = inputRefresh;
		}
	}

	private void setFullText(String inputText)
	{
		if (inputText != null)
			fullText = inputText;
	}

	private void setJoin(String inputJoin)
	{
		if (inputJoin != null)
			join = inputJoin;
	}

	protected void setGroupBy(String inputGroupby)
	{
		if (inputGroupby != null)
			groupBy = inputGroupby;
	}

	protected void setWhereClause(String inputWhereClause)
	{
		if (inputWhereClause != null)
			whereClause = inputWhereClause;
	}

	private void setTruncate(String inputTruncate)
	{
		if (inputTruncate != null)
		{
			boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTruncate);
			truncate = b;
		}
	}

	protected void setTemp(String inputTemp)
	{
		if (inputTemp != null)
		{
			boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTemp);
			temp = b;
		}
	}

	protected void setSummaryRank(String summaryRank)
	{
		m_summaryRank = summaryRank;
	}

	protected void setRankTreeColumns(String columns)
	{
		m_rankTreeColumns = columns;
	}

	protected void setRankTreePredicate(String predicate)
	{
		m_rankTreePredicate = predicate;
	}

	protected void setRankTreeQuery(String query)
	{
		m_rankTreeQuery = query;
	}

	public String getRankTreeQuery()
	{
		return m_rankTreeQuery;
	}

	protected void setOnCommit(String inputOnCommit)
	{
		if (inputOnCommit != null)
		{
			// An illegal value is logged but does not invalidate the table. It is stored as "",
			// which getOnCommit reports as PRESERVE.
			if (!inputOnCommit.equalsIgnoreCase("DELETE")
					&& !inputOnCommit.equalsIgnoreCase("PRESERVE")
					&& !inputOnCommit.equalsIgnoreCase(""))
			{
				onCommit = "";
				DdmlLogger.println("Error: Encountered illegal " + onCommitS
						+ " option value: \"" + inputOnCommit + "\".");
			} else
			{
				onCommit = EnhancedString.upper(inputOnCommit);
			}
		}
	}

	protected void setCompression(String inputCompression)
	{

		if (inputCompression != null)
		{
			// Stored upper-cased. A missing attribute becomes "", never null.
			compression = EnhancedString.upper(inputCompression);
		}
		else
		{
		compression = "";
		}

	}

	protected void setPctfree(String inputPctfree)
	{
		if (inputPctfree == null)
		{
			return;
		}
		try
		{
			pctfree = Integer.parseInt(inputPctfree);
		} catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctfreeS
					+ " value: \"" + inputPctfree + "\".");
			valid = false;
			return;
		}
		// An out-of-range value stays in the field, but pctfreeSpecified remains false, so it is
		// never emitted. A non-numeric value leaves the previous value untouched.
		if (pctfree < 0 || pctfree > 99)
		{
			DdmlLogger.println("Error: " + pctfreeS + " value must be between 0 and 99.");
			valid = false;
			return;
		}
		pctfreeSpecified = true;
	}

	protected void setPctused(String inputPctused)
	{
		if (inputPctused == null)
		{
			return;
		}
		try
		{
			pctused = Integer.parseInt(inputPctused);
		} catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctusedS
					+ " value: \"" + inputPctused + "\".");
			valid = false;
			return;
		}
		if (pctused < 0 || pctused > 99)
		{
			DdmlLogger.println("Error: " + pctusedS + " value must be between 0 and 99.");
			valid = false;
			return;
		}
		pctusedSpecified = true;
	}

	protected void setInitrans(String inputInitrans)
	{
		if (inputInitrans == null)
		{
			return;
		}
		try
		{
			initrans = Integer.parseInt(inputInitrans);
		} catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + initransS
					+ " value: \"" + inputInitrans + "\".");
			valid = false;
			return;
		}
		// INITRANS and MAXTRANS accept 1-255, whereas the percentages accept 0-99.
		if (initrans < 1 || initrans > 255)
		{
			DdmlLogger.println("Error: " + initransS + " value must be between 1 and 255.");
			valid = false;
			return;
		}
		initransSpecified = true;
	}

	protected void setMaxtrans(String inputMaxtrans)
	{
		if (inputMaxtrans == null)
		{
			return;
		}
		try
		{
			maxtrans = Integer.parseInt(inputMaxtrans);
		} catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + maxtransS
					+ " value: \"" + inputMaxtrans + "\".");
			valid = false;
			return;
		}
		if (maxtrans < 1 || maxtrans > 255)
		{
			DdmlLogger.println("Error: " + maxtransS + " value must be between 1 and 255.");
			valid = false;
			return;
		}
		maxtransSpecified = true;
	}

	/**
	 * Validate the table child.
	 * 
	 * @param inputChild Table child to be handled.
	 * @return true if tag handled, false otherwise.
	 */
	protected boolean handleChild(Element inputChild, Element table) throws JDOMException
	{
		// Columns are created immediately. Index, statistics and foreign key elements are only
		// collected, and validate builds them once every column exists. A false return lets
		// subclasses handle further tags.
		if (inputChild.getName().equals(columnS))
		{
			try
			{
				Column col = ColumnsFactory.createColumn(inputChild, this);
				if (col != null)
				{
					m_columns.add(col);
					if (!col.isValid())
					{
						valid = false;
					}
				}

			} catch (InvalidColumnTypeException e)
			{
				DdmlLogger.println("Error: column is invalid. " + e.getMessage());
				valid = false;
			}
			return true;
		} else if (inputChild.getName().equals(indexS))
		{
			indexElements.add(inputChild);
			return true;
		} else if (inputChild.getName().equals(statisticsS))
		{
			statisticsElements.add(inputChild);
			return true;
		} else if (inputChild.getName().equals(foreignKeyS))
		{
			foreignKeyElements.add(inputChild);
			return true;
		}
		return false;
	}

	/**
	 * Gets the table's name.
	 * 
	 * @return The table's name.
	 */
	public String getName()
	{
		return m_name;
	}

	public String getPrevName()
	{
		return m_prevName;
	}

	protected void setPrevName(String prevName)
	{
		m_prevName = prevName;
	}

	public String getOldName()
	{
		return oldName;
	}

	public String getSuffix()
	{
		// This is the last character of the name, which must not be empty.
		return m_name.substring(m_name.length() - 1, m_name.length());
	}

	/**
	 * Gets the table's 4 chars shortcut.
	 * 
	 * @return The table's shortcut.
	 */
	public String getShortcut()
	{
		return shortcut;
	}

	public String getSource()
	{
		return m_source;
	}

	public String getHavingClause()
	{
		return m_havingClause;
	}

	public void setInsertOrderBy(String orderBy)
	{
		m_insertOrderBy = orderBy;
	}

	public String getInsertOrderBy()
	{
		return m_insertOrderBy;
	}

	public boolean isAnalyzeDaily()
	{
		return analyzeDaily;
	}

	public String getSnapshotRefreshRate()
	{
		return snapshotRefreshRate;
	}

	public String getSummaryRank()
	{
		return m_summaryRank;
	}

	public String getRankTreeColumns()
	{
		return m_rankTreeColumns;
	}

	public String getRankTreePredicate()
	{
		return m_rankTreePredicate;
	}

	public String getFullText()
	{
		return fullText;
	}

	public String getJoin()
	{
		return join;
	}

	public boolean getTruncate()
	{
		return truncate;
	}

	public boolean getTemp()
	{
		return temp;
	}

	public String getOnCommit()
	{
		// Null or a rejected value yields PRESERVE.
		if (onCommit == null || onCommit == "")
		{
			return new String("PRESERVE");
		}
		return onCommit;
	}

	public String getGroupBy()
	{
		return groupBy;
	}

	public String getWhereClause()
	{
		return whereClause;
	}
	protected  boolean clearDeletedInstanceData(){ return false;}
		
	

	/**
	 * Gets the number of columns of the current table.
	 * 
	 * @return The number of columns of the current table.
	 */
	public int getColumnsNumber()
	{
		return m_columns.size();
	}

	/**
	 * Gets a specific column of the current table.
	 * 
	 * @return Column at the given index.
	 */
	public Column getColumn(int index)
	{
		return m_columns.elementAt(index);
	}

	/**
	 * Gets a specific column of the current table.
	 * 
	 * @return Column with the given name. Null if column does not exist.
	 */
	public Column getColumn(String columnName)
	{
		for (int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
		{
			if (getColumn(currentColumn).getName().equals(columnName))
			{
				return getColumn(currentColumn);
			}
		}
		return null;
	}

	public void addDBMSStatement(String statementStr, String dbms, String minVersion,
			String maxVersion, String installationType)
	{
		dbmsStatements
				.add(new DDLStatement(statementStr, dbms, minVersion, maxVersion, installationType));
	}

	/**
	 * The indicator is static, so a patch applies to every table and every dbms until it is set
	 * back to null.
	 */
	public static void patchEndOfStatementIndicator(String inputEos)
	{
		eos = inputEos;
	}

	public static String getDBMSSpecificEndOfStatementIndicator(String dbms, String version)
	{

		// A patched end of statement indicator overrides the defaults.
		if (null != eos)
		{
			return eos;
		}
		if (dbms.equalsIgnoreCase(ORACLE))
		{
			return "\n/\n";
		} else if (dbms.equalsIgnoreCase(UDB))
		{
			return ";\n";
		} else if (dbms.equalsIgnoreCase(MSSQL))
		{
			return "\ngo\n";
		}
		// DBMS types other than Oracle, UDB and MSSQL get no end-of-statement indicator.
		return "";
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering pctfree. An empty
	 *         string, otherwise.
	 */
	public String getDBMSSpecificPctfree(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase(ORACLE) && pctfreeSpecified)
		{
			return " PCTFREE " + pctfree;
		}
		return "";

	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering pctused. An empty
	 *         string, otherwise.
	 */
	public String getDBMSSpecificPctused(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase(ORACLE) && pctusedSpecified)
		{
			return " PCTUSED " + pctused;
		}
		return "";
	}

	protected void setAnalyzeDaily(String source)
	{
		if (source != null)
		{
			analyzeDaily = BooleanUtil.convertBooleanStringToBoolean(source);
		}
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering initrans. An empty
	 *         string, otherwise.
	 */
	public String getDBMSSpecificInitrans(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase(ORACLE) && initransSpecified)
		{
			return " INITRANS " + initrans;
		}
		return "";
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering maxtrans. An empty
	 *         string, otherwise.
	 */
	public String getDBMSSpecificMaxtrans(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase(ORACLE) && maxtransSpecified)
		{
			return " MAXTRANS " + maxtrans;
		}
		return "";
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering tablespace. An
	 *         empty string, otherwise.
	 */
	public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitioning)
	{
		// Tablespace is null only for a temp table that was given a size. UDB places the table
		// with IN, and MSSQL with a file group.
		if (tablespace == null)
			return ""; // This statement must come first.
		if (dbms.equalsIgnoreCase(ORACLE))
		{
			return " TABLESPACE " + tablespace;
		} else if (dbms.equalsIgnoreCase(UDB))
		{
			return " IN " + tablespace;
		} else if (dbms.equalsIgnoreCase(MSSQL))
		{
			return this.getSpecificFileGroupClause(usePartitioning);
		}

		return "";
	}

	/**
	 * @param usePartitioning
	 * @return The file group suffix for MSSQL tables creation. The file group
	 *         name of the table's type is taken from the cache or, if not
	 *         cached yet, from the registry. If it is empty or DEFAULT -
	 *         nothing goes.
	 */
	protected String getSpecificFileGroupClause(boolean usePartitioning)
	{
		String fileGroupName = null;

		// first try to take file group name from the 'cache':
		fileGroupName = DdmlFilesReader
				.getFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH + this.getTableTypeElementName());

		if (fileGroupName == null)
		// if the file has not been loaded yet and this code is accessed for the
		// first time
		{
			try
			{
				fileGroupName = QuickRegistry.getValue(MSSQL_FILE_GROUPS_REGISTRY_PATH
						+ this.getTableTypeElementName());

				// A missing registry value is cached as "" so the registry is not read again for
				// this path. When the registry read throws, nothing is cached and the next call
				// retries.
				if (fileGroupName == null)
					fileGroupName = "";

				DdmlFilesReader.setFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH
						+ this.getTableTypeElementName(), fileGroupName);
			} catch (PssInternalException e)
			{
				// If the registry cannot be read, no file group appears in the ddl.
			}
		}

		// DEFAULT and an empty name both leave the table on the default file group.
		if (fileGroupName != null && !fileGroupName.equals("DEFAULT")
				&& !fileGroupName.equals(""))
		{
			return " ON [" + fileGroupName + "]";
		} else
		{
			return "";
		}
	}

	/**
	 * @return Table type element name (Statistics type, Dimension type, History
	 *         type etc.)
	 */
	protected String getTableTypeElementName()
	{
		// The base type adds nothing, so the registry path ends at the filegroups folder.
		return "";
	}

	public String getDBMSSpecificCompression(String dbms, String version, boolean usePartition)
	{

		return "";
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering
	 *         oracleStorageClause. An empty string, otherwise.
	 */
	public String getDBMSSpecificOracleStorageClause(String dbms, String version)
	{
		if (oracleStorageClause == null)
			return ""; // This statement must come first.
		if (dbms.equalsIgnoreCase(ORACLE))
		{
			// maxextents unlimited is used unless the clause sets maxextents.
			String lowerCase = EnhancedString.lower(oracleStorageClause);
			// The maxextents check ignores case. For example, INITIAL 1M becomes STORAGE (INITIAL
			// 1M maxextents unlimited).
			if (lowerCase.indexOf("maxextents") > -1)
			{
				return " STORAGE (" + oracleStorageClause + ")";
			} else
			{
				return " STORAGE (" + oracleStorageClause + " maxextents unlimited)";
			}
		}

		return "";
	}

	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @return The createtable phrase for Oracle, considering
	 *         oracleAdditionalClause. An empty string, otherwise.
	 */
	public String getDBMSSpecificOracleAdditional(String dbms, String version)
	{
		if (oracleAdditionalClause == null)
			return ""; // This statement must come first.
		if (dbms.equalsIgnoreCase(ORACLE))
		{
			return " " + oracleAdditionalClause;
		}

		return "";
	}

	/**
	 * Returns dbms specific partitioning phrase
	 * 
	 * @param dbms
	 * @param version
	 * @param usePartitioning
	 * @return The partitioning phrase; empty in this class.
	 */
	public String getDBMSSpecificPartitioning(String dbms, String version, boolean usePartitioning)
	{

		return "";
	}

	protected Column getRowidColumn(String dbms)
	{
		return null;
	}

	protected Column isRowidColumnExists(Vector<Column> columns)
	{
		return null;

	}

	/**
	 * @param iDbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @param delimiter Delimiter to use.
	 * @param indentation Indentation.
	 * @param inScript True for quoting statement, false otherwise.
	 * @param tableName If not null, use this table name in the create table
	 *            statement instead of the current one.
	 * @return The create table DDL needed to be executed in the given DBMS, if
	 *         specified, for table with name 'tableName'.
	 */
	public String getDBMSSpecificDDL(String iDbms, String version, boolean usePartition,
			String delimiter, String indentation, boolean inScript, String tableName,
			boolean externalTable, String installationType)
	{
		final StringBuffer createTableStrBuf = new StringBuffer();
		// Create explicitly dbms specific table statement.
		// Create all different columns whose are in this table.
		if ((dbmsTag == null) || dbmsTag.equalsIgnoreCase(iDbms))
		{
			// A table bound to another installation type, or outside its version range, produces
			// no DDL at all.
			if ((m_installationType != null) && (!m_installationType.equalsIgnoreCase(installationType)))
				return "";

			if (!checkVersion(version))
				return "";

			String tableNameToCreate = null;
			if (tableName != null)
			{
				tableNameToCreate = tableName;
			} else
			{
				tableNameToCreate = getName();
			}
			if (getTemp() == true)
			{
				if (iDbms.equalsIgnoreCase(ORACLE) || iDbms.equalsIgnoreCase(UDB))
				{
					createTableStrBuf.append("CREATE GLOBAL TEMPORARY TABLE ");
				} else if (iDbms.equalsIgnoreCase(MSSQL))
				{
					createTableStrBuf.append("CREATE TABLE #"); // for MSSQL
																		// temp
																		// table

				} else
				{
					createTableStrBuf.append("CREATE TABLE ");
				}
			} else
			{
				createTableStrBuf.append("CREATE TABLE ");
			}

			createTableStrBuf.append(tableNameToCreate + " (" + delimiter);

			for (int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
			{
				createTableStrBuf.append(indentation);
				String columnStr = m_columns.elementAt(currentColumn)
						.getDBMSSpecificDDL(iDbms, version, installationType);
				createTableStrBuf.append(columnStr);
				// A comma and delimiter follow each column except the last, and are also left out
				// when a column yields no DDL for this dbms.
				if (currentColumn != m_columns.size() - 1 && !columnStr.equalsIgnoreCase(""))
				{
					createTableStrBuf.append(",");
					createTableStrBuf.append(delimiter);
				}
			}
			// The primary key text goes inside the parentheses, after the last column.
			createTableStrBuf.append(addPrimaryKey(iDbms, version));
			createTableStrBuf.append(")");
			// ON COMMIT applies only to global temporary tables. MSSQL temp tables get the #
			// prefix instead.
			if (getTemp() == true 
					&& (iDbms.equalsIgnoreCase(ORACLE) || iDbms.equalsIgnoreCase(UDB)))
			{
				createTableStrBuf.append(" ON COMMIT ");
				createTableStrBuf.append(getOnCommit());
				createTableStrBuf.append(" ROWS"); 
			}

			// The clause order here is the order of the generated text: organization, PCTFREE,
			// PCTUSED, INITRANS, MAXTRANS, tablespace, additional clause, storage, compression,
			// partitioning, then the end-of-statement indicator.
			createTableStrBuf.append(this.addOrganizationIndex(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificPctfree(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificPctused(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificInitrans(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificMaxtrans(iDbms, version));
			createTableStrBuf
					.append(getDBMSSpecificTablespace(iDbms, version, usePartition));
			createTableStrBuf.append(getDBMSSpecificOracleAdditional(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificOracleStorageClause(iDbms, version));
			createTableStrBuf.append(getDBMSSpecificCompression(iDbms,version,usePartition));

			if (!externalTable)
			{
				createTableStrBuf.append(getDBMSSpecificPartitioning(iDbms, version, usePartition));
			}
			if (inScript)
			{
				createTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms, version));
			}

			// Create the indices and statistics (if needed).
			// Create all the indices of the current table.
			for (int currentIndex = 0; currentIndex < indices.size(); currentIndex++)
			{
				createTableStrBuf.append(delimiter);
				createTableStrBuf.append(indices.elementAt(currentIndex)
						.getDBMSSpecificDDL(iDbms, version, delimiter, indentation, inScript,
								tableName, externalTable, installationType, tbsSize));
			}

			// Create all the foreign keys of the current table.
			for (int currentForeignKey = 0; currentForeignKey < foreignKeys.size(); currentForeignKey++)
			{
				createTableStrBuf.append(delimiter);
				createTableStrBuf.append(foreignKeys.elementAt(currentForeignKey)
						.getDBMSSpecificDDL(iDbms, version, delimiter, indentation, inScript,
								tableName, externalTable, installationType));
			}

			// Create all the statistics of the current table.
			if (iDbms.equalsIgnoreCase(MSSQL))
			{
				for (int currentStatistics = 0; currentStatistics < statisticsTable.size(); currentStatistics++)
				{
					createTableStrBuf.append(delimiter);
					createTableStrBuf.append(statisticsTable.elementAt(
							currentStatistics).getDBMSSpecificDDL(iDbms, version, usePartition,
							delimiter, indentation, inScript, installationType, tableName));
				}
			}

			// Add DBMS specific create table statements to the DDL.
			if (!externalTable)
			{
				for (int currentDBMSStatement = 0; currentDBMSStatement < dbmsStatements.size(); currentDBMSStatement++)
				{
					DDLStatement statement = dbmsStatements
							.elementAt(currentDBMSStatement);
					// The dbms match is case-sensitive, unlike the dbmsTag check above. A null
					// installationType accepts statements of every installation type. A null
					// version accepts every version range. A version string that cannot be parsed
					// drops the statement.
					if (iDbms.equals(statement.getDBMS()))
					{
						if ((installationType == null)
								|| (installationType.equals(statement.getInstallationType())))
						{
							if (version == null)
							{
								createTableStrBuf.append(delimiter);
								createTableStrBuf.append(statement.getStatement());
							} else
							{
								try
								{
									MultiLevelVersion dbmsVersion = new MultiLevelVersion(version);
									if (dbmsVersion.isBetween(statement.getMinVersion(), statement
											.getMaxVersion()))
									{
										createTableStrBuf.append(delimiter);
										createTableStrBuf.append(statement.getStatement());
									}
								} catch (InvalidVersionException exp)
								{
									// Do nothing; the statement is skipped.
								}
							}
						}
					}
				}
			}

			// The DDL always ends with a delimiter when this table applies to the dbms. Otherwise
			// the result is empty.
			createTableStrBuf.append(delimiter);
		}
		return createTableStrBuf.toString();
	}

	protected String addOrganizationIndex(String dbms, String version)
	{
		return "";
	}

	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter,
			String indentation, boolean inScript, String installationType)
			throws SQLException
	{
		return getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript,
				installationType, null);
	}
	/**
	 * @param dbms PDR Warehouse DBMS
	 * @param version PDR Warehouse version
	 * @param delimiter Delimiter to use.
	 * @param indentation Indentation.
	 * @param inScript True for quoting statement, false otherwise.
	 * @param con Not used.
	 * @return The drop table DDL needed to be executed in the given DBMS, if
	 *         specified.
	 */
	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter,
			String indentation, boolean inScript, String installationType, Connection con)
			throws SQLException
	{
		// Drop explicitly dbms specific table statement.
		if ((dbmsTag != null) && (!dbmsTag.equalsIgnoreCase(dbms)))
			return "";

		if ((m_installationType != null)
				&& (!m_installationType.equalsIgnoreCase(installationType)))
			return "";

		if (!checkVersion(version))
			return "";
		StringBuffer dropTable = new StringBuffer();
		// Column-level drop DDL comes before DROP TABLE. The table is always dropped by m_name,
		// never by a caller-supplied name.
		for (int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
			dropTable.append(getColumn(currentColumn).getDBMSSpecificDropDDL(dbms, version,
					delimiter, indentation, inScript, installationType));

		dropTable.append("DROP TABLE " + m_name);
		if (dbms.equalsIgnoreCase(ORACLE))
		{
			// CASCADE CONSTRAINTS lets Oracle drop the table even when other tables' foreign keys
			// still reference it.
			dropTable.append(" CASCADE CONSTRAINTS");
		}
		if (inScript)
		{
			dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
		}
		return dropTable.toString();
	}

	/**
	 * Sets product this table belongs to.
	 * 
	 * @param product product name.
	 */
	public void setProduct(String product)
	{
		productCode = product;
	}

	/**
	 * Gets product this table belongs to.
	 * 
	 * @return product name.
	 */
	public String getProduct()
	{
		return productCode;
	}

	public abstract String getTableType();

	/**
	 * @return The number that represents the data type of this table
	 */
	public int getDataType()
	{
		return m_dataType;
	}

	/**
	 * 
	 * @param dataType - the number that represents the type of data u want to set to the table
	 */
	public void setDataType(int dataType)
	{
		m_dataType = dataType;
	}

	/**
	 * @return A list of lists, one per UNIQUE index of the table, each holding
	 * the index's columns that are not of UNIQUE INTEGER type.
	 */
	public List<ArrayList<String>> getColumnsOfUniqueIndices()
	{
		List<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
		Vector<String> columns = null;
		for (int counter = 0; counter < indices.size(); counter++)
		{
			if (indices.get(counter).isUnique())
			{
				columns = indices.get(counter).getColumns();
				ArrayList<String> currColumns = new ArrayList<String>(columns.size());
				for (int colCount = 0; colCount < columns.size(); colCount++)
				{
					// For a unique index on (ID as UNIQUE INTEGER, CODE, NAME), the list is [CODE,
					// NAME]. An index made only of UNIQUE INTEGER columns adds no list.
					if (!getColumn(columns.get(colCount)).getDataType().equals("UNIQUE INTEGER"))
						currColumns.add(columns.get(colCount));
				}
				if (currColumns.size() > 0)
					al.add(currColumns);
			}
		}
		return al;
	}


	/**
	 * @return A list that contains all of the columns that participate in all 
	 * of the table's UNIQUE indices.
	 */
	public List<String> getColumnsOfUniqueIndicesOld()
	{
		ArrayList<String> al = new ArrayList<String>();
		Vector<String> columns = null;
		for (int counter = 0; counter < indices.size(); counter++)
		{
			if (indices.get(counter).isUnique())
			{
				columns = indices.get(counter).getColumns();
				for (int colCount = 0; colCount < columns.size(); colCount++)
				{
					// A column in several unique indices appears once per index.
					al.add(columns.get(colCount));
				}

			}
		}
		return al;
	}

	protected String addPrimaryKey(String dbms, String version)
	{
		return "";
	}

	public String getTechnology()
	{
		// The first two characters after the prefix: PS_ABCD_XYZ gives AB.
		return m_name.substring(3, 5);
	}

	public Vector<Index> getTableIndexes()
	{
		return indices;
	}

	public String getTablespaceSize()
	{
		return tbsSize;
	}

	public String getDBMSSpecificUpgradeDDL(String iDbms, String version, boolean usePartition,
			String delimiter, String indentation, boolean inScript, String installationType,
			boolean externalTable, Table oldTab)
	{
		oldTable = oldTab;
		// Tables that opt out of automatic upgrade produce no upgrade DDL.
		if (!shouldBeAutomaticallyUpgraded())
			return "";
		// Create explicitly dbms specific table statement.

		final StringBuffer upgradeTableStrBuf = new StringBuffer();
		if ((dbmsTag == null) || dbmsTag.equalsIgnoreCase(iDbms))
		{
			if ((m_installationType != null)
					&& (!m_installationType.equalsIgnoreCase(installationType)))
				return "";

			if (!checkVersion(version))
				return "";

			// With no old table, the upgrade is a full CREATE TABLE. Otherwise oldTable must stay
			// set, because upgradeColumns, upgradeIndices and the property upgrades below all read
			// it.
			if (oldTable == null) // Baseline tables or brand new table.
			{
				return getDBMSSpecificDDL(iDbms, version, usePartition, delimiter, indentation,
						inScript, null, externalTable, installationType);
			}

			// The rename is emitted first, so the column and property ALTERs that follow can
			// address the table by its new name.
			if (isChangedName)
			{
				upgradeTableStrBuf.append(upgradeChangeName(iDbms, version, usePartition, delimiter, 
						indentation, inScript, null, externalTable, installationType));
			}

			// Upgrade for each column (drop unnecessary columns and create new
			// ones).
			upgradeTableStrBuf.append(upgradeColumns(iDbms, version, usePartition, delimiter,
					indentation, inScript, installationType));

			// Check if all table properties are identically, if not rewrite
			// them.
			// ALTER TABLE.
			upgradeTableStrBuf.append(getDBMSSpecificPctfreeUpgrade(iDbms, version, inScript,
					delimiter));
			upgradeTableStrBuf.append(getDBMSSpecificPctusedUpgrade(iDbms, version, inScript,
					delimiter));
			upgradeTableStrBuf.append(getDBMSSpecificInitransUpgrade(iDbms, version, inScript,
					delimiter));
			upgradeTableStrBuf.append(getDBMSSpecificMaxtransUpgrade(iDbms, version, inScript,
					delimiter));
			// This must stay before upgradeIndices. A tablespace move sets needRebuildIndices, and
			// upgradeIndices passes that flag on to every index.
			upgradeTableStrBuf.append(getDBMSSpecificTablespaceUpgrade(iDbms, version, inScript,
					delimiter));
			
			upgradeTableStrBuf.append(getDBMSSpecificOracleAdditionalUpgrade(iDbms, version));
			upgradeTableStrBuf.append(getDBMSSpecificOracleStorageClauseUpgrade(iDbms, version));
			if (!externalTable)
				upgradeTableStrBuf.append(getDBMSSpecificPartitioningUpgrade(iDbms, version,
						usePartition));

			// Upgrade for each index: same as for column but on indices.
			upgradeTableStrBuf.append(upgradeIndices(iDbms, version, usePartition, delimiter,
					indentation, inScript, installationType, externalTable));
		}
		return upgradeTableStrBuf.toString();
	}
	protected String upgradeChangeName(String iDbms, String version, boolean usePartition, String delimiter, 
			String indentation, boolean inScript, Object object, boolean externalTable, String installationType)
	{
		StringBuffer upgradeTableStrBuf = new StringBuffer();
		
		// Only Oracle and MSSQL get rename DDL. Other DBMS types get an empty string.
		if(iDbms.equalsIgnoreCase(Table.ORACLE))
		{
			upgradeTableStrBuf.append("alter table " + this.getOldName() + " rename to " + this.getName());
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
		}
		else if(iDbms.equalsIgnoreCase(Table.MSSQL))
		{
			// sp_rename with OBJECT renames the table on SQL Server.
			upgradeTableStrBuf.append("sp_rename '" + this.getOldName() + "', '" + this.getName() + "' ,'OBJECT'");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms, version));
				upgradeTableStrBuf.append(delimiter);
			}
		}
		
		return upgradeTableStrBuf.toString();
	}

	private String upgradeIndices(String iDbms, String version, boolean usePartition,
			String delimiter, String indentation, boolean inScript, String installationType,
			boolean externalTable)
	{
		StringBuffer upgradeIndicesStrBuf = new StringBuffer();
		int currentIndex;
		for (currentIndex = 0; currentIndex < indices.size(); currentIndex++)
		{
			Index thisIndex = indices.elementAt(currentIndex);
			Index oldIndex = null;
			String indexName;
			if (thisIndex.isChangedName())
			{
				indexName = thisIndex.getOldName();			
			}
			else
			{
				indexName = thisIndex.getName();
			}
			// Renamed indices are matched in the old table by their old name. getIndex also
			// accepts an old index that has no dbms.
			oldIndex = oldTable.getIndex(indexName, thisIndex.getDbms());		
			upgradeIndicesStrBuf.append(thisIndex.getDBMSSpecificUpgradeDDL(iDbms, version,
					usePartition, delimiter, indentation, inScript, installationType, oldIndex,
					externalTable, tbsSize, needRebuildIndices));
			// We mark that the index was upgraded so it will not go to the next
			// phase.
			if (oldIndex != null)
				oldIndex.setOldTableToBeDroppedInUpgrade(false);
		}

		// Need to drop all the indices of the old table from the same column
		// group.
		for (currentIndex = 0; currentIndex < oldTable.indices.size(); currentIndex++)
		{
			Index oldIndex = oldTable.indices.elementAt(currentIndex);
			if (oldIndex.getOldElementToBeDroppedInUpgrade())
			{
				// Old indices that are unmatched and not yet marked upgraded are dropped here.
				// Those already dropped in upgradeColumns are skipped.
				if (!oldIndex.isUpgraded()) // Indices that already upgraded are
											// not dropped.
					upgradeIndicesStrBuf.append(oldIndex.getDBMSSpecificDropDDL(iDbms, version,
							delimiter, indentation, inScript, installationType, m_name));
			}
		}
		return upgradeIndicesStrBuf.toString();
	}

	private String upgradeColumns(String dbms, String version, boolean usePartition,
			String delimiter, String indentation, boolean inScript, String installationType)
	{
		StringBuffer upgradeColumnsStrBuf = new StringBuffer();
		// The order is: find changed columns, drop the indices touching them, alter and drop
		// columns, then recreate those indices. So the column DDL never runs while those indices
		// exist. Indices are keyed by name, so one that covers several changed columns is dropped
		// and created once. Hashtable iteration order is unspecified, so the order of drops among
		// themselves, and of creates among themselves, is not fixed.
		Hashtable<String, Column> changedColumns = firstColumnsLoop(dbms, installationType, version);
		// Need to recreate all index on table which include columns that
		// changed attributes
		// and have a current index on it.
		// Mark that these indices were changed, so we won't try to change them
		// at the following loop.
		// Step 1 : Collect indices to be deleted and created.
		Hashtable<String, Index> indicesToBeRecreate = getIndicesToBeRecreateOnchangedColumn(changedColumns);
		Hashtable<String, Index> indicesToBeDropped = getIndicesToDroppedOnchangedColumn(changedColumns);
		// Step 2 : Drop the indices.
		upgradeColumnsStrBuf.append(dropIndicesInUpgrade(indicesToBeRecreate, dbms, version,
				usePartition, delimiter, indentation, inScript, installationType));
		upgradeColumnsStrBuf.append(dropIndicesInUpgrade(indicesToBeDropped, dbms, version,
				usePartition, delimiter, indentation, inScript, installationType));
		// Step 3 : Iterate over all columns and compare them.
		// Upgrade for each column (drop unnecessary columns and create new
		// ones).
		int currentColumn;
		for (currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
		{
			Column newColumn = m_columns.elementAt(currentColumn);
			String columnName ;
			if (newColumn.getIsChangedName())
			{
				columnName = newColumn.getOldName();				
			}
			else
			{
				columnName = newColumn.getName();
			}

			// The old column is looked up by its old name when the column was renamed. A null
			// result means the column is new, and the column decides what DDL that produces.
			Column oldColumn = oldTable.getColumn(columnName);
			upgradeColumnsStrBuf.append(newColumn.getDBMSSpecificUpgradeDDL(dbms, version,
					usePartition, delimiter, indentation, inScript, installationType, false,
					oldColumn));

			// We mark that the column was upgraded so it will not go to the next
			// phase.
			if (oldColumn != null)
				oldColumn.setOldTableToBeDroppedInUpgrade(false);
		}

		// Iterate over all columns we need to drop.
		for (currentColumn = 0; currentColumn < oldTable.m_columns.size(); currentColumn++)
		{
			Column oldColumn = oldTable.m_columns.elementAt(currentColumn);
			if (oldColumn.getOldElementToBeDroppedInUpgrade())
			{
				upgradeColumnsStrBuf.append(oldColumn.getDBMSSpecificDropDDLForUpgrade(dbms,
						version, delimiter, indentation, inScript, installationType, this.getName()));
			}
		}
		// Step 4 Create the needed indices.
		upgradeColumnsStrBuf.append(createIndicesInUpgrade(indicesToBeRecreate, dbms, version,
				usePartition, delimiter, indentation, inScript, installationType));
		return upgradeColumnsStrBuf.toString();
	}

	private Object createIndicesInUpgrade(Hashtable<String, Index> indicesToBeRecreate, String dbms,
			String version, boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType)
	{
		StringBuffer createIndicesDDL = new StringBuffer();
		Iterator<Index> indIter = indicesToBeRecreate.values().iterator();
		while (indIter.hasNext())
		{
			Index ind = indIter.next();
			createIndicesDDL.append(ind.getDBMSSpecificDDL(dbms, version, delimiter, indentation,
					inScript, null, false, installationType, tbsSize, "UPGRADE"));
		}
		return createIndicesDDL.toString();
	}

	/**
	 * Check which columns in the current table changed attributes, and return
	 * all indices from the original table that refer to them.
	 * 
	 * @param changedColumns
	 * @return
	 */
	private Hashtable<String, Index> getIndicesToDroppedOnchangedColumn(
			Hashtable<String, Column> changedColumns)
	{
		Hashtable<String, Index> indicesToBeDropped = new Hashtable<String, Index>();
		// go over all indices of the original table
		// and check if they include columns that changed.
		Vector<Index> currentIndices = oldTable.getIndices();
		for (Index currentIndex : currentIndices)
		{
			Vector<String> columns = currentIndex.getColumns();
			for (String colName : columns)
			{
				if (changedColumns.get(colName) != null)
				{
					// Only old indices still flagged for dropping are taken. Marking them upgraded
					// keeps upgradeIndices from dropping them a second time.
					if (currentIndex.getOldElementToBeDroppedInUpgrade())
					{
						indicesToBeDropped.put(currentIndex.getName(), currentIndex);
						currentIndex.setIsUpgraded(true);
					}
				}
			}
		}
		return indicesToBeDropped;
	}

	private Vector<Index> getIndices()
	{
		return indices;
	}

	private String dropIndicesInUpgrade(Hashtable<String, Index> indicesToBeDropped, String dbms,
			String version, boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType)
	{
		StringBuffer dropIndicesDDL = new StringBuffer();
		Iterator<Index> indIter = indicesToBeDropped.values().iterator();
		while (indIter.hasNext())
		{
			Index ind = indIter.next();
			dropIndicesDDL.append(ind.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation,
					inScript, installationType, m_name));
		}
		return dropIndicesDDL.toString();
	}

	/**
	 * Check which columns in the current table changed attributes, and return
	 * all indices of the current table that refer to them.
	 * 
	 * @param changedColumns
	 * @return
	 */
	private Hashtable<String, Index> getIndicesToBeRecreateOnchangedColumn(
			Hashtable<String, Column> changedColumns)
	{
		Hashtable<String, Index> indicesToBeDropped = new Hashtable<String, Index>();
		// go over all indices of the current table
		// and check if they include columns that changed.
		for (Index currentIndex : indices)
		{
			Vector<String> columns = currentIndex.getColumns();
			for (String colName : columns)
			{
				if (changedColumns.get(colName) != null)
				{
					indicesToBeDropped.put(currentIndex.getName(), currentIndex);
					// Marking the new index upgraded records that it is recreated in step 4 of
					// upgradeColumns.
					currentIndex.setIsUpgraded(true);
				}
			}
		}
		return indicesToBeDropped;
	}

	private Hashtable<String, Column> firstColumnsLoop(String dbms, String insallationType,
			String version)
	{
		Hashtable<String, Column> changedColumns = new Hashtable<String, Column>();
		for (int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
		{
			Column newColumn = m_columns.elementAt(currentColumn);
			String columnName ;
				if (newColumn.getIsChangedName())
				{
					columnName = newColumn.getOldName();				
				}
				else
				{
					columnName = newColumn.getName();
				}
			Column oldColumn = oldTable.getColumn(columnName);
			if (newColumn.checkIfColumnChanged(oldColumn, dbmsTag, dbms, insallationType, version))
			{
				// Keyed by the old name when the column was renamed, otherwise by its current
				// name.
				changedColumns.put(columnName, newColumn);
			}
			// We mark that the column was upgraded so it will not go to the next
			// phase.
			if (oldColumn != null)
				oldColumn.setOldTableToBeDroppedInUpgrade(false);
		}
		return changedColumns;
	}

	private Object getDBMSSpecificPartitioningUpgrade(String dbms, String version,
			boolean usePartition)
	{
		//Do nothing for now
		return "";
	}

	private Object getDBMSSpecificOracleStorageClauseUpgrade(String dbms, String version)
	{
		//Do nothing for now
		return "";
	}

	private Object getDBMSSpecificOracleAdditionalUpgrade(String dbms, String version)
	{
		//Do nothing for now
		return "";
	}

	private Object getDBMSSpecificTablespaceUpgrade(String dbms, String version,
			boolean inScript, String delimiter)
	{
		StringBuffer alterS = new StringBuffer("");
		if (tablespace == null)
			return ""; // This statement must come first.
		// A missing old tablespace counts as different, so the table is moved.
		if (dbms.equalsIgnoreCase(ORACLE) && !tablespace.equals(oldTable.tablespace))
		{
			// Nothing here resets this flag, so once a move is generated it stays set for this
			// object.
			needRebuildIndices = true; // after moving the table space we need
										// to rebuild the indices.
			alterS.append("ALTER TABLE " + getName() + " MOVE TABLESPACE " + tablespace);
			if (inScript)
			{
				alterS.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}

		}
		return alterS.toString();
	}

	private Object getDBMSSpecificMaxtransUpgrade(String dbms, String version, boolean inScript,
			String delimiter)
	{
		StringBuffer alterS = new StringBuffer("");
		// An ALTER is generated only when the new definition sets the value explicitly and it
		// differs from the old table's value, whether that value was set or defaulted.
		if (dbms.equalsIgnoreCase(ORACLE) && maxtransSpecified && maxtrans != oldTable.maxtrans)
		{
			alterS.append("alter table " + getName() + " MAXTRANS " + maxtrans);
			if (inScript)
			{
				alterS.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
		}
		return alterS.toString();
	}

	private Object getDBMSSpecificInitransUpgrade(String dbms, String version, boolean inScript,
			String delimiter)
	{
		StringBuffer alterS = new StringBuffer("");
		if (dbms.equalsIgnoreCase(ORACLE) && initransSpecified && initrans != oldTable.initrans)
		{
			alterS.append("alter table " + getName() + " INITRANS " + initrans);
			if (inScript)
			{
				alterS.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
		}
		return alterS.toString();
	}

	private String getDBMSSpecificPctusedUpgrade(String dbms, String version, boolean inScript,
			String delimiter)
	{
		StringBuffer alterS = new StringBuffer("");
		if (dbms.equalsIgnoreCase(ORACLE) && pctusedSpecified && pctused != oldTable.pctused)
		{
			alterS.append("alter table " + getName() + " PCTUSED " + pctused);
			if (inScript)
			{
				alterS.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
		}
		return alterS.toString();
	}

	private String getDBMSSpecificPctfreeUpgrade(String dbms, String version, boolean inScript,
			String delimiter)
	{
		StringBuffer alterS = new StringBuffer("");
		if (dbms.equalsIgnoreCase(ORACLE) && pctfreeSpecified && pctfree != oldTable.pctfree)
		{
			alterS.append("alter table " + getName() + " PCTFREE " + pctfree);
			if (inScript)
			{
				alterS.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
		}
		return alterS.toString();
	}

	public Index getIndex(String indexNAme, String dbms)
	{
		Iterator<Index> i = indices.iterator();
		while (i.hasNext())
		{
			Index index = i.next();
			// The name match is case-sensitive. The dbms matches ignoring case, or the index has
			// no dbms.
			if (index.getName().equals(indexNAme)
					&& (index.getDbms() != null && index.getDbms().equalsIgnoreCase(dbms) || index
							.getDbms() == null))
				return index;
		}
		return null;
	}

	public ForeignKey getfk(String fkName, String dbms)
	{
		Iterator<ForeignKey> i = foreignKeys.iterator();
		while (i.hasNext())
		{
			ForeignKey fk = i.next();
			if (fk.getName().equals(fkName)
					&& (fk.getDbms() != null && fk.getDbms().equals(dbms) || fk.getDbms() == null))
				return fk;
		}
		return null;
	}
	public String getDBMSSpecificDropForeignKeys(String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType)
	{
		StringBuffer dropForeignKeysDDL = new StringBuffer();
		for (ForeignKey fk : foreignKeys)
		{
			// Each key's drop DDL is generated against this table's current name.
			dropForeignKeysDDL.append(fk.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, this.m_name));
		}
		return dropForeignKeysDDL.toString();
	}
	public Object getDBMSSpecificCreateForeignKeys(String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType)
	{
		StringBuffer createForeignKeysDDL = new StringBuffer();
		for (ForeignKey fk : foreignKeys)
		{
			createForeignKeysDDL.append(fk.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, this.m_name, false, installationType));
		}
		return createForeignKeysDDL.toString();
	}

}
