/*
 * Builds one customized SQL script for creating the PW database schema from template scripts
 * stored under the manual-schemas folder. createSchema first calls getInputParameters, which reads
 * key/value parameters from the input stream, checks that the required ones are present and
 * normalizes the version and partition choice into the fields version and partitionStr.
 * customizeScripts then uses those fields to pick the matching template files, sorts them, fills
 * in their %%key%% placeholders and writes everything into install_precise_schema.sql. Finally,
 * three action items tell the user how to run the script. The order of these calls matters,
 * because each step reads fields set by the one before it.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * Customize the PI3 database schema manually.
 */
public class ManualSchemaCustomizer extends BaseSchemaInstaller
  {

  private static final Logger m_logger = LogService.loadLogger(
      "com.sydalia.shared.dbms.install", null, "IN", "INBA",
      null, null, false, null, InstanceServersController.getInstance());
  
  /**
   * Joins the folder names in the scripts path, the output path and the filter string below.
   */
  private static final String PATH_SEPERATOR = 
    new LocalOsDetails().getPathSeparator();
  /**
   * A relative path, so java.io.File resolves it against the process working directory.
   */
  private static final String MANUAL_SCHEMA_SCRIPTS_PATH = "products" + PATH_SEPERATOR + "i3fp" + 
    PATH_SEPERATOR + "install" + PATH_SEPERATOR + "pw-manual-schemas";
  
  /** general parameters **/
  private static final String SCHEMA_OWNER = "userid";
  private static final String SCHEMA_OWNER_PASSWORD = "password";
  private static final String DBMS_TYPE = "dbms";
  private static final String VERSION = "version";
  
  private static final String USE_PARTITIONS = "partitioned";
  
  private static final String TEMP_TABLESPACE_NAME = "tmp_tbs_name";
  private static final String TEMP_DATAFILE_NAME = "tmp_dbf_name";
  private static final String TABLESPACE_FOLDER_NAME = "tableSpaceFolder";
  
  /** Parameters names should be as the one appearing in the manual schema script **/
  private static final String[] generalParamsNames = {SCHEMA_OWNER, SCHEMA_OWNER_PASSWORD, 
      DBMS_TYPE, VERSION, USE_PARTITIONS};
  
  /** Oracle related parameters  **/
  private static final String[] oracleParamsNames = {"tab_large_tbs_name", 
      "tab_medium_tbs_name", "tab_small_tbs_name", "tab_sts_tbs_name", "ind_large_tbs_name",
      "ind_medium_tbs_name", "ind_small_tbs_name", "tab_large_initial_size", 
      "tab_medium_initial_size", "tab_small_initial_size", "tab_sts_initial_size", 
      "ind_large_initial_size", "ind_medium_initial_size", "ind_small_initial_size", 
      "tab_large_extent_size", "tab_medium_extent_size", "tab_small_extent_size",
      "tab_sts_extent_size", "ind_large_extent_size", "ind_medium_extent_size",
      "ind_small_extent_size", "tab_large_uniform_size", "tab_medium_uniform_size",
      "tab_small_uniform_size", "tab_sts_uniform_size", "ind_large_uniform_size",
      "ind_medium_uniform_size", "ind_small_uniform_size", TEMP_TABLESPACE_NAME,
      TEMP_DATAFILE_NAME, TABLESPACE_FOLDER_NAME};
  
  /**
   * Static, so it is shared by all instances; it is filled by listFilesRecursive and sorted in
   * customizeScripts, and nothing here clears it.
   */
  private static ArrayList<File> files = new ArrayList<>();

  /**
   * Normalized form such as "11g" or "2008", used in both the output folder name and the file
   * filter.
   */
  private String version;
  /**
   * Holds "partitioned" or "nopartition" as a folder name until customizeScripts reuses it for the
   * Oracle partition clause.
   */
  private String partitionStr;
  private String hasPartitons;
  
  private File outfile = null;
  
  public ManualSchemaCustomizer(InputStream iIn, PrintStream iOut)
    {
    super(iIn, iOut);
    // Put the output handler into setup mode before any progress or errors are reported.
    m_outputHandler.setSetupMode(true); // setup mode
    }
  
  /**
   * With the DEBUG argument, feeds a built-in parameter set through System.in; otherwise it reads
   * the real standard input.
   */
  public static void main(String[] args)
    {
      // For development and debug use only !!
      if ( args.length > 0 && args[0].equals("DEBUG"))
        {
        try
          {
          DynamicBufferPrintStream out = new DynamicBufferPrintStream();
          out.getPrint().print("product PW\n" +
              "dbms oracle\n" +
              "os_flavor Windows\n" + 
              "version 11g\n" + 
              "partitioned true\n" + 
              "dbauserid \n" +
              "dbapassword *** password ***\n" + 
              "userid PRECISE_PW_MAN\n" +
              "password *** password ***\n" +
              "tab_large_tbs_name PRECISE_I3_PW_TAB_LARGE\n" +
              "tab_medium_tbs_name PRECISE_I3_PW_TAB_MEDIUM\n" +
              "tab_small_tbs_name PRECISE_I3_PW_TAB_SMALL\n" +
              "tab_large_initial_size 32\n" +
              "tab_medium_initial_size 32\n" +
              "tab_small_initial_size 32\n" +
              "tab_large_uniform_size 2048\n" +
              "tab_medium_uniform_size 512\n" +
              "tab_small_uniform_size 80\n" +
              "ind_large_tbs_name PRECISE_I3_PW_IND_LARGE\n" + 
              "ind_medium_tbs_name PRECISE_I3_PW_IND_MEDIUM\n" +
              "ind_small_tbs_name PRECISE_I3_PW_IND_SMALL\n" +
              "ind_large_initial_size 32\n" +
              "ind_medium_initial_size 32\n" +
              "ind_small_initial_size 32\n" +
              "tab_large_extent_size 100\n" +
              "tab_medium_extent_size 100\n" +
              "tab_small_extent_size 100\n" +
              "ind_large_uniform_size 1024\n"+
              "ind_large_extent_size 1024\n"+
              "ind_small_extent_size 1024\n" +
              "ind_medium_extent_size 1024\n" +
              "ind_medium_uniform_size 256\n" +
              "ind_small_uniform_size 80\n" +
              "tab_sts_tbs_name PRECISE_I3_PW_STS\n" +
              "tab_sts_initial_size 32\n" +
              "tab_sts_extent_size 1024\n" +
              "tab_sts_uniform_size 256\n" +
              "tmp_tbs_name PRECISE_PW_MAN_TMP\n" +
              "tmp_dbf_name PRECISE_PW_MAN_TMP.dbf\n" +
              "tableSpaceFolder D:\\Oracle11g2\\oradata\\orclhost dev-host.example\n" +
              "port 1521\n" +
              "sid ORCL\n" + 
              "focal-admin-mode none\n" + 
              "server-operation none\n" +
              "i3-root D:\\QA3_Oracle_Manual_3 \n" +
              "server-name dev-host.example\n" );
          // Must happen before the constructor below, which takes whatever System.in is at that
          // moment.
          System.setIn(new EnhancedString(out.getResultString()).getInputStream());
          }
        catch (PssInternalException e1)
          {
          e1.printStackTrace();
          }
        }
      
      ManualSchemaCustomizer scriptCustomizer = new ManualSchemaCustomizer(System.in,System.out);
      scriptCustomizer.createSchema();
    }
  
  /**
   * The base folder stays fixed while the filter grows: a subfolder "sub" under filter
   * "oracle11g/partitioned" is listed as base/oracle11g/partitioned/sub. Only non-directory files
   * whose path contains the filter are kept.
   */
  private void listFilesRecursive(String fileName,String filter)
    {
    File[] children = new File(fileName + File.separator + filter).listFiles();
    // listFiles returns null when the path is missing or is not a directory, so a missing template
    // folder simply adds nothing.
    if (children == null)
      return;
    for (File file : children)
      {
      if (file.isDirectory()) 
        {
        listFilesRecursive(fileName, filter + File.separator + file.getName());
        }
      else if (file.getPath().contains(filter)) 
        {
        files.add(file);
        }
      }
    }

  private void customizeScripts() throws PssInternalException
    {
    // Requires getInputParameters to have run, since dbmsType, version, partitionStr and
    // parameters are all read here.
    m_outputHandler.reportProgress(0, 100);
    
    // For example, oracle, 11g and partitioned give
    // pw-manual-schemas/customer-specific/oracle11g/partitioned/install_precise_schema.sql. The
    // dbms part is used as given here, but lowercased in the filter.
    outfile = 
      new File(MANUAL_SCHEMA_SCRIPTS_PATH + PATH_SEPERATOR + 
        "customer-specific" + PATH_SEPERATOR + dbmsType + version + PATH_SEPERATOR + partitionStr +
        PATH_SEPERATOR + "install_precise_schema.sql");

    // Removes output from an earlier run so that the file begins with the header written below.
    if ( outfile.exists())
      outfile.delete();

    EnhancedFile output = new EnhancedFile(outfile);
    
    // create the filtering phrase
    // i.e. 'oracle11g' + separator + 'partitioned'
    String filter = EnhancedString.lower(dbmsType) + version + PATH_SEPERATOR + partitionStr;
    
    // fill files with the scripts found under the manual schemas path matching the filter
    listFilesRecursive(MANUAL_SCHEMA_SCRIPTS_PATH, filter);
    // An empty match means the filter folder is missing or holds no scripts; the exception is
    // reported by createSchema.
    if (files.isEmpty())
      throw new PssInternalException("No manual schema script found under " + MANUAL_SCHEMA_SCRIPTS_PATH + PATH_SEPERATOR + filter);
    
    Set<String> keySet = parameters.keySet();
    
    output.createWithData("--\n-- This script contains the commands to create database schema of the PW.\n--\n", true);
    
    // The comparator fixes the order in which scripts are concatenated, and so the order of the
    // commands in the output.
    Comparator<File> mssfc = new ManualSchemaScriptFileComparator();
    Collections.sort(files, mssfc);
    
    // copy files data in here
    for (File file : files)
      {
      output.createWithData("\n--\n-- Commands of script: " + file.getName() + "\n--\n\n", true);
      EnhancedFile scriptFile = new EnhancedFile(file.getPath());
      String scriptFileStr = null;
      
      scriptFileStr = scriptFile.getAllData();

      // This is an exact, case-sensitive match; any other value, including another casing, takes
      // the filegroup branch.
      if (dbmsType.equals("oracle"))
        {
        EnhancedString commands = new EnhancedString (scriptFileStr); 
        String replacedCmd = null;

        // customize the partition type
        if (file.getName().startsWith("PW_install_oracle"))
          {
          // 3.6E06 is milliseconds per hour, so an hour offset of 2 moves the time back 7,200,000
          // ms.
          Timestamp currentTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
          // The first partition's upper bound is one second after the end-of-day value for that
          // time.
          Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
          // partitionName has the form PWJH_yyyy_MM_dd_HH_mm_ss
          String partitionName = "PWJH_" + partitionHighValueTimestamp.toString().substring(0, 19).
            replace('-', '_').replace(':', '_').replace(' ', '_');

          partitionStr = "PARTITION BY RANGE(PWJH_BEGIN_TIMESTAMP)(\n" +
                "PARTITION " + partitionName + " VALUES LESS THAN (" + 
                // partition high value as an Oracle to_date(...) expression
                OracleDateUtil.getOracleToDate(partitionHighValueTimestamp) + ")" + ")";

          // The template must contain this clause, or start is -1 and the substring call throws.
          int start = scriptFileStr.indexOf("PARTITION BY RANGE(PWJH_BEGIN_TIMESTAMP)");
          // The date-format literal is 21 characters long, so adding 25 also takes in the four
          // characters after it, which closes the template's clause.
          String stringToReplace = scriptFileStr.substring(start, scriptFileStr.indexOf("yyyy-mm-dd:hh24:mi:ss",start) + 25);
          replacedCmd = commands.replaceAll(stringToReplace, partitionStr);
          commands = new EnhancedString (replacedCmd); 
          }

        // do replacements
        for (String key: keySet)
          {
          replacedCmd= commands.replaceAll("%%" + key + "%%", parameters.get(key));
          commands = new EnhancedString (replacedCmd); 
          }

        // Written after all substitutions, including the derived *_dbf_name keys added in
        // getInputParameters.
        output.createWithData(replacedCmd + "\n", true);

        // append command for switching user to schema owner user
        if (file.getName().startsWith("DBA_install"))
          {
          String switchUserCmd = "\n-- Switch from DBA user to PW schema owner user.\n";
          switchUserCmd += "conn " + parameters.get("userid") + "/" + parameters.get("password");
          output.createWithData(switchUserCmd + "\n", true);
          }
        }
      else
        {
        // stats-fg-name is not in either checked list, so a missing value gives null here and
        // equals throws.
        String userFilegroup = this.parameters.get("stats-fg-name");
        if (!userFilegroup.equals("PRIMARY"))
          {
          EnhancedString commands = new EnhancedString (scriptFileStr); 
          String replacedCmd = null;
          // Only a non-default filegroup causes a rewrite; every [PRIMARY] reference is pointed at
          // the user's filegroup.
          replacedCmd = commands.replaceAll("[PRIMARY]", "[" + userFilegroup + "]");
          commands = new EnhancedString (replacedCmd); 
          output.createWithData(replacedCmd + "\n", true);
          }
        else
          output.createWithData(scriptFileStr + "\n", true);
        }
      }

    // Reports progress only up to 80; createSchema marks completion with done() after the action
    // items.
    m_outputHandler.reportProgress(80,100);
    }
  
  /**
   * Checks only that each name has a value in parameters; it stops at the first missing one,
   * reports it and returns false.
   */
  private boolean validateAndStoreInputParams(String[] paramsNames) throws PssInternalException
    {
    for (int i=0; i<paramsNames.length; i++)
      {
      String paramName = paramsNames[i];
      String paramValue = parameters.get(paramName);
      if (paramValue == null)
        {
        reportMissingParameter(paramName);
        return false;
        }
      }
    
    return true;
    }
  
  private boolean getInputParameters() throws PssInternalException
    {
    // Loads parameters from the input stream and validates them, then sets dbmsType, version and
    // partitionStr and adds the derived Oracle data file names.
    m_logger.fine("start setInputParameters");
    if (in != null)
      {
      m_logger.fine("input stream is not null");
      parameters = ParametersReader.parseParameters(in, out);
      }
    // Null when there is no input stream and no earlier value, or when the parser returns null.
    if (parameters == null)
      {
      m_logger.fine("parameters is null and exit the setInputParameters");
      reportGeneralError("No paramater was sent fot manual schema script creation process.", null);
      return false;
      }
    
    m_logger.fine("creating focalpoint.xml file");
    // Created before validation, so this registry folder exists even when parameters are missing.
    QuickRegistry.createDir("/registry/products/pw/focalpoint/");

    boolean valid = validateAndStoreInputParams(generalParamsNames);
    if (!valid)
      {
      m_logger.severe("6600005", "Missing parameter for manual schema install process.", null);
      reportGeneralError("Missing parameter for manual schema install process.", null);
      return false;
      }
    
    dbmsType = parameters.get(DBMS_TYPE);
    version = parameters.get(VERSION);
    
    // Reduces the version to its folder form: oracle "11.2.0" becomes "11g", and mssql "2008 R2"
    // becomes "2008". Unmatched versions and udb keep their text as given.
    if (dbmsType.equalsIgnoreCase("oracle"))
      {
      if ( version.startsWith("8"))
        version = "8i";
      else if ( version.startsWith("9"))
        version = "9i";
      else if ( version.startsWith("10"))
        version = "10g";
      else if ( version.startsWith("11"))
        version = "11g";
      }
    else if (dbmsType.equalsIgnoreCase("mssql"))
      {
      if ( version.startsWith("2000"))
        version = "2000";
      else if ( version.startsWith("2005"))
        version = "2005";
      else if ( version.startsWith("2008"))
        version = "2008";
      }
    else if (dbmsType.equalsIgnoreCase("udb"))
      {

      }
    
    hasPartitons = parameters.get(USE_PARTITIONS);
    // Only the exact text "true" selects the partitioned scripts; "TRUE" or "yes" select
    // nopartition.
    if (hasPartitons.equals("true"))
      partitionStr = "partitioned";
    else
      partitionStr = "nopartition";
    
    if (dbmsType.equals ("oracle"))
      {
      valid = validateAndStoreInputParams(oracleParamsNames);
      if (!valid)
        {
        m_logger.severe("6600005", "Missing parameter for manual schema install process.", null);
        reportGeneralError("Missing parameter for manual schema install process.", null);
        return false;
        }
      
      m_logger.fine("writing oracle data files names to focalpoint.xml file");

      // Each tablespace name gets a data file name by adding ".dbf", so PRECISE_I3_PW_TAB_LARGE
      // becomes PRECISE_I3_PW_TAB_LARGE.dbf. It is stored both for %%..._dbf_name%% placeholders
      // and in the registry.
      String paramValue = parameters.get("tab_large_tbs_name");
      parameters.put("tab_large_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_large_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("tab_medium_tbs_name");
      parameters.put("tab_medium_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_medium_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("tab_small_tbs_name");
      parameters.put("tab_small_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_small_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("tab_sts_tbs_name");
      parameters.put("tab_sts_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_sts_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("ind_large_tbs_name");
      parameters.put("ind_large_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_large_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("ind_medium_tbs_name");
      parameters.put("ind_medium_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_medium_dbf_name", paramValue + ".dbf");
      
      paramValue = parameters.get("ind_small_tbs_name");
      parameters.put("ind_small_dbf_name", paramValue + ".dbf");
      QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_small_dbf_name", paramValue + ".dbf");
      }
    
    return true;
    }
  
  @Override
  public void createSchema()
    {
    // Runs parameters, scripts, action items and done in that order; a false result was already
    // reported, and a PssInternalException from any step is reported once below.
    try
      {
      // the error has already been reported when the parameters are missing
      if (!getInputParameters())
        return;
      customizeScripts();
      createActionItems();
      m_outputHandler.done();
      }
    catch (PssInternalException e)
      {
      reportGeneralError(e.getMessage(), e);
      }
    }

  private void reportGeneralError(String origMessage, Throwable e)
    {
    // Logs with the cause and sends message 8553 with the text filled in through the message
    // parameter.
    m_logger.severe("6600005", "general error", null, e);
    
    UiMessage message = new UiMessage(8553, "Fail to create manual schema script. The following error occurred: %message%.");
    message.setParameterSafe("message", origMessage);
    reportError(message);
    }
  
  /**
   * Report the action items of this installers to the output.
   */
  private void createActionItems()
    {
    UiMessage actionItem1 = new UiMessage(8554,"Run the manual schema creation script.~~" +
        "To create the PMDB schema, the schema creation script must be run manually.~~" +
        "Open SQLPlus/Management Studio,  connect to your PMDB, " +
        "and run the following script: %file%.");
    // outfile is set by customizeScripts, so this method must run after it.
    actionItem1.setParameterSafe("file", outfile.getPath());

    UiMessage actionItem2 = new UiMessage(8555,"Run the schema defaults script.~~" +
        "To insert the initial values in the PMDB tables, the schema defaults script must be run.~~" +
        "Run the script products\\pw\\bin\\schemaDefaults.bat on Windows or ./products/pw/bin/schemaDefaults.sh on UNIX.");

    UiMessage actionItem3 = new UiMessage(8556,"Finalize the Alerts installation.~~" +
        "To complete the framework, the manual installation of the Alerts settings must be initialized.~~" +
        "Run the script products\\pw\\bin\\pspw_manual_alerts_self_attach.bat on Windows or ./products/pw/bin/pspw_manual_alerts_self_attach.sh on unix.");
        
    // The three items are reported in the order the user should carry them out.
    m_outputHandler.reportActionItem(actionItem1);
    m_outputHandler.reportActionItem(actionItem2);
    m_outputHandler.reportActionItem(actionItem3);
    }
  }
