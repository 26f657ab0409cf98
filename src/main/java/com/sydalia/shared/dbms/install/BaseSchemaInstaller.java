/*
 * Gathers installer settings from a parameters stream or from stored install parameters, checks
 * them per dbms type and product, probes the target database once for partition use and version,
 * and records install state in the registry. setInputParameters must run first, because it fills
 * the connection fields, the parameters map and ddmlName that readDdmlFiles and
 * getConnectionFromDriver read. readDdmlFiles recovers and parses the DDML control file and hands
 * its DDML file entries to getObjects, which appends one item per file to four index-aligned
 * vectors. Subclasses implement createSchema to build the schema from those results. Failures are
 * reported through the output handler and returned as false.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.install.PasswordReader;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Abstract, with a protected constructor, so only subclasses are instantiated. Instance fields are
 * filled in place by successive calls rather than passed between methods, so the order of calls
 * decides what each method sees.
 */
public abstract class BaseSchemaInstaller {
    // host of the database server
    protected String host = null;
    // the SID (Oracle) or database name of the target database
    protected String sid = null;
    /**
     * Optional service name read from service_name. It may stay null and is handed to
     * JdbcUrlBuilder along with the other connection fields.
     */
    protected String m_srvName = null;
    protected String databaseName = null;
    // port number for a dbms connection
    protected String m_port = null;
    // the name of the MSSQL\UDB instance name
    protected String m_instanceName = null;

    // user id of a sysadmin account used to create database and tablespace
    protected String dbaUserid = null;
    // password for dbauserid, used the perform the same action as previous one.
    protected String dbaPassword = null;
    // MSSQL filegroup in which the tables are created
    protected String filegroupName = null;
    // database type that is installed
    protected String dbmsType = null;
    // Connection parameters
    // the user id used to connect to the database --------------
    protected String m_userid = null;
    // the password of the user id --------------
    protected String m_password = null;
    // operating system flavor
    protected String osFlavor = null;
    //defines installation type Standalone or addOn
    protected String installationType = null;
    // defines UDB / Oracle server operation
    protected String serverOperation = null;
    // defines UDB / Oracle instanceAdminMode
    protected String instanceAdminMode = null;
    // Oracle partitioning option
    protected boolean usePartitions = true;
    // DBMS version of the target database
    protected String m_dbmsVersion = null;
    // List of other input parameters from parameters file
    protected Map<String, String> parameters = null;

    protected boolean dbaConnected = false;     //indicate if were able to connect to database as DBA
    protected Driver m_driver = null;
    protected String m_url = null;
    // used for testing,ddml checking, will disregard entities that exists
    protected boolean acceptExistingObjects = true;

    protected Logger logger;
//////////////////////////////////////////////////////// Files to read -------------------------------------------

    // name of the file to read DDMLs from
    protected String ddmlName = null;
    /**
     * Upper-cased product key. It comes from the stream's product parameter when one was read,
     * else from the product argument; for example a stream product "udtun" gives "UDTUN", which
     * turns on the extra udb checks. It is lower-cased again to build ddmlName.
     */
    protected String shortDdmlName = null;

    // Elements parsed from the DDML control file
    protected List<Element> installClasses;
    /**
     * Children of the control file root with the install-service and sql-script tags, in document
     * order. They are assigned only after every DDML file entry was read without failure.
     */
    protected List<Element> serviceClasses;
    protected List<Element> sqlScriptFiles;

    /**
     * Folders taken from old-ddmls-folder and new-ddmls-folder, required only when the event is
     * UPGRADE. The new folder is concatenated directly with a file name, so a value without a
     * trailing separator runs into that name.
     */
    protected String upgradeOldDDMLPath = null;
    protected String upgradeNewDDMLPath = null;

//////////////////////////////////////////////////////// Files to read -^-----------------------------------------

    //////////////////////// MSSQL - specific parameters -------------------
    // true if MSSQL database is configured to use windows authentication
    protected boolean useWinAuthentication = false;

    //////////////////////// MSSQL -^- specific parameters -----------------

    //////////////////////// Result vectors -----------------------
    // Resulting vectors of Tables objects, descriptions and user types
    protected Vector<Tables> tables;
    /**
     * Index-aligned with tables: entry i of descriptions, users and products describes the same
     * DDML file as tables entry i, because getObjects appends to all four together.
     */
    protected Vector<String> descriptions;
    protected Vector<String> users;
    protected Vector<String> products;
    /**
     * Receives progress errors from reportError and the done status sent on the UDTUN and ORTUN
     * abort paths.
     */
    protected ScriptOutputHandler m_outputHandler = new ScriptOutputHandler(true);
    //////////////////////// Result vectors -^-----------------------------

// streams passed from the outside

    protected InputStream in;
    /**
     * Passed to ParametersReader when a stream is parsed, and receives the raw +FAIL and +PARAM
     * lines that getObjects writes when a DDML file cannot be read.
     */
    protected PrintStream out;


    //////////////////////////////////////////////////////////////////////////////////////
    // Definition of some system installer parameters
    //////////////////////////////////////////////////////////////////////////////////////
    public static String  dbVersion = "8";


    // Parameters is the list of parameters ----------------------------------------------------
    public static final String HOST = "host";
    /**
     * Keys into the parameters map. pwd, file_separator and the pwVersion entry are written into
     * the map by setInputParameters rather than read from it.
     */
    public static final String PW_SERVER = "pw_server";
    public static final String DB_SERVER = "db_server";
    public static final String SID = "sid";
    public static final String PORT = "port";
    public static final String INSTANCE_NAME = "instanceName";
    public static final String SERVICE_NAME = "service_name";
    public static final String DBA_USERID = "dbauserid";
    public static final String DBA_PASSWORD = "dbapassword";
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";
    public static final String USE_PARTITIONS = "use_partitioned";
    public static final String OS_FLAVOR = "os_flavor";
    public static final String PWD = "pwd";
    public static final String DBMS = "dbms";
    public static final String INSTALLATION_TYPE = "installation_type";
    public static final String VERSION = "version";
    public static final String FILE_SEPARATOR = "file_separator";
    public static final String SERVER_OPERATION = "server-operation";
    public static final String INSTANCE_ADMIN_MODE = "instance-admin-mode";

    /**
     * Registry directory created before the nine filegroup entries below are written. In the mssql
     * branch each of the nine receives the same stats-fg-name value.
     */
    public static final String FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/";

    public static final String STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/stats-fg-name";

    public static final String NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/normalized-fg-name";
    public static final String STS_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/sts-fg-name";

    public static final String AVAIL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/availability-fg-name";
    public static final String BASELINE_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/baseline-fg-name";
    public static final String ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/environment-fg-name";
    public static final String EVENTS_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/events-fg-name";
    public static final String INTERNAL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/internal-fg-name";
    public static final String INDEX_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/index-fg-name";

    /**
     * Tablespace name and storage size keys. For PW or NO_PROD on oracle, the six name keys other
     * than the sts one must be present, and the 21 size keys are required only when not upgrading.
     */
    public static final String TABLES_LARGE_TABLESPACE_NAME = "tab_large_tbs_name";
    public static final String TABLES_MEDIUM_TABLESPACE_NAME = "tab_medium_tbs_name";
    public static final String TABLES_SMALL_TABLESPACE_NAME = "tab_small_tbs_name";
    public static final String TABLES_STS_TABLESPACE_NAME = "tab_sts_tbs_name";
    public static final String INDEXES_LARGE_TABLESPACE_NAME = "ind_large_tbs_name";
    public static final String INDEXES_MEDIUM_TABLESPACE_NAME = "ind_medium_tbs_name";
    public static final String INDEXES_SMALL_TABLESPACE_NAME = "ind_small_tbs_name";
    /**
     * These are not read from input. setInputParameters derives each one as its tablespace name
     * plus ".dbf"; for example, tab_large_tbs_name "TBS_L" gives tab_large_dbf_name "TBS_L.dbf".
     */
    public static final String TABLES_LARGE_DATAFILE_NAME = "tab_large_dbf_name";
    public static final String TABLES_MEDIUM_DATAFILE_NAME = "tab_medium_dbf_name";
    public static final String TABLES_SMALL_DATAFILE_NAME = "tab_small_dbf_name";
    public static final String TABLES_STS_DATAFILE_NAME = "tab_sts_dbf_name";
    public static final String INDEXES_LARGE_DATAFILE_NAME = "ind_large_dbf_name";
    public static final String INDEXES_MEDIUM_DATAFILE_NAME = "ind_medium_dbf_name";
    public static final String INDEXES_SMALL_DATAFILE_NAME = "ind_small_dbf_name";
    public static final String TABLES_LARGE_INITIAL_SIZE = "tab_large_initial_size";
    public static final String TABLES_MEDIUM_INITIAL_SIZE = "tab_medium_initial_size";
    public static final String TABLES_SMALL_INITIAL_SIZE = "tab_small_initial_size";
    public static final String TABLES_STS_INITIAL_SIZE = "tab_sts_initial_size";
    public static final String INDEXES_LARGE_INITIAL_SIZE = "ind_large_initial_size";
    public static final String INDEXES_MEDIUM_INITIAL_SIZE = "ind_medium_initial_size";
    public static final String INDEXES_SMALL_INITIAL_SIZE = "ind_small_initial_size";
    public static final String TABLES_LARGE_EXTENT_SIZE = "tab_large_extent_size";
    public static final String TABLES_MEDIUM_EXTENT_SIZE = "tab_medium_extent_size";
    public static final String TABLES_SMALL_EXTENT_SIZE = "tab_small_extent_size";
    public static final String TABLES_STS_EXTENT_SIZE = "tab_sts_extent_size";
    public static final String INDEXES_LARGE_EXTENT_SIZE = "ind_large_extent_size";
    public static final String INDEXES_MEDIUM_EXTENT_SIZE = "ind_medium_extent_size";
    public static final String INDEXES_SMALL_EXTENT_SIZE = "ind_small_extent_size";
    public static final String TABLES_LARGE_UNIFORM_SIZE = "tab_large_uniform_size";
    public static final String TABLES_MEDIUM_UNIFORM_SIZE = "tab_medium_uniform_size";
    public static final String TABLES_SMALL_UNIFORM_SIZE = "tab_small_uniform_size";
    public static final String TABLES_STS_UNIFORM_SIZE = "tab_sts_uniform_size";
    public static final String INDEXES_LARGE_UNIFORM_SIZE = "ind_large_uniform_size";
    public static final String INDEXES_MEDIUM_UNIFORM_SIZE = "ind_medium_uniform_size";
    public static final String INDEXES_SMALL_UNIFORM_SIZE = "ind_small_uniform_size";

    // Specific parameters -----------------------------------------------------------------------

    // used to identify products (PW, ApeX, Bridge, etc)
    public static final String DDML_NAME = "product";
    // used for PW version
    protected static final String PW_VERSION_NAME = "pwVersion";
    // PW version
    public static final String PW_VERSION = "PW-I3V80-20070101";

    // Definition of DDML files suffix and location  --------------------------------------------
    public static final String DDML_SUFFIX = "ddmls.xml";
    /**
     * Suffixes appended to the full control file path. Before parsing, readDdmlFiles renames a
     * .failed or .uninstall copy back to the plain name.
     */
    public static final String DDML_UNINSTALL_SUFFIX = ".uninstall";
    public static final String DDML_FAILED_SUFFIX = ".failed";
    /**
     * Static and mutable. An upgrade run of setInputParameters overwrites it with the new DDML
     * folder, and the change is seen by all instances in the JVM, including the file lookups in
     * getObjects.
     */
    public static String DDMLS_FOLDER = "products/dbms/files/tables_definition/";

    // Definition of other files -----------------------------------------------------------------
    public static final String ETC_FOLDER = "products/dbms/files/etc/";
    public static final String VERSIONS_FILENAME = "versions.properties";

    // Ddml files contents structure ------------------------------------------------------------

    protected static final String MAIN_TAG = "ddml-files";
    // attribute for File element
    protected static final String FILENAME_ATTR = "name";
    /**
     * FILENAME_ATTR and NAME_ATTR both hold "name". The first is read on DDML file entries, the
     * second on tablespace elements in getRealNameData.
     */
    protected static final String DESC_ATTR = "description";
    protected static final String COMMAND_ATTR = "command";
    protected static final String USER_ATTR = "user";
    protected static final String EVENT_ATTR = "event";
    protected static final String NAME_ATTR = "name";
    protected static final String PRODUCT_ATTR = "product-name";
    // Values for user attribute
    protected static final String DBA_USER = "DBA";
    /**
     * The user attribute is normalised to exactly one of these two values. Anything other than a
     * case-insensitive DBA, including a missing attribute, becomes regular.
     */
    protected static final String REGULAR_USER = "regular";
    // Define installer mode
    protected static final String EVENT_INSTALL = "INSTALL";
    protected static final String STEP_INSTALL = "CREATE";
    /**
     * Only STEP_UPGRADE is compared with the event argument, and it must match exactly. Any other
     * event, including null, takes the install path.
     */
    protected static final String STEP_UPGRADE = "UPGRADE";


    // Main DDML file elements
    public static final String PW_DDML_FILE_TAG = "pw-ddml-file";
    public static final String PS_DDML_FILE_TAG = "ps-ddml-file";
    protected static final String INSTALL_CLASS_TAG = "install-class";
    protected static final String INSTALL_SERVICE_TAG = "install-service";
    public static final String SQL_SCRIPT_TAG = "sql-script";
    /**
     * Default product used by setInputParameters(). For tablespace checks and the focalpoint
     * rebuild it is treated like PW. When the product argument equals it, a missing password is an
     * error instead of a console prompt.
     */
    public static final String NO_PRODUCT = "NO_PROD";

    // other input parameter names
    public static final String OLD_DDML_PATH = "old-ddmls-folder";
    public static final String NEW_DDML_PATH = "new-ddmls-folder";
    public static final String WIN_AUTH = "use_win_authentication";
    /**
     * Single mssql filegroup name copied to all nine filegroup registry entries. When the key is
     * absent, null is what gets passed on.
     */
    public static final String FILEGROUP_NAME = "stats-fg-name";


    /**
     * Product value read from the parameters stream. It stays null when parameters come from
     * InstallParamsManager or when the stream has no product key.
     */
    protected String m_inputStreamProduct;
    //////////////////////////////////////////////////////// DDML XML structure definition -^--------------------------
    // SAX parser class used by JDOM
    protected static final String DEFAULT_SAX_DRIVER_CLASS =
            "org.apache.xerces.parsers.SAXParser";
    // JDOM builder used to parse the DDML control file
    protected SAXBuilder builder;

    /**
     * Shared by all instances and created when the class loads, with the InstanceServersController
     * singleton. The methods below log through this logger.
     */
    protected static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.dbms.install",
            null, "IN", "INBA", null, null, false, null, InstanceServersController.getInstance());

    //////////////////////////////////////////////////////////////////////////////////////
    //  Methods start here ------------------------------------------

    // Constructor ------------------------------------------------

    protected BaseSchemaInstaller(InputStream iIn, PrintStream iOut) {
        // Only stores the streams, and either may be null. A null input makes setInputParameters
        // load stored install parameters instead of parsing a stream.
        this.in = iIn;
        this.out = iOut;

        // Result vectors are created once per instance. getObjects only appends to them, so
        // reading DDML files again on the same instance accumulates more entries.
        tables = new Vector<Tables>();
        descriptions = new Vector<String>();
        users = new Vector<String>();
        products = new Vector<String>();

        logger = LogService.loadLogger("com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null, false, null);
    }

    ///////////////////////////////// Internal functions --------------------------------------

    protected boolean setInputParameters() {
        // No product name is given, so NO_PROD drives the product-dependent checks.
        return setInputParameters(NO_PRODUCT);
    }

    protected void reportError(UiMessage message) {
        m_outputHandler.reportProgressError(message);
    }

    protected void reportMissingParameter(String name) {
        m_logger.fine("The parameter: " + name + " is missing");
        // Message 17301 puts the key name in %parameter% and a fixed module label in %module%; the
        // missing key is also logged at fine level.
        UiMessage message = new UiMessage(17301, "Error getting %parameter% for %module%");
        message.setParameterSafe("parameter", name);
        message.setParameterSafe("module", "Schema Installer");
        reportError(message);
    }

    protected boolean setInputParameters(String product) {
        // A null event means install, not upgrade.
        return setInputParameters(product, null);
    }

    /**
     * Loads the settings and checks them in a fixed order, returning false at the first failing
     * step. It returns true only after the required keys are present, the probe connection
     * succeeds and the closing registry write succeeds. A false return can leave fields and the
     * map partly filled. Side effects include a possible console password prompt, registry writes
     * for filegroups, windows authentication and focalpoint, and setting ddmlName and possibly
     * DDMLS_FOLDER. Several storage-key checks return false without any report.
     */
    protected boolean setInputParameters(String product, String event) {
        String inputStreamProduct = null;
        // The comparison is exact: an event of "upgrade" in lower case counts as install here and
        // everywhere below.
        boolean isNotUpg = (event == null || !event.equals(STEP_UPGRADE));

        m_logger.fine("start setInputParameters for product: " + product);
        // A stream takes priority, and its product key overrides the product argument for
        // shortDdmlName. Without a stream, stored install parameters are loaded and the product
        // argument is used.
        if (in != null) {
            m_logger.fine("input stream is not null");
            // Parse input Parameters file
            parameters = ParametersReader.parseParameters(in, out);
            // parseParameters may return null, which is caught by the check below before any use.
            inputStreamProduct = parameters.get(DDML_NAME);
            m_inputStreamProduct = inputStreamProduct;
            m_logger.fine("inputStreamProduct: " + inputStreamProduct);
        } else {
            try {
                InstallParamsManager ipm = new InstallParamsManager(true);
                parameters = ipm.getParams();
            } catch (PssInternalException e) {
                UiMessage message = new UiMessage(8532,
                        "Unable to get parameters");
                reportError(message);
                m_logger.log(Level.SEVERE, "6600001", null, null, e);
                return false;
            }
        }

        // Either source can leave the map null, and every later step reads from the map.
        if (parameters == null) {
            m_logger.fine("parameters is null and exit the setInputParameters");
            return false;
        }

        if (inputStreamProduct != null) {
            shortDdmlName = EnhancedString.upper(inputStreamProduct);
        } else {
            shortDdmlName = EnhancedString.upper(product);
        }
        m_logger.fine("shortDdmlName: " + shortDdmlName);

        // These entries are written into the same map that each DdmlFileReader later receives, so
        // they travel with it.
        parameters.put(PWD, System.getProperty("user.dir"));
        parameters.put(FILE_SEPARATOR, System.getProperty("file.separator"));
        parameters.put(PW_VERSION_NAME, PW_VERSION);

        // dbmsType is compared case-insensitively for udb and mssql in this method, but exactly
        // against "oracle" and "mssql" further down and in getConnectionFromDriver, so its casing
        // changes which branches run.
        if ((dbmsType = parameters.get(DBMS)) == null) {
            reportMissingParameter(DBMS);
            return false;
        }
        m_logger.fine("DBMS: " + dbmsType);

        // fall back to db_server when host is not given

        if (((host = parameters.get(HOST)) == null) && ((host = parameters.get(DB_SERVER)) == null)) {
            reportMissingParameter(HOST);
            return false;
        }
        m_logger.fine("HOST: " + host);

        // Optional; a null value is passed as is to DdmlFileReader.
        installationType = parameters.get(INSTALLATION_TYPE);
        m_logger.fine("INSTALLATION_TYPE: " + installationType);

        // sid is required for all dbms types, though getConnectionFromDriver uses it only for
        // oracle and udb; mssql connects to master.
        if ((sid = parameters.get(SID)) == null) {
            reportMissingParameter(SID);
            return false;
        }
        m_logger.fine("SID: " + sid);

        // Optional; it may stay null.
        m_srvName = parameters.get(SERVICE_NAME);
        m_logger.fine("SERVICE_NAME: " + m_srvName);

        // udb needs an instance name. The UDTUN product additionally needs server-operation and
        // instance-admin-mode.
        if (dbmsType.equalsIgnoreCase("udb")) {
            if ((m_instanceName = parameters.get(INSTANCE_NAME)) == null) {
                reportMissingParameter(INSTANCE_NAME);
                return false;
            }
            m_logger.fine("INSTANCE_NAME: " + m_instanceName);

            // for UDTUN, abort when the server is relocated or renamed,
            // or when the instance is moved or renamed

            if (shortDdmlName.equals("UDTUN")) {
                // Both values are required before either one is tested, so a missing
                // instance-admin-mode fails even when server-operation alone would abort.
                if ((serverOperation = parameters.get(SERVER_OPERATION)) == null) {
                    reportMissingParameter(SERVER_OPERATION);
                    return false;
                }
                m_logger.fine("SERVER OPERATION: " + serverOperation);

                if ((instanceAdminMode = parameters.get(INSTANCE_ADMIN_MODE)) == null) {
                    reportMissingParameter(INSTANCE_ADMIN_MODE);
                    return false;
                }
                m_logger.fine("INSTANCE ADMIN MODE: " + instanceAdminMode);

                // These abort paths report done status rather than an error and then return false.
                // A failure to report done is only logged. The comparisons are case-sensitive, so
                // "Rename" does not abort.
                if (serverOperation.equals("relocate") || serverOperation.equals("rename")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName
                            + " SERVER OPERATION: " + serverOperation + " thus, aborting.");

                    try {
                        m_outputHandler.done();
                    } catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }

                    return false;
                }

                // instance-admin-mode values move, rename and rename_move abort in the same way;
                // for example "rename_move" reports done and returns false.
                if (instanceAdminMode.equals("move") || instanceAdminMode.equals("rename")
                        || instanceAdminMode.equals("rename_move")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName
                            + " INSTANCE ADMIN MODE: " + instanceAdminMode + " thus, aborting.");

                    try {
                        m_outputHandler.done();
                    } catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }

                    return false;
                }
            }
        }

        // mssql needs an instance name and takes no port. Any other dbms type needs a port, which
        // getConnectionFromDriver parses as an int for oracle and udb.
        if (dbmsType.equalsIgnoreCase("mssql")) {
            if ((m_instanceName = parameters.get(INSTANCE_NAME)) == null) {
                reportMissingParameter(INSTANCE_NAME);
                return false;
            }
            m_logger.fine("INSTANCE_NAME: " + m_instanceName);

            // store the filegroup name in the registry

            filegroupName = parameters.get(FILEGROUP_NAME);

            // Each filegroup path is set both on DdmlFilesReader and in the registry. An exception
            // stops the remaining writes but is only logged as a warning, so setInputParameters
            // continues.
            try {
                QuickRegistry.createDir(FILE_GROUP_NAME_REGISTRY_PATH);

                DdmlFilesReader.setFileGroupName(STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(STS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(STS_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(AVAIL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(AVAIL_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(BASELINE_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(BASELINE_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(EVENTS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(EVENTS_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(INTERNAL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(INTERNAL_FILE_GROUPS_REGISTRY_PATH, filegroupName);

                DdmlFilesReader.setFileGroupName(INDEX_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(INDEX_FILE_GROUPS_REGISTRY_PATH, filegroupName);
            } catch (Exception e) {
                m_logger.warning("6600007",
                        "Failed to set filegroup name to registry.", null, e);
            }
        } else {
            if ((m_port = parameters.get(PORT)) == null) {
                reportMissingParameter(PORT);
                return false;
            }
            m_logger.fine("PORT: " + m_port);
        }

        // userid is required for all dbms types and is the login unless the oracle DBA swap
        // applies.
        if ((m_userid = parameters.get(USERID)) == null) {
            reportMissingParameter(USERID);
            return false;
        }
        m_logger.fine("USERID: " + m_userid);

        // Marks a password typed on the console, so that it is not passed to decrypt below.
        boolean isManualPassword = false;
        if ((m_password = parameters.get(PASSWORD)) == null) {
            // Only the NO_PROD product argument turns a missing password into an error. Any other
            // product asks on the console through PasswordReader for the password and a retyped
            // copy.
            if (product.equals(NO_PRODUCT)) {
                reportMissingParameter(PASSWORD);
                return false;
            }
            m_password = PasswordReader.readAndVerifyPassword("Please enter " +
                    m_userid + "'s password: ", "Please retype Password: ", "Passwords do not match!");
            isManualPassword = true;
        }

        //decrypt the password only if it was read from the install parameters and not input manually
        if (in == null && !isManualPassword) {
            // Only a password from stored install parameters is decrypted; a stream value is used
            // as given. If decrypt throws, m_password keeps the value that was read.
            try {
                m_password = (new I3Encrypt()).decrypt(m_password);
            } catch (Exception e) {
            }
        }

        // Exact match on "oracle". The ORTUN product repeats the UDTUN abort rules with the same
        // keys and values.
        if (dbmsType.equals("oracle")) {

            // for ORTUN, abort when the server is relocated or renamed,
            // or when the instance is moved or renamed
            if (shortDdmlName.equals("ORTUN")) {
                // As for UDTUN, both keys must be present before either is tested.
                if ((serverOperation = parameters.get(SERVER_OPERATION)) == null) {
                    reportMissingParameter(SERVER_OPERATION);
                    return false;
                }
                m_logger.fine("SERVER OPERATION: " + serverOperation);

                if ((instanceAdminMode = parameters.get(INSTANCE_ADMIN_MODE)) == null) {
                    reportMissingParameter(INSTANCE_ADMIN_MODE);
                    return false;
                }
                m_logger.fine("INSTANCE ADMIN MODE: " + instanceAdminMode);

                if (serverOperation.equals("relocate") || serverOperation.equals("rename")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName
                            + " SERVER OPERATION: " + serverOperation + " thus, aborting.");
                    
                    try {
                        m_outputHandler.done();
                    } catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    
                    return false;
                }

                if (instanceAdminMode.equals("move") || instanceAdminMode.equals("rename")
                        || instanceAdminMode.equals("rename_move")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName
                            + " INSTANCE ADMIN MODE: " + instanceAdminMode + " thus, aborting.");
                    
                    try {
                        m_outputHandler.done();
                    } catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    
                    return false;
                }
            }

            // DBA credentials are read only outside upgrade and are mandatory only for the PW
            // product. Other products continue with null, and getConnectionFromDriver then keeps
            // the regular user.
            if (isNotUpg) {
                if ((dbaUserid = parameters.get(DBA_USERID)) == null) {
                    if (shortDdmlName.equalsIgnoreCase("pw")) {
                        reportMissingParameter(DBA_USERID);
                        return false;
                    } else {
                        m_logger.fine("DBA_USERID: " + dbaUserid);
                    }
                }

                // dbaPassword is not logged, unlike the other values read here.
                if ((dbaPassword = parameters.get(DBA_PASSWORD)) == null) {
                    if (shortDdmlName.equalsIgnoreCase("pw")) {
                        reportMissingParameter(DBA_PASSWORD);
                        return false;
                    }
                }
            }

            //tablespace names are required for PW; on upgrade they are read from the local focalpoint registry
            if (shortDdmlName.equalsIgnoreCase("pw") || shortDdmlName.equalsIgnoreCase(NO_PRODUCT)) {
                // On upgrade the six tablespace names are replaced by values from the focalpoint
                // database registry entries. If a registry read fails, the remaining reads are
                // skipped, the failure is logged, and the presence checks below decide.
                if (event != null && event.equals(STEP_UPGRADE)) {
                    // read the real name from local focalpoint file
                    try {
                        String largeTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + TABLES_LARGE_TABLESPACE_NAME);
                        parameters.put(TABLES_LARGE_TABLESPACE_NAME, largeTbsName);
                        String mediumTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + TABLES_MEDIUM_TABLESPACE_NAME);
                        parameters.put(TABLES_MEDIUM_TABLESPACE_NAME, mediumTbsName);
                        String smallTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + TABLES_SMALL_TABLESPACE_NAME);
                        parameters.put(TABLES_SMALL_TABLESPACE_NAME, smallTbsName);
                        String largeIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + INDEXES_LARGE_TABLESPACE_NAME);
                        parameters.put(INDEXES_LARGE_TABLESPACE_NAME, largeIndxName);
                        String meduimIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + INDEXES_MEDIUM_TABLESPACE_NAME);
                        parameters.put(INDEXES_MEDIUM_TABLESPACE_NAME, meduimIndxName);
                        String smallIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/" + INDEXES_SMALL_TABLESPACE_NAME);
                        parameters.put(INDEXES_SMALL_TABLESPACE_NAME, smallIndxName);
                    } catch (PssInternalException e) {
                        m_logger.log(Level.SEVERE, "6600006",
                                null, new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"}, e);
                    }
                }

                // These checks return false without reporting which key is missing, unlike
                // reportMissingParameter above. The sts tablespace name is not among them.
                if ((parameters.get(TABLES_LARGE_TABLESPACE_NAME)) == null) {
                    return false;
                }
                if ((parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)) == null) {
                    return false;
                }
                if ((parameters.get(TABLES_SMALL_TABLESPACE_NAME)) == null) {
                    return false;
                }
                if ((parameters.get(INDEXES_LARGE_TABLESPACE_NAME)) == null) {
                    return false;
                }
                if ((parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)) == null) {
                    return false;
                }
                if ((parameters.get(INDEXES_SMALL_TABLESPACE_NAME)) == null) {
                    return false;
                }

                // storage sizes are required only when not upgrading
                if (isNotUpg) {
                    // The 21 size keys (initial, extent and uniform for seven tablespaces) are
                    // checked for presence only; their values are not parsed or range-checked
                    // here.
                    if ((parameters.get(TABLES_LARGE_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_MEDIUM_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_SMALL_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_STS_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_LARGE_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_MEDIUM_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_SMALL_INITIAL_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_LARGE_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_MEDIUM_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_SMALL_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_STS_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_LARGE_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_MEDIUM_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_SMALL_EXTENT_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_LARGE_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_MEDIUM_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_SMALL_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(TABLES_STS_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_LARGE_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_MEDIUM_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                    if ((parameters.get(INDEXES_SMALL_UNIFORM_SIZE)) == null) {
                        return false;
                    }
                }
            }

        } else if (dbmsType.equals("mssql")) {
            // mssql reuses the regular credentials as DBA credentials. The DBA swap in
            // getConnectionFromDriver applies only to oracle.
            dbaUserid = m_userid;
            dbaPassword = m_password;
        }

        // os_flavor is required for all dbms types and is compared case-insensitively with
        // "Windows" just below.
        if ((osFlavor = parameters.get(OS_FLAVOR)) == null) {
            reportMissingParameter(OS_FLAVOR);
            return false;
        }
        m_logger.fine("OS_FLAVOR: " + osFlavor);

        // MSSQL on Windows: read the windows authentication flag
        if (osFlavor.equalsIgnoreCase("Windows") && dbmsType.equalsIgnoreCase("mssql")) {
            // Only mssql with an os_flavor of Windows, in any case, reads use_win_authentication,
            // and then the key is mandatory. Any value other than a case-insensitive "true" leaves
            // the flag false.
            String useWinAuthenticationStr = null;

            // if parameter is not provided, we stop the processing
            if ((useWinAuthenticationStr = parameters.get(WIN_AUTH)) == null) {
                reportMissingParameter(WIN_AUTH);
                return false;
            }

            // here note that 'true' is not case-sensitive
            if (useWinAuthenticationStr.equalsIgnoreCase("true")) {
                useWinAuthentication = true;
            }

            // set windows authentication in registry
            try {
                // Registry failures in this block are caught and do not stop the run; the flag is
                // written even when false.
                QuickRegistry.createDir("registry/products/pw/focalpoint/");
                QuickRegistry.setValue("/registry/products/pw/focalpoint/database/use_win_authentication", useWinAuthentication);
                QuickRegistry.getTree("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
            } catch (PssInternalException e) {
                //Do Nothing
            }
        }
        // For non-mssql types or non-Windows hosts the flag keeps its default of false, which
        // getConnectionFromDriver then uses.
        m_logger.fine("WIN_AUTH: " + useWinAuthentication);

        // Both DDML folders are optional unless the event is UPGRADE. Outside upgrade, a value
        // that is present is still stored.
        if ((upgradeOldDDMLPath = parameters.get(OLD_DDML_PATH)) == null && event != null && event.equals(STEP_UPGRADE)) {
            reportMissingParameter(OLD_DDML_PATH);
            return false;
        }
        m_logger.fine("OLD_DDML_PATH: " + upgradeOldDDMLPath);

        if ((upgradeNewDDMLPath = parameters.get(NEW_DDML_PATH)) == null && event != null && event.equals(STEP_UPGRADE)) {
            reportMissingParameter(NEW_DDML_PATH);
            return false;
        }
        m_logger.fine("NEW_DDML_PATH: " + upgradeNewDDMLPath);

        // One short-lived connection probes partition use and dbms version. If
        // getConnectionFromDriver fails, it has already reported the error; a failure in the
        // probes after connecting returns false without a report. The connection is closed in
        // finally either way.
        Connection tempConn = null;
        try {
            // try to connect, get the status of various parameters and disconnect again
            tempConn = getConnectionFromDriver();
            // Picks the DBUtility handler for the dbms type string; its partition probe runs on
            // the temporary connection.
            DBUtility dbUtill = DBUtility.handlerFactory(dbmsType);

            // usePartitions replaces its default of true with what the database reports. This
            // value and m_dbmsVersion feed each DdmlFileReader created in getObjects.
            usePartitions = dbUtill.isUsedPartition(tempConn);
            m_dbmsVersion = ConnectionPoolsDefinition.getInstance().getDbmsVersion(tempConn, dbmsType);
        } catch (Exception e) {
            return false;
        } finally {
            // Close errors are ignored so that they cannot change the result of the probe.
            if (tempConn != null) {
                try {
                    tempConn.close();
                    tempConn = null;
                } catch (Exception ignore) {
                }
            }
        }

        m_logger.fine("USE_PARTITIONS: " + usePartitions);
        m_logger.fine("DBMS_VERSION: " + m_dbmsVersion);

        // '_' will be used as name separator between the product name, DBMS name and "_ddmls"
        String sn = EnhancedString.lower(shortDdmlName);

        // For example, with product PW, dbms oracle and an install event, ddmlName is
        // products/dbms/files/tables_definition/pw_oracle_ddmls.xml. On upgrade the new DDML
        // folder replaces DDMLS_FOLDER for this name and for later lookups.
        if (event != null && event.equals(STEP_UPGRADE)) {
            ddmlName = getUpgradeNewDDMLPath() + sn + "_" + dbmsType + "_" + DDML_SUFFIX;
            DDMLS_FOLDER = getUpgradeNewDDMLPath();
        } else {
            ddmlName = DDMLS_FOLDER + sn + "_" + dbmsType + "_" + DDML_SUFFIX;
        }

        HashSet<String> exclude = new HashSet<String>();
        exclude.add(DBA_PASSWORD);
        exclude.add(PASSWORD);

        m_logger.fine("ddmlName: " + ddmlName);

        // PW or NO_PROD outside upgrade rebuilds the focalpoint registry. It deletes the
        // directory, ignoring a missing one, then recreates it and records the partitioned flag.
        // For oracle it also derives seven datafile names into both the map and the registry.
        if ((shortDdmlName.equalsIgnoreCase("pw") ||
                shortDdmlName.equalsIgnoreCase(NO_PRODUCT)) && (event == null ||
                (event != null && !event.equals(STEP_UPGRADE)))) {
            try {
                try {
                    m_logger.fine("deleting focalpoint.xml file");
                    QuickRegistry.delete(
                            "/registry/products/pw/focalpoint/");
                } catch (Exception e) {
                    // no focalpoint exists
                }
                m_logger.fine("creating focalpoint.xml file");
                QuickRegistry.createDir("/registry/products/pw/focalpoint/");
                QuickRegistry.setValue("/registry/products/pw/focalpoint/database/partitioned", usePartitions);
                if (dbmsType.equals("oracle")) {
                    m_logger.fine("writing oracle data files names to focalpoint.xml file");
                    // For example, ind_small_tbs_name "IDX_S" yields "IDX_S.dbf". The sts
                    // tablespace name is not among the presence checks, so when it is absent its
                    // entry becomes "null.dbf" through string concatenation.
                    parameters.put(TABLES_LARGE_DATAFILE_NAME, (parameters.get(TABLES_LARGE_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_LARGE_DATAFILE_NAME, (parameters.get(TABLES_LARGE_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(TABLES_MEDIUM_DATAFILE_NAME, (parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_MEDIUM_DATAFILE_NAME, (parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(TABLES_SMALL_DATAFILE_NAME, (parameters.get(TABLES_SMALL_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_SMALL_DATAFILE_NAME, (parameters.get(TABLES_SMALL_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(INDEXES_LARGE_DATAFILE_NAME, (parameters.get(INDEXES_LARGE_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_LARGE_DATAFILE_NAME, (parameters.get(INDEXES_LARGE_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(INDEXES_MEDIUM_DATAFILE_NAME, (parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_MEDIUM_DATAFILE_NAME, (parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(INDEXES_SMALL_DATAFILE_NAME, (parameters.get(INDEXES_SMALL_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_SMALL_DATAFILE_NAME, (parameters.get(INDEXES_SMALL_TABLESPACE_NAME)) + ".dbf");
                    parameters.put(TABLES_STS_DATAFILE_NAME, (parameters.get(TABLES_STS_TABLESPACE_NAME)) + ".dbf");
                    QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_STS_DATAFILE_NAME, (parameters.get(TABLES_STS_TABLESPACE_NAME)) + ".dbf");
                }
            } catch (PssInternalException e) {
                // A registry write failure here aborts with message 8552, unlike the windows
                // authentication writes above.
                UiMessage message = new UiMessage(8552,
                        "UUnable to write to installation file %file%");
                message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
                reportError(message);
                m_logger.log(Level.SEVERE, "6600004",
                        null, new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"}, e);
                return false;
            }
        }

        // Products other than PW and NO_PROD are recorded under focalpoint/installed with their
        // own name as the value; for example UDTUN gives installed/UDTUN = "UDTUN". This write is
        // the last step, and its success is what makes the method return true.
        try {
            if (!shortDdmlName.equalsIgnoreCase("pw") &&
                    !shortDdmlName.equalsIgnoreCase(NO_PRODUCT)) {
                m_logger.fine("add " + shortDdmlName + " to the installed list");
                QuickRegistry.setValue("/registry/products/pw/focalpoint/installed/" + shortDdmlName, shortDdmlName);
            }
            return true;
        } catch (PssInternalException e) {
            UiMessage message = new UiMessage(8552,
                    "UUnable to write to installation file %file%");
            message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
            reportError(message);
            m_logger.log(Level.SEVERE, "6600004",
                    null, new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"}, e);
            return false;
        }

    }

    /**
     * Copies the name attribute of the child element objectName into parameters under the same
     * key. A missing child or an empty name reports 8534 and returns false. For example, child
     * tab_large_tbs_name with name "TBS_L" puts tab_large_tbs_name=TBS_L.
     */
    protected boolean getRealNameData(Element tablespaceRoot, String objectName) {
        Element tablespaceElement = tablespaceRoot.getChild(objectName);

        if (tablespaceElement != null && !tablespaceElement.getAttributeValue(NAME_ATTR).equals("")) {
            parameters.put(objectName, tablespaceElement.getAttributeValue(NAME_ATTR));
            return true;
        }
        UiMessage message = new UiMessage(8534,
                "name not set for %object%.");
        message.setParameterSafe("object", objectName);
        reportError(message);
        return false;
    }

    // Reads a file name, tries to open it and parse contents according to DDMLS schema ------

    protected boolean readDdmlFiles() {
        // The builder is created on each call with the xerces SAX driver and kept in the field.
        builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
        File file = null;
        Document doc;
        // read data from file

        try {
            // if we have faild.ddmls, we have a failure prior to this moment, it should be renamed to ddmls
            // and deleted later.
            file = new File(ddmlName + DDML_FAILED_SUFFIX);
            // Recovery order: a .failed copy wins and is renamed over the plain name. Otherwise,
            // when the plain file exists, any .uninstall copy is deleted; when it does not, a
            // .uninstall copy is renamed into place. For example, if only
            // pw_oracle_ddmls.xml.uninstall exists, it becomes pw_oracle_ddmls.xml and is parsed.
            if (file.exists()) {
                file.renameTo(new File(ddmlName));
            } else {
                file = new File(ddmlName + DDML_UNINSTALL_SUFFIX);
                File file2 = new File(ddmlName);
                if (file2.exists()) {
                    if (file.exists()) {
                        //uninstall finished properly
                        file.delete();
                    }
                } else {
                    if (file.exists()) {
                        file.renameTo(new File(ddmlName));
                    }
                }
            }
            file = new File(ddmlName);

            // An error from the recovery steps or from parsing, such as a missing file, is
            // reported as 8533, with newlines in the exception message turned into spaces.
            doc = builder.build(file);

        } catch (Exception e) {
            UiMessage message = new UiMessage(8533, "Unable to read installation control file: %file%. " +
                    "The following error occurred: %message%.");
            message.setParameterSafe("file", ddmlName);
            message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
            reportError(message);
            return false;
        }

        // The root element must be named ddml-files, or the read stops with 8534 before any DDML
        // file is processed.
        Element root = doc.getRootElement();

        if (!root.getName().equals(MAIN_TAG)) {
            UiMessage message = new UiMessage(8534,
                    "Invalid root element found in installation control file: %file%.");
            message.setParameterSafe("file", ddmlName);
            reportError(message);
            return false;
        }

        // Filtering one child list, instead of fetching each tag separately, keeps pw- and
        // ps-ddml-file entries in their mixed document order. That order becomes the order of the
        // result vectors.
        List<Element> childrenList = XMLUtility.getChildren(root);
        List<Element> childrenElements = new ArrayList<Element>();
        // by going this way we keep the files in the same order as they are written
        // so the names of the processed elements in the list are not important
        for (int counter = 0; counter < childrenList.size(); counter++) {
            Element elem = childrenList.get(counter);
            if (elem.getName().equals(PS_DDML_FILE_TAG)
                    || elem.getName().equals(PW_DDML_FILE_TAG)) {
                childrenElements.add(elem);
            }
        }

        // A failing DDML file stops the whole read. Entries already appended for earlier files
        // stay in the vectors.
        if (!getObjects(childrenElements)) {
            return false;
        }

        // install-class - tag for class or classes that are used to install tables in a special way
        installClasses = XMLUtility.getChildren(root, INSTALL_CLASS_TAG);
        // These three lists are assigned only after all DDML files were read successfully; on
        // failure they keep their earlier values.
        serviceClasses = XMLUtility.getChildren(root, INSTALL_SERVICE_TAG);
        sqlScriptFiles = XMLUtility.getChildren(root, SQL_SCRIPT_TAG);

        return true;
    }

    /**
     * Reads each listed DDML file with a fresh DdmlFileReader built from the current parameters,
     * dbms type, partition flag, installation type and dbms version. Each accepted file adds one
     * entry to each result vector. Entries whose event attribute is present and is not INSTALL, in
     * any case, are skipped. The first file that throws or yields invalid Tables stops processing:
     * a +FAIL block goes to out and false is returned.
     */
    private boolean getObjects(List<Element> childrenList) {
        Iterator<Element> i = childrenList.iterator();

        while (i.hasNext()) {
            Element element = i.next();

            boolean skip = false;

            // only files without an event or with the INSTALL event are processed
            String event = element.getAttributeValue(EVENT_ATTR);
            // For example, event="upgrade" is skipped, while event="install" or a missing event is
            // read.
            if (event != null && !event.equalsIgnoreCase(EVENT_INSTALL)) {
                skip = true;
            }

            if (!skip) {
                DdmlFileReader reader;
                ByteArrayOutputStream ddmlLog = null;
                try {
                    reader = new DdmlFileReader(DEFAULT_SAX_DRIVER_CLASS, parameters,
                            dbmsType, usePartitions, installationType, m_dbmsVersion);
                    // Diagnostics from the reader go into an in-memory buffer, so they can be sent
                    // as the message parameter if the resulting Tables are invalid.
                    ddmlLog = new ByteArrayOutputStream();
                    PrintStream ddmlPrint = new PrintStream(ddmlLog);
                    // The name attribute is resolved against DDMLS_FOLDER, which an upgrade run
                    // has already replaced with the new DDML folder.
                    reader.read(DDMLS_FOLDER + element.getAttributeValue(FILENAME_ATTR), ddmlPrint,
                            element.getAttributeValue(FILENAME_ATTR));
                } catch (Exception e) {
                    // The fail block is a progress line, +FAIL, the 8535 message template, and
                    // then +PARAM lines naming file and message, which match the %file% and
                    // %message% placeholders in the template.
                    out.println("+0 100 DDML FAIL " +
                            "Unable to create database entities from DDML file: %file%. " +
                            "The following error occurred: %message%.");
                    out.println("+FAIL");
                    out.println("+8535:Unable to create database entities from DDML file: " +
                            "%file%. The following error occurred: %message%.");
                    out.println("+PARAM file=" + element.getAttributeValue(FILENAME_ATTR));
                    out.println("+PARAM message=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
                    return false;
                }

                // if there were errors during entities definitions
                if (!reader.getTables().isValid()) {
                    // Same block as above, but the message parameter is the reader's buffered log
                    // instead of an exception message. It is not passed through findAndReplace, so
                    // it may contain newlines.
                    out.println("+0 100 DDML FAIL Unable to create database entities from DDML " +
                            "file: %file%. The following error occurred: %message%.");
                    out.println("+FAIL");
                    out.println("+8535:Unable to create database entities from DDML " +
                            "file: %file%. The following error occurred: %message%.");
                    out.println("+PARAM file=" + element.getAttributeValue(FILENAME_ATTR));
                    out.println("+PARAM message=" + ddmlLog.toString());
                    return false;
                }
                // Get file description if available, otherwise use default
                String description = element.getAttributeValue(DESC_ATTR);
                // A missing description becomes an empty string, so the descriptions vector holds
                // no null entries.
                if (description == null) {
                    description = "";
                }

                // Get user type if fot user typw attribute, otherwise use default
                String user = element.getAttributeValue(USER_ATTR);
                // For example, "dba" becomes DBA, while "admin" or a missing attribute becomes
                // regular.
                if (user != null && user.equalsIgnoreCase(DBA_USER)) {
                    user = DBA_USER;
                } else {
                    user = REGULAR_USER;
                }

                // Get product type if fot product type attribute, otherwise use default
                String productName = element.getAttributeValue(PRODUCT_ATTR);
                // A missing product-name becomes "?".
                if (productName == null) {
                    productName = "?";
                }

                // All four vectors are appended together, so index i refers to the same file in
                // each.
                tables.addElement(reader.getTables());
                descriptions.addElement(description);
                users.addElement(user);
                products.addElement(productName);
            }
        }

        return true;
    }

    // Method to call after the entities were read from DDMLs to generate them

    abstract void createSchema();

    // Common methods -------------------------------------------------------------------------
    protected Connection getConnectionFromDriver() throws Exception {

        // Opens a new connection from the fields set by setInputParameters and returns it; the
        // caller closes it. On failure it reports 8250, logs, and rethrows the same exception.
        Connection tempConn = null;

        try {
            // Defaults apply to mssql and any other type: port 0, database master, and the stored
            // instance name. oracle and udb switch to the numeric port and the sid.
            int port = 0;
            String dbName = "master";
            String instanceName = m_instanceName;

            String userid = m_userid;
            String password = m_password;

            // oracle drops the instance name and connects as the DBA when both DBA fields are set;
            // udb keeps the instance name. Integer.parseInt throws NumberFormatException on a
            // non-numeric port such as "abc", which lands in the catch below.
            if (dbmsType.equals("oracle")) {
                port = Integer.parseInt(m_port);
                dbName = sid;
                instanceName = null;
                if (dbaUserid != null && dbaPassword != null) {
                    userid = dbaUserid;
                    password = dbaPassword;
                }
            } else if (dbmsType.equals("udb")) {
                port = Integer.parseInt(m_port);
                dbName = sid;
            }

            // The URL builder takes the authentication flag as the string "true" or "false".
            String useWin = "false";
            if (useWinAuthentication) {
                useWin = "true";
            }

            // get connection string according to authentication type
            String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
                    host, port, dbName, null, null, instanceName, userid, password, m_srvName, useWin);
            // The driver class named for the dbms type is loaded, instantiated and registered with
            // DriverManager on each call.
            Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();

            DriverManager.registerDriver(driver);
            // check for Windows Authentication
            if (!useWinAuthentication) {
                // Without windows authentication the credentials are also passed to getConnection;
                // with it, they reach the driver only through the URL builder.
                tempConn = DriverManager.getConnection(url, userid, password);
            } else {
                tempConn = DriverManager.getConnection(url);
            }

            return tempConn;

        } catch (Exception e) {
            // Any failure, including class loading or a bad port, is reported with message 8250
            // whatever its cause.
            UiMessage message = new UiMessage(8250,
                    "Unable to determine database edition: %reason%");
            message.setParameterSafe("reason", e.getMessage());
            reportError(message);
            m_logger.log(Level.SEVERE, "6600003", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
    }


    /**
     * Folder values as read by setInputParameters; null before that call, or when absent outside
     * upgrade.
     */
    protected String getUpgradeOldDDMLPath() {
        return upgradeOldDDMLPath;
    }

    protected String getUpgradeNewDDMLPath() {
        return upgradeNewDDMLPath;
    }
}
