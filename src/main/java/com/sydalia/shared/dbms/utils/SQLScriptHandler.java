/*
 * Runs SQL scripts statement by statement on a JDBC connection, either borrowed from a named pool
 * or supplied by the caller. Lines are split on dialect terminators, `~name~` tokens are
 * substituted, and errors for existing or missing objects are tolerated; commit is called once the
 * whole script has been read. main calls the pool-name run, which also opens a log file and sets
 * the partition tokens. The other run overloads take a connection directly. All of them reach
 * executeSqlScript, which uses getIndexOfEndOfStatement, replaceValues and buildResultTable,
 * sharing the log writer, statement, token map and width map kept in instance fields.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class SQLScriptHandler
{
    public static final String LOG_FOLDER = "products/dbms/files/sqlscripts/";
    public static final String LOG_FOLDER_WIN = "products\\dbms\\files\\sqlscripts\\";
    public static final String IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL = "registry/products/pw/focalpoint/database/is-enterprise-edition";
	private static final String ORACLE_TBS_COMPRESSION_CLAUSE_SYNTAX =  " DEFAULT COMPRESS FOR ALL OPERATIONS";
    /**
     * Formats the time in the pool-run log file name; H, m and s are not zero-padded, so 9:05:07
     * appears as 957.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_Hms");
    /**
     * Log writer for prompt text and SELECT result tables, opened only by the pool-name run; while
     * it is null, SELECT commands are neither run nor printed and prompt text is dropped.
     */
    private PrintWriter out = null;
    private ResultSet m_rs = null;
    /**
     * Statement for the command in progress, shared with buildResultTable, which runs queries on
     * it; it is closed after each command and on failure.
     */
    private Statement m_stmt = null;
    /**
     * Static and reassigned by every run overload, so all instances log through the most recently
     * loaded logger.
     */
    public static Logger logger = null;
    /**
     * Column label to display width, filled from the product's columns properties file; values
     * stay as the file's strings and are parsed by getLength.
     */
    private HashMap<Object, Object> lengths = new HashMap<Object, Object>();
    /**
     * Token (already wrapped in tildes by addReplacedValues) to the text replaceValues puts in its
     * place in each command.
     */
    private HashMap<String, String> replaceStrings = new HashMap<String, String>();
    public static final String COLUMNS_FILE_LOCATION = "products/dbms/files/etc/";
    public static final String COLUMNS_FILE_NAME_POSTFIX = "_columns.properties";
    public static final String END_OF_STATEMENT_SQ1 = "GO";
    public static final String END_OF_STATEMENT_OR1 = "/";
    public static final String END_OF_STATEMENT_OR2 = ";";
    /**
     * When true, the pool-name run adds the partition tokens and writes the enterprise-edition
     * registry flag.
     */
    private boolean m_setUpgradeParams = true;
    
    public SQLScriptHandler()
    {
    	
    }
    
    /*
     * If false, the partition replacement values are not set up and the
     * enterprise edition registry value is not updated when running from a pool name.
     */
    public SQLScriptHandler(boolean setUpgradeParams)
    {
    	m_setUpgradeParams = setUpgradeParams;
    }
    
    /**
     * Command-line entry: the arguments are pool name, script path and product code, then an
     * optional T to append the DBMS type to the script name and an optional express to add an
     * .express suffix to the log name. The outcome goes to stdout as +OK, or +FAIL followed by an
     * error line and a +PARAM line.
     */
    public static void main(String args[]) throws Exception
    {
        SQLScriptHandler sqlh = new SQLScriptHandler();
        if (args.length < 3)
            throw new Exception("Usage is : SQLScriptHandler  [pool name] [path/sql_script_name.sql]  [product code]");
        if ((args[0] == null) || (args[1] == null) || (args[2] == null))
            throw new Exception("Usage is : SQLScriptHandler  [pool name] [path/sql_script_name.sql]  [product code]");
        boolean renameFileName = false;
        if (args.length > 3)
        {
            // Only an exact, case-sensitive T turns renaming on, while express is matched in any
            // case.
            if (args[3].equals("T"))
                renameFileName = true;
        }
        boolean express = false;
        if ((args.length > 4) && (args[4].equalsIgnoreCase("express")))
            express = true;

        try
        {
            sqlh.run(args[0], args[1], args[2], renameFileName, express);
            System.out.println("+OK");
        }
        catch (Throwable th)
        {
            System.out.println("+FAIL");
            String exceptionMsg = th.getMessage();
            // For internal exceptions the full message stack trace replaces the plain message;
            // newlines are then turned into spaces so the +PARAM line stays on one line.
            if (th instanceof com.sydalia.shared.exception.PssInternalException)
            {
                java.io.StringWriter sw = new java.io.StringWriter();
                PrintWriter print = new PrintWriter(sw);
                ((PssInternalException)th).printMessageStackTrace(print);
                exceptionMsg = sw.toString();
            }
            System.out.println("+1605:XXX");
            System.out.println("+PARAM action=Failure in running sql script " + StringUtil.findAndReplace(exceptionMsg, "\n", " ") + " For more information look at the pw.install.script log.");
        }
    }
    
    /**
     * Runs a script file on a caller-owned connection with an explicit DBMS type and version, and
     * does not free the connection. Errors for existing or missing objects are tolerated because
     * shouldIgnoreErrors returns true.
     */
    public void run(Connection conn, String sqlFileName, String product, String dbmsType, String dbmsVersion) throws Exception
    {
        logger = LogService.loadLogger("pw.install.script", null, "IN", "INBA", null, null, false, null);
        fillHashTable(product);
        try
        {
            boolean ignoreErrors = shouldIgnoreErrors(conn, product);
            executeSqlScript(conn, product, dbmsType, dbmsVersion, sqlFileName, ignoreErrors);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "2050040", new Object[] { e.getMessage() }, e);
            throw e;
        }
    }
    
    /**
     * Runs SQL held in a string rather than a file. The connection must be a ConnectionTimestamp,
     * because type and version are read from it by cast. The script name passed on is null, so
     * error messages read "script null".
     */
    public void run(Connection conn, String sqlString, String product, boolean ignoreErrors) throws Exception
    {
        logger = LogService.loadLogger("pw.install.script", null, "IN", "INBA", null, null, false, null);
        fillHashTable(product);
        try
        {
            java.io.BufferedReader sqlBuffer = new java.io.BufferedReader(new java.io.StringReader(sqlString));
            executeSqlScript(conn, product, ((ConnectionTimestamp)conn).getPoolType(), ((ConnectionTimestamp)conn).getPoolVersion(), null, sqlBuffer, ignoreErrors);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "2050040", new Object[] { e.getMessage() }, e);
            throw e;
        }
    }
    
    /**
     * Same as the first overload, but the caller chooses whether existing- or missing-object
     * errors are tolerated.
     */
    public void run(Connection conn, String sqlFileName, String product, String dbmsType, String dbmsVersion, boolean ignoreErrors) throws Exception
    {
        logger = LogService.loadLogger("pw.install.script", null, "IN", "INBA", null, null, false, null);
        fillHashTable(product);
        try
        {
            executeSqlScript(conn, product, dbmsType, dbmsVersion, sqlFileName, ignoreErrors);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "2050040", new Object[] { e.getMessage() }, e);
            throw e;
        }
    }
    
    /**
     * Pool-name entry used by main: opens a timestamped log file, borrows a connection, sets the
     * replacement tokens, runs the script and returns the connection in finally. Unlike the other
     * overloads it does not load column widths, so result tables use the default width of 30
     * unless widths were loaded earlier on this instance.
     */
    public void run(String poolName, String sqlFileName, String product, boolean renameFileName, boolean express) throws Exception    
    {
        logger = LogService.loadLogger("pw.install.script", null, "IN", "INBA", null, null, false, null);
        com.sydalia.shared.connectionpool.ConnectionManager cm = null;
        Connection conn = null;

        // Example: product pw gives
        // products/dbms/files/sqlscripts/pw.sqlscript.<yyyyMMdd_Hms>.log, with .express appended
        // in express mode.
        String checkupLogName = LOG_FOLDER + product + "." + "sqlscript." + formatter.format(new java.util.Date()) + ".log";
        if (express)
            checkupLogName = checkupLogName + ".express";
        // This writer is closed in executeSqlScript's finally block once the script has been run,
        // not here.
        out = new PrintWriter(new BufferedWriter(new FileWriter(checkupLogName)));

        try
        {
            cm = ConnectionManager.getInstance();
            conn = cm.getConnection(poolName, true);
            String dbName = cm.getPoolAttribute(poolName, "db-name");
            String poolVersion = cm.getPoolVersion(poolName);
            // The database name is quoted, so ~database~ becomes an SQL string literal such as
            // 'mydb'.
            addReplacedValues("database", "'" + dbName + "'");
            if(m_setUpgradeParams)
            {
                // Get current time in local time zone (3.6E06 milliseconds per hour of offset).
                java.sql.Timestamp currentTime = new java.sql.Timestamp((long) (com.sydalia.shared.CommonTime.I3Time.getTime() - 3.6E06 * com.sydalia.shared.pw.HourOfOffSet.getHourOfOffSet()));
                // Set partition end high value time as 1 second after end of day (23:59:59)
                java.sql.Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
                // Oracle conversion time format.
                String sysdate = com.sydalia.shared.pw.OracleDateUtil.getOracleToDate(partitionHighValueTimestamp);
                addReplacedValues("partition-high-value-oracle", sysdate);
                // Sql Server conversion time format, taken from the timestamp's toString.
                addReplacedValues("partition-high-value-sqlserver", partitionHighValueTimestamp.toString());
                
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                // Partition name is PWJH_ followed by the high-value timestamp as
                // yyyy_MM_dd_HH_mm_ss, zero-padded unlike the log file name.
                String partName = "PWJH_" + format.format(partitionHighValueTimestamp);
                addReplacedValues("partition-name", partName);
                // The connection is passed to the partition check only when this pool's original
                // name is pw; otherwise null is passed. The answer is stored as 1 or 0 under the
                // enterprise-edition registry key.
                if(cm.isPWUsePartitions("pw".equals(cm.getOriginalPoolName(poolName)) ? conn : null))
                {
                	QuickRegistry.setValue(IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL, "1");
                }
                else
                {
                	QuickRegistry.setValue(IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL, "0");
                }
            }
            
            String dbmsType = null;
            // Prefer the type reported by the connection itself; fall back to the pool's
            // configured type.
            if (conn instanceof ConnectionTimestamp)
                dbmsType = ((ConnectionTimestamp)conn).getPoolType();
            else
                dbmsType = cm.getPoolType(poolName);
            // Renaming must follow the type lookup because the type becomes part of the file name.
            if (renameFileName)
                sqlFileName = renameFileName(sqlFileName, dbmsType);
            boolean ignoreErrors = shouldIgnoreErrors(conn, product);
            executeSqlScript(conn, product, dbmsType, poolVersion, sqlFileName, ignoreErrors);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "2050040", new Object[] { e.getMessage() }, e);
            throw e;
        }
        finally
        {
            if (cm != null) cm.freeConnection(conn);
        }
    }
    
    /**
     * Checks if the line is a remark ("--" or "prompt"); prompt text is written to the log.
     */
    private boolean checkIfRemark(String line)
    {
        boolean isRemark = false;
        // Matching is case-sensitive and on the untrimmed line, so an indented -- or an upper-case
        // PROMPT is not a remark.
        if (line.startsWith("--"))
            isRemark = true;
        else
        {
            if (line.startsWith("prompt"))
            {
                isRemark = true;
                if (out != null)
                {
                    try
                    {
                        // Skips "prompt" plus one separator character, so "prompt Creating tables"
                        // logs "Creating tables". A bare "prompt" makes substring throw, which is
                        // swallowed, and nothing is logged.
                        out.println(line.substring(line.indexOf("prompt") + 7));    
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                    }    
                }
            }
        }
        return isRemark;
    }
    
    /**
     * Reads the script from the named file.
     */
    private void executeSqlScript(Connection conn, String productName, String dbmsType, String dbmsVersion, String sqlName, boolean acceptExistingObjects) throws com.sydalia.shared.exception.PssInternalException
    {
        executeSqlScript(conn, productName, dbmsType, dbmsVersion, sqlName, null, acceptExistingObjects);
    }
    
    /**
     * Lines are gathered into command until a terminator is found. The text before the terminator
     * is then substituted, executed and cleared, and any text after it is fed back as the next
     * line. commit is called only after the reader is exhausted.
     */
    public void executeSqlScript(Connection conn, String productName, String dbmsType, String dbmsVersion, String sqlName, java.io.BufferedReader sqlBuffer, boolean acceptExistingObjects) throws com.sydalia.shared.exception.PssInternalException
    {
        String command = ""; 
        int[] endStatement = null;
        boolean useLine = false;
        try
        {
            java.io.BufferedReader bf = null;
            // A supplied reader takes precedence, and sqlName is then used only in error messages.
            if (sqlBuffer != null)                
                bf = sqlBuffer;
            else
                bf = new java.io.BufferedReader(new FileReader(sqlName));
            String line = bf.readLine();
            while(line != null)
            {
                if (!checkIfRemark(line))
                {
                    // Null means this line holds no terminator for the DBMS type.
                    endStatement =  getIndexOfEndOfStatement(line, dbmsType);
                    
                    if (endStatement != null)
                    {
                        // Example (oracle): "CREATE TABLE a (x INT); INSERT INTO a VALUES (1);"
                        // yields [22, 1], so command gets "CREATE TABLE a (x INT)" and " INSERT
                        // INTO a VALUES (1);" is processed next as its own line.
                        command += line.substring(0, endStatement[0]);
                        // A terminator with nothing collected, such as a lone / after a
                        // ;-terminated statement, runs nothing.
                        if (!command.equals(""))
                        {
                            try
                            {
                    			// DDML substitution runs first, then this instance's tilde tokens.
                    			command = DdmlFilesReader.getSubstituted(command);
                                command = replaceValues(command);
                                logger.fine("Running command:\n" + command);
                                m_stmt = conn.createStatement();
                                // Only commands starting with exactly SELECT or select count as
                                // queries; when no log writer is open, they are skipped rather
                                // than executed.
                                if (command.startsWith("SELECT") || command.startsWith("select"))
                                {
                                    if (out != null)
                                        buildResultTable(command);
                                }
                                else
                                    m_stmt.execute(command);
                                m_stmt.close();
                            }                
                            catch (SQLException sqle)
                            {
                                logger.fine("sqle error code:\n" + sqle.getErrorCode());
                                // The SQL error code is classified per DBMS by ErrorCodesHolder.
                                // Anything not classed as tolerable is rethrown wrapped, with the
                                // script name, command and code in the message.
                                ErrorCodesHolder ech = null;
                                try
                                {
                                    ech = ErrorCodesHolder.getInstance();
                                }
                                catch(Exception e)
                                {
                                    logger.severe("2050069", null, null, e);
                                    throw new com.sydalia.shared.exception.PssInternalException(" script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode(), sqle);
                                }
                                if (dbmsType == null)
                                    throw new com.sydalia.shared.exception.PssInternalException(" script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode(), sqle);
                                
                                // With tolerance off, every SQL error aborts the script.
                                if(!acceptExistingObjects)
                                {
                                	throw new com.sydalia.shared.exception.PssInternalException(" script " + sqlName + ", command " + command, sqle);
                                }
                                else if(ech.isInvalidOptionSqlCode(dbmsType, null, sqle.getErrorCode()))
                                {
                                    // If gets here in the Oracle DB created TBS is standard edition.
                                    String standardEditionCmd = "";
                                    // The retry reuses the statement left open by the failed
                                    // execute; if the retry also fails, exists or not-exists codes
                                    // are tolerated and anything else aborts.
                                    try
                                    {
                                        // Remove advanced compression query string and try adding tablespace creation in Standard version.
                                        standardEditionCmd = command.replace(ORACLE_TBS_COMPRESSION_CLAUSE_SYNTAX, "");
                                        m_stmt.execute(standardEditionCmd);
                                    }
                                    catch (SQLException tablespaceSqlE)
                                    {
                                        if(!(ech.isObjectExistsSqlCode(dbmsType, null, tablespaceSqlE.getErrorCode())
                                        		|| ech.isObjectNotExistsSqlCode(dbmsType, null, tablespaceSqlE.getErrorCode())))
                                        {
                                        	throw new com.sydalia.shared.exception.PssInternalException(" script: " + sqlName + ", command: " + standardEditionCmd + ", error code: " + tablespaceSqlE.getErrorCode(), tablespaceSqlE);
                                        }
                                    }
                                }
                                else if (!(ech.isObjectExistsSqlCode(dbmsType, null, sqle.getErrorCode()) || ech.isObjectNotExistsSqlCode(dbmsType, null, sqle.getErrorCode())))
                                    throw new com.sydalia.shared.exception.PssInternalException(" script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode(), sqle);
                                
                                // Closes the statement left open when execute threw, so a
                                // tolerated error does not leave it open before the next command
                                // creates another.
                                if (m_stmt != null)
                                    m_stmt.close();
                            }
                        
                            command = "";
                        }
                        if (!line.substring(endStatement[0] + endStatement[1]).equals(""))  // text after the end of statement is processed as the next line
                            useLine = true;
                        if (!useLine)
                            line = bf.readLine();
                        else
                        {
                            // The remainder is reused without reading from the reader, so several
                            // statements on one line run in order.
                            line = line.substring(endStatement[0] + endStatement[1]);
                            useLine = false;
                        }
                    }
                    else
                    {
                        // No terminator: the whole line is appended plus a space, so "SELECT a"
                        // followed by "FROM t;" runs as "SELECT a FROM t".
                        command += line;
                        if (!command.equals(""))
                            command += " ";
                        // useLine is already false here, so the next line is always read.
                        if (!useLine)
                            line = bf.readLine();
                    }
                }
                else 
                    line = bf.readLine();
            }
            // Reached only when every command ran or had its error tolerated; text after the last
            // terminator is never executed.
            conn.commit();
        }
        catch (Exception e)
        {
            if (m_stmt != null)
            {
                try
                {
                    m_stmt.close();
                }
                catch(Throwable t)
                {
                }
            }
            // Every failure, including a PssInternalException thrown above, is wrapped once more
            // with the script name and the command being built.
            throw new com.sydalia.shared.exception.PssInternalException("Recieved error when executing script " + sqlName + " in command " + command, e);
        }
        finally 
        {
            // Closes the log writer opened by the pool-name run, whether or not the script
            // succeeded.
            if (out != null)
                out.close();
        }
        
    }
    
    /**
     * Writes the query and its rows to the log as a fixed-width table. Each column is sized by
     * getLength of its label; longer values are cut, shorter values and nulls are padded with
     * spaces, and one space separates columns. With width 10, the header is "NAME      ", the
     * underline "==========", and "ABCDEFGHIJKL" prints as "ABCDEFGHIJ".
     */
    private void buildResultTable(String command) throws SQLException
    {
        out.println(command);
        boolean firstRun = true;
        StringBuffer strbuf = new StringBuffer();
        StringBuffer strbuf2 = new StringBuffer();
        StringBuffer strbuf3 = null;
        m_rs = m_stmt.executeQuery(command);
        ResultSetMetaData rsm = m_rs.getMetaData();
        while(m_rs.next())
        {
            strbuf3 = new StringBuffer();
            for (int counter=1; counter <= rsm.getColumnCount(); counter++)
            {
                int length = getLength(rsm.getColumnLabel(counter));
                // Header and underline are built during the first row, so a query with no rows
                // prints only the command and an empty line.
                if (firstRun)
                {
                    strbuf.append(rsm.getColumnLabel(counter));
                    // A label longer than its width is written in full with no padding.
                    for (int counter2 = length - rsm.getColumnLabel(counter).length(); counter2 > 0; counter2--)
                        strbuf.append(" ");
                    for (int counter3 = 0; counter3 < length; counter3++)
                        strbuf2.append("=");
                    strbuf.append(" ");
                    strbuf2.append(" ");
                }
                if (m_rs.getString(counter) == null)
                {
                    for (int counter2 = 0; counter2 < length; counter2++)
                        strbuf3.append(" ");
                }
                else
                {
                    if (m_rs.getString(counter).length() > length)
                        strbuf3.append(m_rs.getString(counter).substring(0, length));
                    else
                    {
                        strbuf3.append(m_rs.getString(counter));
                        for (int counter2 = length - m_rs.getString(counter).length(); counter2 > 0; counter2--)
                            strbuf3.append(" ");
                    }
                }
                strbuf3.append(" ");
            }
            if (firstRun)
            {
                out.println(strbuf.toString());    
                out.println(strbuf2.toString());    
                firstRun = false;
            }
            out.println(strbuf3.toString());
        }
        // The underline is repeated after the last row to close the table.
        out.println(strbuf2.toString());
    }
    
    /**
     * Loads widths from products/dbms/files/etc/<product in lower case>_columns.properties. A
     * missing or unreadable file returns quietly and leaves the current widths, so the defaults
     * apply.
     */
    private void fillHashTable(String product)
    {
        java.util.Properties p = new java.util.Properties();
        try
        {
            p.load(new FileInputStream(COLUMNS_FILE_LOCATION + EnhancedString.lower(product) + COLUMNS_FILE_NAME_POSTFIX));
        }
        catch(Throwable th)
        {
            return;
        }        
        Enumeration<Object> keys = p.keys();
        Enumeration<Object> values = p.elements();
        for (int i = 0 ; i < p.size(); i++)
            lengths.put(keys.nextElement(), values.nextElement());
    }
    
    /**
     * Lookup is by exact column label; labels without an entry get 30. A non-numeric entry makes
     * parseInt throw, which executeSqlScript wraps and rethrows, aborting the script.
     */
    private int getLength(String columnName)
    {
        if (lengths.get(columnName) == null)
            return 30;  // 30 is default
        // values loaded from the properties file are strings
        return Integer.parseInt(lengths.get(columnName).toString().trim());
    }
    
    /**
     * Returns {index, length} of the terminator. For oracle, a line that is only / (ignoring
     * whitespace) wins; otherwise the first ; anywhere. Any other type works the same with a line
     * that is only GO in any case, reported at index 0. dbmsType must be non-null.
     */
    private int[] getIndexOfEndOfStatement(String line, String dbmsType)
    {
        int[] endStatement = null; // endStatement[0] is the index in the string, endStatement[1] is the length of the command (";" or "GO")
        if (dbmsType.equalsIgnoreCase("oracle"))
        {
            if (line.trim().equalsIgnoreCase(END_OF_STATEMENT_OR1))
            {
                endStatement = new int[2]; 
                endStatement[0] = line.indexOf(END_OF_STATEMENT_OR1); 
                endStatement[1] = END_OF_STATEMENT_OR1.length();
            }
            if ((endStatement == null) && (line.indexOf(END_OF_STATEMENT_OR2)!= -1))
            {
                endStatement = new int[2]; 
                endStatement[0] = line.indexOf(END_OF_STATEMENT_OR2); 
                endStatement[1] = END_OF_STATEMENT_OR2.length();
            }
        }
        else
        {
            if (line.trim().equalsIgnoreCase(END_OF_STATEMENT_SQ1))
            {
                // Trimming is local, and the caller cuts the untrimmed line at 0 and 2; for "
                // GO", the leftover "GO" is processed again as a new, empty statement.
                line = line.trim();
                endStatement = new int[2]; 
                endStatement[0] = 0; 
                endStatement[1] = END_OF_STATEMENT_SQ1.length();
            }
            if ((endStatement == null) && (line.indexOf(END_OF_STATEMENT_OR2)!= -1))
            {
                endStatement = new int[2]; 
                endStatement[0] = line.indexOf(END_OF_STATEMENT_OR2); 
                endStatement[1] = END_OF_STATEMENT_OR2.length();
            }
        }    
        return endStatement;
    }
    
    // Errors for existing or missing objects are always ignored.
    private boolean shouldIgnoreErrors(Connection conn, String product)
    {
        return true;
    }
    
    /**
     * Inserts _ plus the DBMS type before the first .sql, found case-insensitively, so Init.SQL
     * with sqlserver gives Init_sqlserver.SQL. A name without .sql makes substring throw.
     */
    private String renameFileName(String sqlFileName, String dbmsType)
    {
        String newFileName = sqlFileName;
        sqlFileName = EnhancedString.lower(sqlFileName);
        int index = sqlFileName.indexOf(".sql");
        newFileName = newFileName.substring(0, index) + "_" + dbmsType + newFileName.substring(index);
        return newFileName;
    }
    
    /**
     * Replaces every occurrence of each known token with its value. The map's iteration order is
     * unspecified, so a value that itself contains another token may or may not be replaced.
     */
    private String replaceValues(String command)
    {
        String newcommand = command;
        Iterator<String> keys = replaceStrings.keySet().iterator();
        while(keys.hasNext())
        {
            String key = keys.next();
            int index = newcommand.indexOf(key);
            if (index > -1)
            {
                newcommand = newcommand.replace(key, String.valueOf(replaceStrings.get(key)));
            }
        }
        return newcommand;
    }
    
    public void addReplacedValues(String name, String value)
    {
        // Names are wrapped as ~name~ unless they already start with ~, so partition-name becomes
        // ~partition-name~. Adding the same name again overwrites its value.
        if (!name.startsWith("~"))
            name = "~" + name + "~";
        replaceStrings.put(name, value);    
    }
}
