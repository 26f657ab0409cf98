package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Deletes matching rows in repeated bounded statements, committing after each one.
 */
public class DeleteChunk
{
    
    /**
     *   This function receives a connection, a statement and a few other parameters and delete rows in a loop untill all 
     relevant rows deleted. 
         
     * @param con       - qualified input connection
     * @param connectionType - database type of the connection
     * @param tableName - qualified input table name 
     * @param whereClause - qualified select statement (relevant where clause is selected)
     * @param primaryKeyColumn
     * @param chunkSize - size chunk per one run
     * @throws SQLException
     */
    
    public static void deleteInChunks(Connection con,String connectionType, String tableName,String whereClause, String primaryKeyColumn, int chunkSize) throws SQLException
    {
        String sqlStatement = preaperStatment(con, connectionType,tableName,whereClause,primaryKeyColumn,chunkSize);
        deleteRows(con,sqlStatement);
    }

    private static int deleteRows(Connection con, String sqlStatement) throws SQLException
    {
       return deleteRows(con,sqlStatement,null);
    }
    
    private static int deleteRows(Connection con, String sqlStatement,java.sql.Timestamp saveUntil) throws SQLException
    {
        PreparedStatement pstmt =null;
        int totalRowsDeleted = 0;
        // Starting at 1 makes the loop run at least once.
        int rowsDeleted=1;
        try 
        {
             pstmt= con.prepareStatement(sqlStatement);
             if (saveUntil!=null)
             {
                 // The statement then needs exactly one '?' placeholder, which comes from
                 // whereClause.
                 pstmt.setTimestamp(1,saveUntil);
             }
             
             // delete one chunk at a time until no rows are left
             while (rowsDeleted != 0)
             { 
                 // Each run deletes at most one chunk and is committed at once, so chunks already
                 // deleted stay deleted if a later run fails. The loop stops when a run deletes 0
                 // rows.
                 rowsDeleted = pstmt.executeUpdate();
                 totalRowsDeleted +=rowsDeleted;
                 con.commit();
             } 
           
             pstmt.close();
        }
        finally 
        {
            if (pstmt !=null)
               pstmt.close();
        }
        return totalRowsDeleted;

    }

    
    private static String preaperStatment(Connection con, String connectionType, String tableName, String whereClause, String primaryKeyColumn, int chunkSize)
    {
        String sqlStatement = null;
        try
        {
            MultiLevelVersion sqlVer2005 = new MultiLevelVersion("9.0");
            // con must be a ConnectionTimestamp, because the pool version decides the syntax for
            // the non-Oracle branches.
            MultiLevelVersion ver = new MultiLevelVersion(((ConnectionTimestamp)con).getPoolVersion());
            MultiLevelVersion ver10 = new MultiLevelVersion("10");
             // Oracle syntax
            if (connectionType.equalsIgnoreCase(DBTypes.ORACLE_NAME)) 
            {
                // rownum < chunkSize deletes at most chunkSize - 1 rows per run, e.g. 999 for
                // 1000. A chunkSize of 1 deletes nothing.
                sqlStatement = "delete from "+ tableName + " where "+ whereClause + " and rownum < " + chunkSize;
            }
            else if ( !sqlVer2005.includes(ver) && ver.compareTo(ver10)<=0)// delete through a 'select top' subquery on the primary key
            {
              if (primaryKeyColumn==null)
                throw new RuntimeException("A 'primaryKeyColumn' name must be supplied.");
              // For example, T, ID and 500 give "delete T from (select top 500 ID as PKName  from
              // T where <clause> ) as t1 where t1.PKName = T.ID".
              sqlStatement = new StringBuilder().append("delete ").append(tableName).append(" from (").
              append("select top ").append(chunkSize).append(" ").append(primaryKeyColumn).append(" as PKName ").
              append(" from ").append(tableName).append(" where ").append(whereClause).
              append(" )").append(" as t1").append(" where t1.PKName = ").
              append(tableName).append(".").append(primaryKeyColumn).toString();
            }
            else
            {
                // For example, "delete top (500) T where <clause>".
                sqlStatement = "delete top ("+chunkSize+") "+ tableName + " where "+ whereClause;
            }
        }
        catch (InvalidVersionException e) {
        }
        // Stays null when a version string fails to parse.
        return sqlStatement;
       
    }
    
    /**
     * saveUntil is bound to the single '?' in whereClause. The return value is the total count
     * across all chunks.
     */
    public static int deleteInChunksByTimestamp(Connection con,String connectionType, String tableName, String whereClause,
            String primaryKeyColumn, int chunkSize,java.sql.Timestamp saveUntil) throws SQLException
    {
        int totalRowsDeleted = 0;
        String sqlStatement = preaperStatment(con,connectionType,tableName,whereClause,primaryKeyColumn,chunkSize);
        totalRowsDeleted = deleteRows(con,sqlStatement,saveUntil);
        
        return totalRowsDeleted;
    }
}
