/*
 * Models a statistics table stored in the "sts" tablespace and keyed by an instance column and a
 * timestamp. validate runs the base validation and forces the sts tablespace. On mssql it also
 * adds a clustered index on instance then timestamp, and it rejects full-text-select. When
 * partitioning is enabled, Oracle gets range partitions on the timestamp, one per 15-minute slice,
 * with a default list subpartition on the instance column. On mssql the table is placed on a
 * partition scheme named after the table, and the function and scheme statements are put in front
 * of the creation text.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StsTable extends StatisticsTable
{
	protected static final String TABLE_NAME_SUFFIX = "_S";
	/**
	 * 15 minutes in milliseconds (900000), the width of each Oracle partition.
	 */
	protected static final int TIMESLICE_MILLIS = (15*60*1000);

	public static final String instIdS = "_PWII_INSTANCE_ID";
	
		
	/**
	 * Mandatory column rows: name suffix, data type, kind, length and a "FALSE" flag.
	 */
	protected static String[][] mandatoryColumns = { {"PWII_INSTANCE_ID"	,"INTEGER"	,"IDENTIFIER" 	,"9" 	,"FALSE"},
				   								{"TIMESTAMP" 		,"TIMESTAMP"	,"DATE" 		,null ,"FALSE"},
				   								{"RECIEVED_TIMESTAMP" ,"TIMESTAMP"	,"DATE" 		,null	,"FALSE"}};
		
		
	public StsTable(Element inputTable) throws JDOMException 
	{
		super(inputTable);
		// Sets the tablespace size to "sts" after the base constructor returns.
		tbsSize="sts";

	}
	
	protected List<String> getValidAttributesNames() {
		
		return super.getValidAttributesNames();
	}
	protected void validate(Element table) throws JDOMException 
	{
		super.validate(table);
		// Whatever tablespace-size the element gives, the size is reset to "sts" and the
		// tablespace is derived again after base validation.
		setTablespaceSize("sts");
		setTablespace();	
		// The branch depends on the run-wide DdmlFileReader.dbms setting, not on a parameter. For
		// shortcut "ABCD" it builds "IW_ABCD_CLUS_S" on "ABCD_PWII_INSTANCE_ID ASC ABCD_TIMESTAMP
		// ASC".
		if(DdmlFileReader.dbms.equals("mssql"))
		{
			Element uniqueIndex = new Element("index-definition");
			String indexName = "IW_" + getShortcut() + "_CLUS_S";
			uniqueIndex.setAttribute("name", indexName);
			uniqueIndex.setAttribute("unique","FALSE");
			uniqueIndex.setAttribute("primary", "FALSE");
			uniqueIndex.setAttribute("clustered", "TRUE");
			uniqueIndex.setAttribute("sts-only-index", "TRUE");
			uniqueIndex.setAttribute("columns-order", getInstanceColumnName() 
					+" "+ "ASC" +" "+ getShortcut()+"_TIMESTAMP"+" " + "ASC");
			Index ind = IndicesFactory.createIndex(uniqueIndex, this);
			// The index is created in every case but added only when no mssql index with that name
			// already exists, so the table never holds two copies.
			Index existInd = getIndex(indexName, "mssql");
			if(existInd ==null)
				indices.add(ind);
		}
		// full-text-select is not allowed on statistics tables; the table is marked invalid and
		// validation goes on.
		if(table.getAttribute("full-text-select")!=null)
		{
			DdmlLogger.println("Error: Invalid attribute name "+
		"\""+"full-text-select"+"\" "+
		"found in <table-definition> tag of statistics table");
			valid = false;
		}
		
	}
	
	
	public String getInstanceColumnName() 
	{
		return getShortcut()+ instIdS ;
	}
	/**
	 * Ignores the input: pctfree is always 0 and is marked as specified.
	 */
	protected void setPctfree(String inputPctfree) 
	{
		pctfree = 0;
		pctfreeSpecified = true;
	}
	public String getDBMSSpecificPartitioning(String dbms, String version, boolean usePartition)
	{
		if(dbms.equalsIgnoreCase("oracle"))
		{
			// Builds one partition per limit from createInitialPartitionLimits, each holding the
			// default subpartition from the template.
			if(DdmlFileReader.partitionEnabled)
			{
				ArrayList<Timestamp> partLimits = createInitialPartitionLimits();
				StringBuffer partitionsDdl = new StringBuffer("");
				for(Timestamp limit : partLimits)
				{
					oracleSinglePartitionCreationDdl(partitionsDdl, limit);
				}
				return " PARTITION BY RANGE(" +getShortcut() + "_TIMESTAMP) " +
				"SUBPARTITION BY LIST("+ getInstanceColumnName()+") " +
				"SUBPARTITION TEMPLATE ("+
					"SUBPARTITION "+ getShortcut() + "_DFLT "+
					" values ( DEFAULT ) )" +
				"(" + partitionsDdl.toString() +")";
				
				
			}
			return "";
		}
				
		if(dbms.equalsIgnoreCase("mssql"))
		{
			if(DdmlFileReader.partitionEnabled)
			{
				return getSqlPartitionStatement();
			}
			return "";
		}
				
		return "";
	}

	protected String getSqlPartitionStatement()
	{
		StringBuffer str = new StringBuffer("");
		// The table lands on "<name>_PARTITION_SCHEMA" keyed by the timestamp column;
		// getDBMSSpecificPartitionedViewCreationText emits the statement that creates it.
		str.append(" ON "+getName()+"_PARTITION_SCHEMA (" + getShortcut() + "_TIMESTAMP)");
		return str.toString();
	}
	protected void getDBMSSpecificPartitionedViewCreationText(StringBuffer createTablesStrBuf, String dbms, String version, String delimiter, boolean inScript)
	{
		try
		{
			StringBuffer stsPartitionFuncAndSchema = new StringBuffer();
			if(DdmlFileReader.partitionEnabled)
			{	
				stsPartitionFuncAndSchema.append(PartitionUtilitySQL2005.getStsPFCreateStmt(dbms,version, getName(),delimiter, "\t", inScript));
				stsPartitionFuncAndSchema.append(PartitionUtilitySQL2005.getStsPSCreateStmt(dbms,version, getName(),delimiter, "\t", inScript));

				// Inserting at position 0 puts the partition function and scheme before the table
				// creation text already in the buffer.
				createTablesStrBuf.insert(0, stsPartitionFuncAndSchema.toString());
			}
		}
		catch(Exception exp)
		{
			// in case of exception we expect the default table creation
			exp.printStackTrace();
		}
	}
	
	protected static ArrayList<Timestamp> createInitialPartitionLimits()
	{
		// Rounds down to a slice boundary and adds one slice, so 10:07:30 gives a first limit of
		// 10:15:00.
		long nextPartition = ((I3Time.getTime() / TIMESLICE_MILLIS) * TIMESLICE_MILLIS) + TIMESLICE_MILLIS;
		Timestamp firstPartitionLimit = new Timestamp(nextPartition);
		ArrayList<Timestamp> partitionsLimits = new ArrayList<Timestamp>();
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(nextPartition);
		
		//If the hour is 22 or later add 2 days to calendar.
		//Else add 1 day to calendar.
		if(cal.get(Calendar.HOUR_OF_DAY)>21)
			cal.add(Calendar.DATE, 2);
		else
			cal.add(Calendar.DATE, 1);
				
		// The end is 01:15 on the next day, or two days on when the first limit's hour is 22 or
		// 23. A first limit of 10:15 yields 60 limits, 10:15 through 01:00; the strict before
		// check leaves out 01:15 itself.
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 15);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
				
				
		Timestamp lastPartitionLimit = new Timestamp(cal.getTimeInMillis());
		Timestamp currentPartLimit = firstPartitionLimit;
		while(currentPartLimit.before(lastPartitionLimit))
		{
			partitionsLimits.add(currentPartLimit);
			currentPartLimit = new Timestamp(currentPartLimit.getTime() + TIMESLICE_MILLIS);
		}
				
		return partitionsLimits;
	}

	protected StringBuffer oracleSinglePartitionCreationDdl(StringBuffer ddl, Timestamp partitionLimit)
	{
		// A comma goes before every partition except the first, detected by an empty buffer.
		if(!ddl.toString().equals(""))
		{
			ddl.append(", ");
		}

		ddl.append("\nPARTITION "+OracleDateUtil.getStsPartitionNameByTimestamp(partitionLimit)+
				" VALUES LESS THAN("+OracleDateUtil.getOracleToDate(partitionLimit)+") PCTFREE 0");
		
		return ddl;
	}
	
	/**
	 * STS tables get no primary-key clause on any dbms.
	 */
	protected String addPrimaryKey(String dbms, String version)
	{
		return "";
	}
	
	/**
	 * Only mssql gets the identity ROWID column, for example "ABCD_ROWID". Other dbms values, and
	 * any failure in ColumnsFactory, return null.
	 */
	protected Column getRowidColumn(String dbms) {
		Column column = null;
		if (dbms.equals("mssql")) {
			Element rowid = new Element("column-definition");
			rowid.setAttribute("name", getShortcut() + "_ROWID");
			rowid.setAttribute("data-type", "INTEGER");
			rowid.setAttribute("data-length", String.valueOf(19));
			rowid.setAttribute("null", "FALSE");
			rowid.setAttribute("default", "IDENTITY(1,1)");
			rowid.setAttribute("type", "OTHER");
			try {
				column = ColumnsFactory.createColumn(rowid, this);
			} catch (Exception exp) {
				// no rowid column when it cannot be created
			}
		}
		return column;
	}
	
	protected String getTableTypeElementName() 
	{
		return "sts-fg-name";
	}
	
	public static void main(String[] args) 
	{
		// Prints the limits that the Oracle partitioning would use at the current time.
		ArrayList<Timestamp> partitionLimits = createInitialPartitionLimits();
		for(Timestamp limit : partitionLimits)
		{
			System.out.println(limit.toString());
		}
	}
	
	
	
}
