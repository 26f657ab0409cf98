/*
 * Copies one instance's per-instance configuration from the "pw-upgraded" connection pool's
 * database into the "pw" database under a new instance id, as a server class driven by request
 * parameters. serverClassFunction reads the parameters, parses the XML in the free-parameter text
 * and, in "upgrade" mode, opens both connections, turns off auto-commit on the destination and
 * runs three copy steps in a fixed order: scheduled instances, purge information, then instance
 * parameters. Each step deletes the destination rows for the new id, reads the source rows for the
 * old id, inserts them under the new id and commits on its own. A failure in a later step
 * therefore rolls back only that step. The outcome goes back on the output stream as "+OK", or
 * "+FAIL" followed by an error line.
 */
package com.sydalia.shared.dbms.upgrade;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.jdom.Element;

public class UpgradeSchemaPerInstance implements ServerClassInterface
{

    /**
     * DECODE turns the one-letter summary level into a number: T=10, H=20, G=30, D=40, W=50, M=60.
     * This number is exposed as SUMMARY_LEVEL_ENUM, and it is what gets written to the
     * destination. DISTINCT drops duplicate rows. ORDER BY 3,4 DESC sorts by technology ascending,
     * then by that number descending.
     */
    private static final String GET_SRC_PURGE = "SELECT DISTINCT PWPI_TIME_TO_KEEP, PWPI_SUMMARY_LEVEL, PWPI_TECHNOLOGY, {pss DECODE(PWPI_SUMMARY_LEVEL, 'T', 10, 'H',20, 'G',30, 'D',40, 'W',50, 'M',60)} SUMMARY_LEVEL_ENUM, PWPI_PARTITION_LEVEL FROM PS_PWPI_PURGE_INFORMATION WHERE PWPI_PWII_ID = ? ORDER BY 3,4 DESC";
    private static final String DELETE_DST_PURGE = "delete from PS_PWPI_PURGE_INFORMATION where PWPI_PWII_ID = ?";
    /**
     * PWPI_SUMMARY_LEVEL here receives the numeric code from GET_SRC_PURGE, not the source letter.
     */
    private static final String INSERT_DST_PURGE = "insert into PS_PWPI_PURGE_INFORMATION (PWPI_PWII_ID,PWPI_SUMMARY_LEVEL, PWPI_TIME_TO_KEEP, PWPI_TECHNOLOGY, PWPI_PARTITION_LEVEL) values (?,?,?,?,?)";

    private static final String GET_SRC_INSTANCE_PARAMS = "select PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_PARAM_VALUE from PW_PWIP_INSTANCE_PARAM where PWIP_INCE_ID = ?";
    private final String DELETE_DST_INSTANCE_PARAMS = "delete from PW_PWIP_INSTANCE_PARAM where PWIP_INCE_ID = ?";
    /**
     * Parameter order is event id, name, instance id, value, which differs from the column order
     * read by GET_SRC_INSTANCE_PARAMS.
     */
    private static final String INSERT_DST_INSTANCE_PARAMS = "insert into PW_PWIP_INSTANCE_PARAM (PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_INCE_ID, PWIP_PARAM_VALUE) values (?,?,?,?)";

    private static final String GET_SRC_SCHEDULED_INSTANCE = "select PWSI_PWSE_ID, PWSI_INTERVAL, PWSI_ENABLED from PS_PWSI_SCHEDULED_INSTANCES where PWSI_PWII_ID = ?";
    private final String DELETE_DST_SCHEDULED_INSTANCE = "delete from PS_PWSI_SCHEDULED_INSTANCES where PWSI_PWII_ID = ?";
    private static final String INSERT_DST_SCHEDULED_INSTANCE = "insert into PS_PWSI_SCHEDULED_INSTANCES (PWSI_PWSE_ID, PWSI_PWII_ID, PWSI_INTERVAL, PWSI_ENABLED) values (?,?,?,?)";

    protected static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.upgrade", null, "PW", "FP", null, null, false, null);

    /**
     * Expects a "free-parameters-text" parameter holding XML with children mode, old-instance-id
     * and new-instance-id. Errors are caught here and reported as "+FAIL" rather than thrown.
     */
    public void serverClassFunction(ServerClassDataInterface myData)
        throws Exception
    {
        ConnectionManager cm = ConnectionManager.getInstance();
        Connection srcCon = null;
        Connection dstCon = null;
        // These stay -1 until parsed, so a failure before parsing logs -1 for both ids.
        int srcInstance = -1;
        int dstInstance = -1;
        try
        {
            PrintStream ps = new PrintStream(myData.getOutputStream());
            Hashtable<String, String> parameters = ParametersReader.parseParameters(myData.getInputStream(), null);
    
            String freeParameter = parameters.get("free-parameters-text");
            Element root = XmlBuilder.loadString(freeParameter).getRoot();
            String mode = root.getChildText("mode");
    
            // A missing mode element gives null here and throws, which ends in "+FAIL". Any mode
            // other than "upgrade" answers "+OK" without touching either database.
            if (mode.equals("upgrade"))
            {
                srcInstance = Integer.parseInt(root.getChildText("old-instance-id"));
                dstInstance = Integer.parseInt(root.getChildText("new-instance-id"));
                srcCon = cm.getConnection("pw-upgraded");
                dstCon = cm.getConnection("pw");
    
                ((ConnectionTimestamp)srcCon).setActivatePres(true);
                ((ConnectionTimestamp)dstCon).setActivatePres(true);
    
                // With auto-commit off, each step's delete and inserts commit or roll back as one
                // unit in that step.
                dstCon.setAutoCommit(false);
    
                // The steps are independent of each other. Each one commits before the next
                // starts, so this order decides which copies survive a later failure.
                upgradeScheduledInstance(srcInstance, dstInstance, srcCon, dstCon);
                upgradePurgeInformation(srcInstance, dstInstance, srcCon, dstCon);
                upgradeInstanceParams(srcInstance, dstInstance, srcCon, dstCon);
                ps.println("+OK");
            }
            else
            {
                ps.println("+OK");
            }    
        }
        catch (Exception e)
        {
            // A new PrintStream over the same output stream writes the failure lines. Parsing,
            // connection and SQL errors all end here.
            PrintStream ps = new PrintStream(myData.getOutputStream());
            ps.println("+FAIL");
            ps.println("+11347: Error occured see PW trc log file");
            m_logger.severe("2000347", null, new Object[]{new Integer(srcInstance), new Integer(dstInstance)}, e);
        }
        finally
        {
            // Each release swallows its own exception so that a failure freeing srcCon still lets
            // dstCon be freed.
            if (srcCon != null)
            {
                try
                {
                    cm.freeConnection(srcCon);
                }
                catch (Exception ex)
                {
                }
            }
            if (dstCon != null)
            {
                try
                {
                    cm.freeConnection(dstCon);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Replaces the destination instance's parameters with the source's, renaming or adjusting some
     * of them on the way. It commits on success, or rolls back and rethrows on SQLException.
     */
    private void upgradeInstanceParams(int srcInstance, int dstInstance, Connection srcCon, Connection dstCon)
        throws SQLException
    {
        PreparedStatement dstPstmt = null;
        PreparedStatement srcPstmt = null;
    
        try
        {
            // Deleting first means a rerun for the same new instance replaces its rows instead of
            // adding duplicates.
            dstPstmt = dstCon.prepareStatement(DELETE_DST_INSTANCE_PARAMS);
            dstPstmt.setInt(1, dstInstance);
            dstPstmt.execute();
            // Closed here because the same variable is reused for the insert statement below.
            dstPstmt.close();
            
            srcPstmt = srcCon.prepareStatement(GET_SRC_INSTANCE_PARAMS);
            srcPstmt.setInt(1, srcInstance);
            ResultSet rset = srcPstmt.executeQuery();
    
            dstPstmt = dstCon.prepareStatement(INSERT_DST_INSTANCE_PARAMS);
    
            int eventId;
            String paramName;
            String paramValue;
    
            while (rset.next())
            {
                eventId = rset.getInt(1);
                paramName = rset.getString(2);
                paramValue = rset.getString(3);
    
                // Rename or adjust specific parameters for the new schema
                if (eventId == 32 && paramName.equals("SERVICE-TIME"))
                    paramName = "OA-SERVICE-TIME";
    
                // For example, event 26 with TOP-BATCHES value " 10" trims to "10" and is written
                // as "30". Any other value is copied as read, untrimmed.
                if (eventId == 26 && paramName.equals("TOP-BATCHES") && paramValue.trim().equals("10"))
                    paramValue = "30";
    
                // Event 1 with OR-IN-TIME "2" becomes "4"; other events and values pass through
                // unchanged.
                if (eventId == 1 && paramName.equals("OR-IN-TIME") && paramValue.trim().equals("2"))
                    paramValue = "4";
    
                dstPstmt.setInt(1, eventId);
                dstPstmt.setString(2, paramName);
                // The destination instance id replaces the source's, so rows move from the old
                // instance to the new one.
                dstPstmt.setInt(3, dstInstance);
                dstPstmt.setString(4, paramValue);
                dstPstmt.execute();
            }
    
            rset.close();
            srcPstmt.close();
            dstPstmt.close();
            dstCon.commit();
        }
        catch (SQLException sqle)
        {
            try
            {
                // Undoes this step's delete and inserts only; steps that already committed stay.
                // The rethrow lets serverClassFunction report "+FAIL".
                dstCon.rollback();
            }
            catch (Exception e)
            {
            }
            throw sqle;
        }
        finally
        {
            // Closing again after the normal-path close is harmless, since JDBC treats close on a
            // closed statement as a no-op.
            if (srcPstmt != null)
            {
                try
                {
                    srcPstmt.close();
                }
                catch (Exception e){}
            }
            if (dstPstmt != null)
            {
                try
                {
                    dstPstmt.close();
                }
                catch (Exception e){}
            }
        }
    
    }

    /**
     * Replaces the destination instance's purge rules with the source's, converting each summary
     * level letter to its numeric code. For example, a source row with level 'H' is inserted with
     * level 20.
     */
    private void upgradePurgeInformation(int srcInstance, int dstInstance, Connection srcCon, Connection dstCon)
        throws SQLException
    {
        PreparedStatement dstPstmt = null;
        PreparedStatement srcPstmt = null;
    
        ResultSet rset = null;
    
        int time = 0;
        String tech = null;
        String partitionLevel = null;
    
        try
        {
            dstPstmt = dstCon.prepareStatement(DELETE_DST_PURGE);
            dstPstmt.setInt(1, dstInstance);
            dstPstmt.execute();
            dstPstmt.close();
    
            srcPstmt = srcCon.prepareStatement(GET_SRC_PURGE);
            srcPstmt.setInt(1, srcInstance);
            rset = srcPstmt.executeQuery();
    
            dstPstmt = dstCon.prepareStatement(INSERT_DST_PURGE);
    
            while (rset.next())
            {
                time = rset.getInt("PWPI_TIME_TO_KEEP");
                // Read by the alias from the query. If the expression yields SQL NULL, getInt
                // returns 0 and 0 is inserted.
                int sumLevel = rset.getInt("SUMMARY_LEVEL_ENUM");
    
                tech = rset.getString("PWPI_TECHNOLOGY");
                partitionLevel = rset.getString("PWPI_PARTITION_LEVEL");
    
                dstPstmt.setInt(1, dstInstance);
                dstPstmt.setInt(2, sumLevel);
                dstPstmt.setInt(3, time);
                dstPstmt.setString(4, tech);
                dstPstmt.setString(5, partitionLevel);
                // Runs once per distinct source row, with the instance id swapped for dstInstance.
                dstPstmt.executeUpdate();
            }
    
            // Commits the delete and all inserts together; with no source rows, this leaves the
            // destination instance with no purge rows.
            dstCon.commit();
        }
        catch (SQLException sqle)
        {
            try
            {
                dstCon.rollback();
            }
            catch (Exception e)
            {
            }
            throw sqle;
        }
        finally
        {
            // The result set is closed here only, both on success and on failure.
            if (rset != null)
            {
                try
                {
                    rset.close();
                }
                catch (Exception e){}
            }
            if (srcPstmt != null)
            {
                try
                {
                    srcPstmt.close();
                }
                catch (Exception e){}
            }
            if (dstPstmt != null)
            {
                try
                {
                    dstPstmt.close();
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * Replaces the destination instance's scheduled events with the source's, copying event id,
     * interval and enabled flag unchanged and only swapping the instance id.
     */
    private void upgradeScheduledInstance(int srcInstance, int dstInstance, Connection srcCon, Connection dstCon)
        throws SQLException
    {
        PreparedStatement dstPstmt = null;
        PreparedStatement srcPstmt = null;
        ResultSet rset = null;
    
        try
        {
            dstPstmt = dstCon.prepareStatement(DELETE_DST_SCHEDULED_INSTANCE);
            dstPstmt.setInt(1, dstInstance);
            dstPstmt.execute();
            dstPstmt.close();
    
            srcPstmt = srcCon.prepareStatement(GET_SRC_SCHEDULED_INSTANCE);
            srcPstmt.setInt(1, srcInstance);
            rset = srcPstmt.executeQuery();
    
            dstPstmt = dstCon.prepareStatement(INSERT_DST_SCHEDULED_INSTANCE);
    
            while (rset.next())
            {
                int eventId = rset.getInt("PWSI_PWSE_ID");
                int interval = rset.getInt("PWSI_INTERVAL");
                String enabled = rset.getString("PWSI_ENABLED");
    
                dstPstmt.setInt(1, eventId);
                dstPstmt.setInt(2, dstInstance);
                dstPstmt.setInt(3, interval);
                dstPstmt.setString(4, enabled);
                // Each row goes in as it is read; a failing insert throws and rolls back this
                // step's delete as well.
                dstPstmt.executeUpdate();
            }
    
            // Committing makes this step permanent before upgradePurgeInformation runs.
            dstCon.commit();
        }
        catch (SQLException sqle)
        {
            try
            {
                dstCon.rollback();
            }
            catch (Exception e)
            {
            }
            throw sqle;
        }
        finally
        {
            if (rset != null)
            {
                try
                {
                    rset.close();
                }
                catch (Exception e){}
            }
    
            if (srcPstmt != null)
            {
                try
                {
                    srcPstmt.close();
                }
                catch (Exception e){}
            }
            if (dstPstmt != null)
            {
                try
                {
                    dstPstmt.close();
                }
                catch (Exception e){}
            }
        }
    }
}
