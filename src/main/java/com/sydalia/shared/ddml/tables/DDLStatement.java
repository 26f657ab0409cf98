package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;

/** This class wrap the important information about a specific DBMS oriented script, like Oracle or MSSQL
 * It is used for code and scripts generation, where specific code or script is needed for every database.
 */
class DDLStatement {
	String statement;
	// Name of the database
	String dbms;
	String installationType;
	MultiLevelVersion minVersion;
	MultiLevelVersion maxVersion;

	/**
	 * Null version strings leave the bound null.
	 */
	public DDLStatement(String iStatement, String iDbms, String iMinVersion, String iMaxVersion, String iInstallationType) {
		statement=iStatement;
		dbms=iDbms;
		installationType=iInstallationType;
		minVersion=null;
		maxVersion=null;
		if (iMinVersion!=null)
		{
			try {
				// An unparsable version prints a stack trace and leaves the bound null, exactly as
				// if no version had been given.
				minVersion= new MultiLevelVersion(iMinVersion);
			} catch (InvalidVersionException e) {
				e.printStackTrace();
			}//try
		}//if (iMinVersion!=null)
		if (iMaxVersion!=null)
		{
			try {
				maxVersion= new MultiLevelVersion(iMaxVersion);
			} catch (InvalidVersionException e) {
				e.printStackTrace();
			}//try
		}//if (iMaxVersion!=null)
	}//DDLStatement

	public String getStatement(){
		return statement;
	}//getStatement()

	public String getDBMS(){
		return dbms;
	}//getDBMS()

	public String getInstallationType(){
		return installationType;
	}//getInstallationType()

	public MultiLevelVersion getMinVersion(){
		return minVersion;
	}//getMinVersion

	public MultiLevelVersion getMaxVersion(){
		return maxVersion;
	}//getMaxVersion
}
