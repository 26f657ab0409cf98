/*
 * Rebuilds the subpartition templates of a technology's STS tables, but only when the "pw" pool is
 * Oracle and uses partitions. It reads the ids of that technology's instances that are not
 * deleted, monitored and enabled. It then runs one ALTER TABLE per STS table, giving each instance
 * its own list subpartition plus a default one. Progress lines are written to the caller's output
 * stream either way, and the finally block closes both statements and returns the connection to
 * the pool.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Table;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Element;

public class StsOracleSubPartitionTemplateUpdater implements ServerClassInterface{

    private static final String Get_Instances_Per_Tech_Query = "SELECT INCE_ID FROM "+
        "PS_INCE_INSTANCE WHERE INCE_INTE_CODE = ? AND INCE_DELETED = 'F'AND INCE_MONITORED = 'T'AND "+
        "INCE_ENABLED = 'T'";

    /* Rebuilds the subpartition template of the technology's STS tables
     * with one subpartition per active instance, then reports progress.
     **/
    @Override
    public void serverClassFunction(ServerClassDataInterface myData)
        throws Exception {
        Element root = myData.getXml().getRootElement();
        String techCode = root.getChildText("source-technology-code");
        Connection conn = null;
        ConnectionManager cm = ConnectionManager.getInstance();
        PreparedStatement pstmt = null;
        Statement stmt = null;
        try{
            // conn is still null at this call; the pooled connection is taken only after both
            // checks pass.
            if (cm.getPoolType("pw").equals("oracle") && cm.isPWUsePartitions(conn)){
                conn = cm.getConnection("pw");
                pstmt = conn.prepareStatement(Get_Instances_Per_Tech_Query);
                pstmt.setString(1, techCode);
                Vector<String> instanceIds = new Vector<String>();
                ResultSet res = pstmt.executeQuery();
                while(res.next()){
                    // Ids are read as ints and turned back into strings, so they enter the DDL as
                    // bare numeric literals.
                    instanceIds.add(Integer.toString(res.getInt(1)));
                }
                DdmlFilesReader ddmls = DdmlFilesReader.getInstance("pw",false);
                Vector <Table> stsTables = ddmls.getStsTablesOfProduct(techCode);
                stmt=  conn.createStatement();
                for (Table stsTab : stsTables){
                    StringBuffer alterStmt = new StringBuffer();
                    alterStmt.append("ALTER TABLE "+stsTab.getName()+" SET SUBPARTITION TEMPLATE (");
                    for (String id : instanceIds){
                        // With ids 7 and 12 this appends "SUBPARTITION S_7 VALUES (7)
                        // ,SUBPARTITION S_12 VALUES (12) ,". Each entry leaves a trailing comma,
                        // so the default entry must come last to close the list. With no
                        // instances, the template holds only the default.
                        alterStmt.append("SUBPARTITION S_"+id+" VALUES ("+id+") ,");
                    }
                    alterStmt.append("SUBPARTITION "+stsTab.getShortcut()+"_DFLT VALUES (DEFAULT))");
                    stmt.execute(alterStmt.toString());
                    alterStmt = null;
                }
            }
            // These lines are written even when the pool check skipped all table changes.
            PrintStream ps = new PrintStream(myData.getOutputStream());
            ps.println("+PROGRESS");
            ps.println("+100 100");
        }finally {
            if(pstmt!=null)
                pstmt.close();
            if(stmt!=null)
                stmt.close();
            if(conn != null) {
                cm.freeConnection(conn);
                conn = null;
            }
        }
    }

}
