/*
 * Upgrades the PW focal point database settings and service. install first runs an external script
 * to learn whether the database is partitioned. It then writes that flag and storage or pool
 * settings for the DBMS type into the registry, and on Oracle it creates an STS tablespace if
 * there is none. After that it applies the schema update, rewrites the service init with the old
 * class path and JVM options, extracts packages and runs the upgrade queries. The registry writes
 * come before the schema update and the queries. Rollback does nothing, and the disk space it
 * reports is zero.
 */
package com.sydalia.update.v87Tov9;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class PWFPV87Tov9Update implements InterfaceUpdateClass{



	/**
	 * Class path of the earlier release, placed inside the class-path tag given to
	 * serviceUpdateInit; entries are backslash paths, each ending in a semicolon.
	 */
	public static final String PREV_CLASS_PATH = "java\\lib\\pspw*.jar;java\\lib\\psin*.jar;java\\3rd_party\\JSQLConnect.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;java\\3rd_party\\jaxp.jar;";
	/**
	 * Class path for the partition check and the upgrade query scripts; against PREV_CLASS_PATH it
	 * adds jtds.jar and sqlserver.jar and drops JSQLConnect.jar and jaxp.jar.
	 */
	public static final String CUR_CLASS_PATH = "java\\lib\\pspw*.jar;java\\3rd_party\\jtds.jar;java\\lib\\psin*.jar;java\\3rd_party\\sqlserver.jar;java\\3rd_party\\oracle.jar;java\\3rd_party\\xml-apis.jar;java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;java\\3rd_party\\jakarta-regexp.jar;java\\3rd_party\\hsqldb.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\db2jcc.jar;java\\3rd_party\\db2jcc_license_cu.jar;";
	/**
	 * Each registry root ends in a slash, so key names are appended directly, as in
	 * REGISTRRY_DATABASE_PATH + "userid".
	 */
	private static final String REGISTRRY_DATABASE_PATH = "/registry/products/pw/focalpoint/database/";
	private static final String REGISTRRY_FILEGROUPS_PATH = "/registry/products/pw/ddml/filegroups/";
	private static final String REGISTRY_DRIVERS_PATH = "/registry/connection-pools/jdbc/drivers/";
	private static final String REGISTRY_POOLS_PATH = "/registry/connection-pools/jdbc/pools/";
	/**
	 * The pw pool directory sits inside REGISTRY_POOLS_PATH; its tree is the model for the new
	 * pw-sts pool.
	 */
	private static final String REGISTRY_PW_POOL_PATH = "/registry/connection-pools/jdbc/pools/pw/";



	public void initialize(Element dtd) throws PssInternalException {

	}

	
	
//----------------------------------------------------------------------------------------------
// Section for tracking and adding updates take place.
//----------------------------------------------------------------------------------------------
	public void install(InterfaceUpdateClassUtilities util) throws PssInternalException {


    	// Detection runs first because setRegistryNewValues stores its result under the
    	// partitioned key.
    	boolean isPartition = detectIfPartitioned(util);
    	setRegistryNewValues(util, isPartition);
    	createSTSTBSForOracle(util);
    	util.schemaPwUpdate("pspw_pwfp_ALL.zip", true, "pw");
   	    util.serviceUpdateInit("products/pw/bin/pspw_focal_init.xml", "pspw_pwfp_ALL.zip", "<class-path>" + PREV_CLASS_PATH + "</class-path>",
   	    		"<jvm-options> <option>-Xmx256m</option> <option>-Dwinnt.systemdrive=%SystemDrive%</option> <option>-Dwinnt.systemroot=%SystemRoot%</option></jvm-options>");
    	util.packageExtractOnCurrentServer("pspw_resources_ALL.zip", true);
    	util.packageExtractOnCurrentServer("pspw_pwfp_" +  util.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
    	// Takes the same arguments as the partition check in detectIfPartitioned, with only the
    	// script class changed.
    	util.runJavaScriptOnCurrentServer("com.sydalia.shared.connectionpool.utils.RunUpgradeQueries", CUR_CLASS_PATH, null, null, "" , "", "PW", "FP", 300000);
    	
    
	}

	/**
	 * On Oracle only, it stores the STS tablespace name ("STS_" plus the registry userid, passed
	 * through EnhancedString.upper) in the registry. It then creates that tablespace unless
	 * DBA_TABLESPACES already lists it.
	 */
	private void createSTSTBSForOracle(InterfaceUpdateClassUtilities util) throws PssInternalException{
		String PWType = util.getPwType();
		util.logMessage("pw type: " + PWType);
		
		// Any type other than exactly "oracle", null included, returns before any registry write.
		if((PWType == null) || (!PWType.equals("oracle"))){
			return;
		}
		String tableSpaceFolder = util.registryGetValue(REGISTRRY_DATABASE_PATH + "tableSpaceFolder");
		String userId = util.registryGetValue(REGISTRRY_DATABASE_PATH + "userid");
		String tbsName = EnhancedString.upper("STS_" + userId);
		// The name is saved before the existence check, so the registry holds it even when the
		// tablespace already exists.
		util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_sts_tbs_name", tbsName);
		
		// The query aliases its constant as exist, and checkIfExists reads that value from the
		// EXIST child of the first row.
		Element rs = util.queryPwFree("select 1 exist from DBA_TABLESPACES where TABLESPACE_NAME = '" + tbsName + "'");
		if(checkIfExists(rs)){
			util.logMessage("STS tablespace already exists (" + tbsName + ")");
			return;
		}
		String dbVersion = util.registryGetValue(REGISTRRY_DATABASE_PATH + "version");
		// Starts as true, so an unparsable version falls back to a plain CREATE TABLESPACE.
		boolean lessThanTen = true;
		try{
			MultiLevelVersion myVersion = new MultiLevelVersion(dbVersion);
			MultiLevelVersion tenVersion = new MultiLevelVersion("10");
			int result = myVersion.compareTo(tenVersion);
			// Only a compareTo result of exactly -1 keeps lessThanTen true; a version equal to or
			// above "10" switches to BIGFILE.
			if(result != -1){
				lessThanTen = false;
			}
		}
		catch(InvalidVersionException e){
			util.logMessage("Could not get db version. Will create STS tablespace without BIGFILE option");
		}
		util.logMessage("tableSpaceFolder: " + tableSpaceFolder);
		util.logMessage("userId: " + userId);
		
		String createTbs;
		
		if(lessThanTen){
			createTbs = "CREATE TABLESPACE ";
		}
		else{
			createTbs = "CREATE BIGFILE TABLESPACE ";
		}
		
		// The datafile is tableSpaceFolder + File.separator + name + ".DBF". For example, folder
		// /u01/data and name STS_X give /u01/data/STS_X.DBF. File.separator comes from the JVM
		// running this update.
		String createSTSQuery = createTbs +
				tbsName + 
				" DATAFILE '" + tableSpaceFolder + File.separator + tbsName  + ".DBF'" + 
				" SIZE 32M REUSE AUTOEXTEND ON NEXT 1024M NOLOGGING" + 
				" EXTENT MANAGEMENT LOCAL UNIFORM SIZE 256K SEGMENT SPACE MANAGEMENT AUTO" +
				" ONLINE";
		util.logMessage("STS creation query: " + createSTSQuery);
		util.queryPwFree(createSTSQuery);
	}
	
	
	/**
	 * Starts from true and returns false in only two cases: a rowset with no row, or an EXIST
	 * value other than "1". A null result, a missing rowset or a row with no EXIST child all count
	 * as existing, and then no tablespace is created.
	 */
	private boolean checkIfExists(Element element){
		boolean exists = true;
		if(element != null){
			Element rowset = element.getChild("rowset");
			if(rowset != null){
				Element row = rowset.getChild("row");
				if(row != null){
					Element flag = row.getChild("EXIST");
					if(flag != null){
						String value = flag.getValue();
						if(value.equals("1")){
							exists = true;
						}
						else{
							exists = false;
						}
					}
				}
				else{
					// An empty rowset means the tablespace is not listed, so the caller goes on to
					// create it.
					exists = false;
				}
			}
		}
		return exists;
	}
	
	
	/**
	 * Reads the script output as alternating names and values. The entry after "isPartition"
	 * decides: "false" gives false and any other value gives true. With no such name the result is
	 * false. If "isPartition" is the last entry, the second next() throws NoSuchElementException.
	 */
	private boolean detectIfPartitioned(InterfaceUpdateClassUtilities util) throws PssInternalException{
		List<String> result = util.runJavaScriptOnCurrentServer("com.sydalia.shared.connectionpool.utils.CheckIsPartitionedScript", CUR_CLASS_PATH, null, null, "" , "", "PW", "FP", 300000);
		Iterator<String> resultItr = result.iterator();

		while(resultItr.hasNext()){
			String name = resultItr.next();
			if(name.equals("isPartition")){
				String value = resultItr.next();
				if(value.equals("false")){
					return false;
				}
				else{
					return true;
				}
			}
		}
		return false;
	}
	
	

	
	/**
	 * Always writes the partitioned flag. After that, a null PW type stops the method, "oracle"
	 * gets storage sizes, and every other type takes the branch that sets up filegroups, the
	 * driver and the pw-sts pool.
	 */
	private void setRegistryNewValues(InterfaceUpdateClassUtilities util, boolean isPartition) throws PssInternalException{
		
		if(isPartition){
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "partitioned", "true");
		}
		else{
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "partitioned", "false");
		}


		String pwType = util.getPwType();
		
		
		// With a null type, only the partitioned flag is written.
		if(pwType == null){
			return;
		}
		if(pwType.equals("oracle")){
			
			
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_small_initial_size", "32");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_sts_initial_size", "4");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_large_uniform_size", "256");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_medium_uniform_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_small_uniform_size", "80");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_sts_uniform_size", "256");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_large_initial_size", "32");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_medium_initial_size", "32");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_small_initial_size", "32");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_large_uniform_size", "1024");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_medium_uniform_size", "256");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_small_uniform_size", "80");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_large_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_medium_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_small_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_sts_extent_size", "1024");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_large_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_medium_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "ind_small_extent_size", "512");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_large_initial_size", "32");
			util.registrySetValue(REGISTRRY_DATABASE_PATH + "tab_medium_initial_size", "32");
		
		}
		else{
			// Reads the database directory as a tree, so a missing use_win_authentication child
			// shows up as null rather than an error.
			Element dbElem = util.registryGetTree(REGISTRRY_DATABASE_PATH);
			String useWin = dbElem.getChildText("use_win_authentication");
			
			// A missing entry is created as "false" under the database path. A "true" value is
			// copied to the pw pool, and any other value is left as it is.
			if(useWin == null){
				util.registrySetValue(REGISTRRY_DATABASE_PATH + "use_win_authentication", "false");
			}
			else{
				if(useWin.equals("true")){
					util.registrySetValue(REGISTRY_PW_POOL_PATH + "use_win_authentication", "true");
				}
			}
			
			// The filegroups directory is created before its keys are set, and every filegroup
			// name is set to PRIMARY.
			util.registryCreateDir(REGISTRRY_FILEGROUPS_PATH);
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "stats-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "sts-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "normalized-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "availability-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "baseline-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "environment-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "events-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "internal-fg-name", "PRIMARY");
			util.registrySetValue(REGISTRRY_FILEGROUPS_PATH + "index-fg-name", "PRIMARY");
			
			util.registrySetValue(REGISTRY_DRIVERS_PATH + "mssql-sts", "net.sourceforge.jtds.jdbc.Driver");
	
			// The pw pool tree is renamed pw-sts and written under the pools directory, so the new
			// pool starts with every pw pool setting.
			Element pwStsE = util.registryGetTree(REGISTRY_PW_POOL_PATH);
			pwStsE.setName("pw-sts");
			util.registrySetTree(REGISTRY_POOLS_PATH, pwStsE);
			String host = pwStsE.getChildText("host");
			String dbmsName = pwStsE.getChildText("db-name");
			String instanceName = util.registryGetValue(REGISTRRY_DATABASE_PATH + "instanceName");
			// The URL comes from the pw pool's host and db-name plus the database instanceName.
			// Writing it to pw-sts/url replaces the URL copied over from the pw pool.
			String stsConnUrl = JdbcUrlBuilder.getSqlSTSJdbcUrl(host, dbmsName, instanceName);
			util.registrySetValue(REGISTRY_POOLS_PATH + "pw-sts/url", stsConnUrl);
		
		}
		
	}


	
 	public void rollback(Throwable t, InterfaceUpdateClassUtilities util) throws PssInternalException {
 	}


 	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities util) throws PssInternalException {
 		// Unlike the other update steps, it reports zero rather than util.diskSpaceStandard().
 		return 0L;
 	}
 		
}
