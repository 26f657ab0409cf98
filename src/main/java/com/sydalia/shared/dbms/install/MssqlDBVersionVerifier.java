/*
 * Command-line check that a SQL Server instance is reachable and runs an accepted version. main
 * reads key=value parameters from standard input through setInputParameters into static fields and
 * connects to the master database with them. isValidMssqlVersion then stores the server's product
 * version in the inherited m_dbVersion and has isValidVersion judge it against a registry path.
 * Results go to standard output as +-prefixed lines: +OK on success, or +FAIL followed by a
 * numbered message and +PARAM values. setInputParameters must run before anything reads the static
 * fields.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.install.ParametersReader;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

public class MssqlDBVersionVerifier extends LoginVerifier {
    /**The hosts. */
    private static String host = null;
    /**The instance name. */
    private static String instanceName = null;
    /**The dbms type. */
    private static String dbmsType = null;
    /**The user id. */
    private static String userid = null;
    /**The password. */
    private static String password = null;
    /** The use win authentication. */
    private static boolean useWinAuthentication = false;

    /**
     * Used only to log the exception when connecting or checking fails.
     */
    private static Logger logger = LogService.loadLogger(
            "com.sydalia.shared.dbms.install",
            null, "IN", "INBA",
            null, null, false, null);

    /**
     * The main method.
     *
     * @param args the args
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        // Autoflush is on, so each protocol line reaches the caller as soon as it is printed,
        // encoded as UTF-8.
        PrintStream ps = new PrintStream(System.out, true, "UTF-8");

        // On false the failure lines are already printed, so main just stops.
        if (!setInputParameters(System.in, ps))
            return;

        Connection conn = null;
        try {
            // The URL always names the master database. The instance and credentials come from the
            // parsed parameters.
            String url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(dbmsType), host, "master", instanceName, userid, password, useWinAuthentication);
            // Load the driver
            Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
            DriverManager.registerDriver(driver);

            // With Windows authentication the connection is opened from the URL alone, without
            // passing userid and password.
            if (!useWinAuthentication) {
                // Get a connection
                conn = DriverManager.getConnection(url, userid, password);
            } else {
                // Get a connection
                conn = DriverManager.getConnection(url);
            }

            // A rejected version returns before +OK is printed. Any output about the rejection
            // comes from isValidVersion.
            if (!isValidMssqlVersion(ps, conn))
                return;

            ps.println("+OK");
        } catch (Exception e) {
            // Any exception here, from loading the driver, connecting or reading the version, ends
            // in the same +FAIL with a reason.
            logger.log(Level.SEVERE, "2050132", new Object[]{e.getMessage()}, e);
            ps.println("+FAIL");
            ps.println("+17364:Error connecting to the instance because: %reason%");
            // Newlines in the message become spaces so the reason stays on a single +PARAM line.
            ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
            return;
        } finally {
            // A failure while closing is ignored so it cannot replace the result already printed.
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException exp) {
                // ignore
            }
        }
    }

    /**
     * Sets the input parameters.
     *
     * @param in the in
     * @param out the out
     * @return true, if successful
     */
    private static boolean setInputParameters(InputStream in, PrintStream out) {
        Hashtable<String, String> parameters = ParametersReader.parseParameters(in, out);

        // A null map means the input could not be parsed, and nothing else is read.
        if (parameters == null) {
            out.println("+FAIL");
            out.println("+17300:Error getting parameters from std input for %module%");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        // Only the exact text "true" turns Windows authentication on. Any other value, or a
        // missing key, leaves it false.
        String isWinAuth = parameters.get("use_win_authentication");
        if (isWinAuth != null && isWinAuth.equals("true"))
            useWinAuthentication = true;

        /* Get Database type */
        if ((dbmsType = parameters.get("dbms")) == null) {
            // Parameters are checked in the order dbms, host, instanceName, userid, password, and
            // the first missing one is reported and stops parsing. userid and password are
            // required even with Windows authentication.
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=dbms");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        /* Get the host name */
        if ((host = parameters.get("host")) == null) {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=host");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        if ((instanceName = parameters.get("instanceName")) == null) {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=instanceName");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        if ((userid = parameters.get("userid")) == null) {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=userid");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        if ((password = parameters.get("password")) == null) {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=password");
            out.println("+PARAM module=verify mssql");
            return false;
        }

        return true;
    }

    /**
     * Checks if is valid mssql version.
     *
     * @param out the out
     * @param conn the conn
     * @return true, if is valid mssql version
     * @throws SQLException the sQL exception
     * @throws InvalidVersionException the invalid version exception
     */
    private static boolean isValidMssqlVersion(PrintStream out, Connection conn) throws SQLException,
            InvalidVersionException {
        DatabaseMetaData dbData = conn.getMetaData();
        // The version must be stored before isValidVersion runs, because that call is given only
        // the stream and the registry path.
        m_dbVersion = dbData.getDatabaseProductVersion();
        return isValidVersion(out, "registry/products/pw/versions/parameters/mssql");
    }
}
