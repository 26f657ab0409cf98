/*
 * Installs SQL Server Express under the working directory and then creates a database in the new
 * instance. main checks free disk space with FilesHandler, silently runs dotnetfx.exe and then
 * SQLEXPR.EXE, and then constructs the class. The constructor loads the JDBC driver, connects to
 * master on localhost\SQLEXPRESS with the sa login, and creates the database. Lines starting with
 * "+" print a numbered message, with +PARAM lines filling its %placeholders%.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.files.FilesHandler;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class MssqlExprInstaller {
	/**
	 * 204800 KB is 200 MB; the database limit below, 4194304 KB, is the 4G named in the warning.
	 */
	public static final int SQLSERVER_INSTALLATION_SIZE = 204800; //in kb
	public static final int SQLSERVER_INSTALLATION_DB_SIZE = 4194304;
	  /**The user id. */
	  private static String userid = "sa";
	  /**The password. */
	  private static String password = "<SA_PASSWORD>";

	private Connection conn;
	private String url;

	/**
	 * The main method.
	 *
	 * @param args the args
	 * @throws Exception the exception
	 */
	public static void main(String[] args) throws Exception {
		String localPath= System.getProperty("user.dir");
		try {
			FilesHandler fileUtil = new FilesHandler("localhost", 20920);
			// Less than 200 MB free stops the process with status 1.
			if (fileUtil.freeSpaceKilobytes(localPath) < SQLSERVER_INSTALLATION_SIZE) {
				System.out.println("not enough storage to install SqlServer");
				System.exit(1);
			}
			// Between 200 MB and 4 GB free only prints a warning; if the space query throws, both
			// checks are skipped and installation goes ahead.
			if (fileUtil.freeSpaceKilobytes(localPath) < SQLSERVER_INSTALLATION_DB_SIZE) {
				System.out.println("The Database will not be able to reach its maximum size of 4G");
			}
		} catch (PssInternalException e) {
			System.out.println("cannot get Folder size. folder " + localPath);
			System.out.println("error " + e.getMessage());
		}
		// The escaped quotes pass the quoted install.exe switches as the single /C value.
		String dotNetInstall= "distribution\\SqlServer\\dotnetfx.exe /Q:a /C:\\\"install.exe /q /l\\\"";

		// Array form passes each switch as its own argument; SECURITYMODE=SQL with SAPWD enables
		// the SQL login that installDatabase later uses.
		String[] SqlServerInstallCommand=  {"distribution\\SqlServer\\SQLEXPR.EXE", "/qn",
		"addlocal=all", "instancename=SQLEXPRESS", "SQLAUTOSTART=1",
		"INSTALLSQLDIR=" + localPath + "\\SqlServer",
		"INSTALLSQLSHAREDDIR=" + localPath + "\\SqlServer",
		"SZDIR=" +localPath+"\\SqlServer",
		"SZDATADIR=" +localPath+"\\SqlServer",
		"ERRORREPORTING=2", "DISABLENETWORKPROTOCOLS=0", "SECURITYMODE=SQL",
		"SAPWD=" + password};
		try{
			Command dotNet= new Command(dotNetInstall);
			dotNet.run();
			System.out.println(dotNet.getStdout());
			// Shares the try with the .NET step, so a PssInternalException there skips the SQL
			// Server install.
			Command sqlInstall= new Command(SqlServerInstallCommand);
			sqlInstall.run();
			System.out.println(sqlInstall.getStdout());
		} catch (PssInternalException e) {
			System.out.println("error running command" + e.getMessage());
		}
		try{
		new MssqlExprInstaller();
		}catch(Exception e){

		}

	}

	MssqlExprInstaller() {
		installDatabase();
	}

	protected void installDatabase()
	{
		try {
			// A driver-load failure only prints messages, and the method still goes on to build
			// the URL and connect.
			Driver driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName("mssql")).newInstance();
			DriverManager.registerDriver(driver);
		} catch (ClassNotFoundException e1) {
			System.out.println("Class not found");
			System.out.println(e1.getMessage());
		} catch(Exception e){
			System.out.println("+0 100 DRIVERLOAD FAIL Error.");
			System.out.println("+FAIL");
			System.out.println("+8528:Unable to load JDBC driver: %driver%. The following error occurred: %message%.");
			try{
				System.out.println("+PARAM driver=" + JdbcUrlBuilder.getDriverClassName("mssql"));
			}catch(Throwable th){
				System.out.println("+PARAM driver=Unknown");
			}
			System.out.println("+PARAM message=" + StringUtil.findAndReplace(e.getMessage(),"\n"," "));
		}

		try{
		   // The URL targets the master database of the named instance; any failure here ends the
		   // method.
		   url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType("mssql"), null, 0, "master", null,null,
		    		"localhost\\SQLEXPRESS",userid,password,null);

		}
		catch(Exception e){
		    System.out.println("+FAIL");
	        System.out.println("+17364:Error connecting to the instance because: %reason%");
	        System.out.println("+PARAM reason=" +StringUtil.findAndReplace(e.getMessage(), "\n"," "));
	        return;
		}
		try {
			conn = DriverManager.getConnection(url, userid,password);
		} catch (SQLException e) {
			System.out.println("exception " + e.getMessage());
			return;
		}
		try {
			Statement stmt= conn.createStatement();

			// If this statement fails, for example because pw_7 already exists, the error is only
			// printed.
			stmt.execute("create database pw_7");
		} catch (SQLException e) {
			System.out.println("exception " + e.getMessage());
		}
	}

}
