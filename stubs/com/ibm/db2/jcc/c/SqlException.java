package com.ibm.db2.jcc.c;

import java.sql.SQLException;

/**
 * Stand-in for the SQL exception class of the old IBM DB2 JDBC driver (db2jcc), which no package
 * registry serves: pwSchemaDefaults only names it in throws clauses.
 */
public class SqlException extends SQLException
{
}
