package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The instances that an alarm loads (pool pw): the instances of the technology that are scheduled for the alarm
 * (an enabled PS_PWSI_SCHEDULED_INSTANCES row), each with the collector installation it is connected to
 * (PS_INIC_INST_CONNECTION) and the focal point installation of that collector's product.
 */
public class SchedulerInstancesManager
{
	private static final String INSTANCE_INTERVAL = "INSTANCE_INTERVAL";

	private static final String SELECT_INSTANCES = "SELECT INCE_NAME INSTANCE_NAME, INCE_ID INSTANCE_ID, "
		+ "FP.INLL_ID INSTALLATION_ID, FP.INLL_INPR_CODE PRODUCT_CODE, INCE_SERVER_NAME SERVER_NAME, "
		+ "INCE_INTE_CODE TECHNOLOGY, COL.INLL_ID COLLECTOR_INSTALLATION_ID, COL.INLL_INIT_CODE INSTALLATION_CODE, "
		+ "PWSI_INTERVAL " + INSTANCE_INTERVAL + " "
		+ "FROM PS_INCE_INSTANCE, PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION COL, PS_INLL_INSTALLATION FP, "
		+ "PS_PWSI_SCHEDULED_INSTANCES "
		+ "WHERE INCE_INTE_CODE = ? AND INCE_DELETED = 'F' AND INIC_INCE_ID = INCE_ID AND INIC_DELETED = 'F' "
		+ "AND COL.INLL_ID = INIC_INLL_ID AND COL.INLL_DELETED = 'F' AND COL.INLL_INIT_CODE <> 'FP' "
		+ "AND FP.INLL_INPR_CODE = COL.INLL_INPR_CODE AND FP.INLL_INIT_CODE = 'FP' AND FP.INLL_DELETED = 'F' "
		+ "AND PWSI_PWSE_ID = ? AND PWSI_PWII_ID = INCE_ID AND (PWSI_ENABLED IS NULL OR PWSI_ENABLED <> 'F') "
		+ "ORDER BY INCE_ID";

	/**
	 * The product code and the SDK flag do not narrow the instances: they are those of the technology.
	 * 
	 * @return rowsets/rowset/row, a row per instance, a child element per column (none when NULL): INSTANCE_NAME,
	 *         INSTANCE_ID, INSTALLATION_ID (of the focal point), PRODUCT_CODE, SERVER_NAME, TECHNOLOGY,
	 *         COLLECTOR_INSTALLATION_ID, INSTALLATION_CODE (the collector's installation type), INSTANCE_INTERVAL
	 */
	public static Document getInstances(String technology, String productCode, int alarmId, boolean isSdk)
		throws SQLException, PssInternalException
	{
		Element rowset = new Element("rowset");
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			PreparedStatement pstmt = con.prepareStatement(SELECT_INSTANCES);
			try
			{
				pstmt.setString(1, technology);
				pstmt.setInt(2, alarmId);
				ResultSet rs = pstmt.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					Element row = new Element("row");
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						String value = rs.getString(i);
						if (value != null)
						{
							row.addContent(new Element(md.getColumnLabel(i).toUpperCase()).setText(value.trim()));
						}
					}
					rowset.addContent(row);
				}
			}
			finally
			{
				pstmt.close();
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
		return new Document(new Element("rowsets").addContent(rowset));
	}

	/**
	 * @return the instance's interval in getInstances' answer: it loads on every interval-th run of the alarm;
	 *         -1 when the answer has no such instance
	 */
	public static int getInstanceInterval(Document instances, int instanceId)
	{
		Iterator<?> rowsets = instances.getRootElement().getChildren("rowset").iterator();
		while (rowsets.hasNext())
		{
			Iterator<?> rows = ((Element) rowsets.next()).getChildren("row").iterator();
			while (rows.hasNext())
			{
				Element row = (Element) rows.next();
				if (String.valueOf(instanceId).equals(row.getChildText("INSTANCE_ID")))
				{
					return Integer.parseInt(row.getChildText(INSTANCE_INTERVAL));
				}
			}
		}
		return -1;
	}
}
