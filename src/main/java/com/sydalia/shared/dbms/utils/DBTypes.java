package com.sydalia.shared.dbms.utils;

/**
 * This class is used to create a new type of Database instead of Strings
 */
public class DBTypes
{
    public static final String ORACLE_NAME ="oracle";
    public static final String DB2_NAME ="udb";
    public static final String MS_SQL_NAME ="mssql";
    public static final String MYSQL_NAME ="mysql";
    public static final String HSQL_NAME ="hsql";
    public static final String ASA_NAME ="asa";
    
    /**
     * Holds the lower-case name that toString returns.
     */
    private String m_DBType = "";
    
    private DBTypes(String DBType)
    {
        m_DBType = DBType;
    }
    
    public String toString()
    {
        return m_DBType;
    }
    
    /**
     * Shared constants for each known type. MYSQL has a constant but getDBType never returns it.
     */
    public static final DBTypes ORACLE = new DBTypes(ORACLE_NAME);
    public static final DBTypes DB2 = new DBTypes(DB2_NAME);
    public static final DBTypes MSSQLSERVER = new DBTypes(MS_SQL_NAME);
    public static final DBTypes MYSQL = new DBTypes(MYSQL_NAME);
    public static final DBTypes HSQL = new DBTypes(HSQL_NAME);
    public static final DBTypes ASA = new DBTypes(ASA_NAME);
    
    /**
     * Method Summary:
     * This static method returns an instance of DBType,
     * and returns null if the DB type is not know
     * @return DBTypes
     */
    public static DBTypes getDBType(String DBName)
    {
        // The match ignores case, but the instance holds the canonical lower-case name. Each call
        // returns a new instance rather than a constant and equals is not overridden, so compare
        // results through toString(). A null DBName throws NullPointerException.
        if (DBName.equalsIgnoreCase(ORACLE_NAME))
            return new DBTypes(ORACLE_NAME);
        else
        if (DBName.equalsIgnoreCase(MS_SQL_NAME))
            return new DBTypes(MS_SQL_NAME);
        else
        if (DBName.equalsIgnoreCase(DB2_NAME))
            return new DBTypes(DB2_NAME);
        else
        if (DBName.equalsIgnoreCase(HSQL_NAME))
            return new DBTypes(HSQL_NAME);
        else
        if (DBName.equalsIgnoreCase(ASA_NAME))
            return new DBTypes(ASA_NAME);
        else
            return null;
    }
}
