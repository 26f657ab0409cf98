/*
 * Defines an STS table variant whose per-row key column is the environment ID instead of the
 * instance ID. On mssql it omits the tablespace clause when PartitionUtilitySQL2005 reports
 * composite partitioning.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.partition.PartitionUtilitySQL2005;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StsEnvironmentTable extends StsTable
{
	public static final String envIdS = "_ENV_ID";
	/**
	 * Mandatory column rows for this variant; the static field hides the one in StsTable.
	 */
	protected static String[][] mandatoryColumns = { {"ENV_ID" ,"INTEGER" ,"IDENTIFIER" ,"9" ,"FALSE"},
				   							{"TIMESTAMP" 			,"TIMESTAMP" 		,"DATE" ,null ,"FALSE"},
				   							{"RECIEVED_TIMESTAMP"  	,"TIMESTAMP" 		,"DATE" ,null ,"FALSE"}};
		
	
	public StsEnvironmentTable(Element inputTable) throws JDOMException {
		super(inputTable);
	}
	
	/**
	 * Combines the table shortcut with "_ENV_ID", for example "ABCD_ENV_ID".
	 */
	public String getInstanceColumnName() {
		return getShortcut()+envIdS;
	}
	public String getTableType()
	{
		return "ENVIRONMENT";
	}
	public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitions)
	{		
		if(!dbms.equalsIgnoreCase("mssql")) {
			return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
		}
		
		// With composite partitioning the method returns an empty clause; otherwise it uses the
		// inherited clause, as for every non-mssql dbms.
		if(PartitionUtilitySQL2005.isCompositePartition(version, dbms, usePartitions))
			return "";
		else
			return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
	}
}
