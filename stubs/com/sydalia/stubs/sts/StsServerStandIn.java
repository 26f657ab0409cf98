package com.sydalia.stubs.sts;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

/**
 * Stand-in for an STS server and for the Insight correlation server, other programs that the infra focal point's
 * STS core pulls STS entries from: the server is a folder whose entry files (*.xml) it answers a pull with, each
 * handed over once (the file is removed; a file that is not an entry is renamed *.bad). An entry file holds the rows
 * of one table for one entity (instance) and one time slice (GMT), with the columns they give, in their order;
 * a column that a row lacks is null:
 * <pre>
 * &lt;sts-entry table="PW_ORSE_SESSION_STATS_S" entity-id="1" timeslice="2024-01-03 10:07:00"
 *     columns="ORSE_PWII_INSTANCE_ID ORSE_TIMESTAMP ORSE_SESSION_ID ..."&gt;
 *   &lt;row ORSE_PWII_INSTANCE_ID="1" ORSE_TIMESTAMP="2024-01-03 10:07:00" ORSE_SESSION_ID="12" .../&gt;
 * &lt;/sts-entry&gt;
 * </pre>
 */
public class StsServerStandIn
{
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.stubs.sts", null, "IN", "INBA", null, null, false, null);

	private File m_folder;

	/**
	 * @param folder the folder of the server's entry files (none when it does not exist)
	 */
	public StsServerStandIn(File folder)
	{
		m_folder = folder;
	}

	/**
	 * @return the entries of the server's files, in the order of the file names
	 */
	public synchronized List<Entry> pull()
	{
		List<Entry> entries = new Vector<Entry>();
		File[] files = m_folder.listFiles();
		if (files == null)
		{
			return entries;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (!file.isFile() || !file.getName().endsWith(".xml"))
			{
				continue;
			}
			try
			{
				entries.add(new Entry(new XmlBuilder(file).getRoot()));
				file.delete();
			}
			catch (Exception e)
			{
				s_logger.log(Level.WARNING, "The STS entry file " + file + " is not an entry: renamed .bad", e);
				file.renameTo(new File(file.getPath() + ".bad"));
			}
		}
		return entries;
	}

	/**
	 * An STS entry: what it is of, its columns and its rows.
	 */
	public static class Entry
	{
		private StsEntryProperties m_properties;
		private String[] m_columns;
		private List<String[]> m_rows = new Vector<String[]>();

		Entry(Element entry) throws PssInternalException, ParseException
		{
			if (!entry.getName().equals("sts-entry"))
			{
				throw new PssInternalException("the root element is " + entry.getName() + ", not sts-entry");
			}
			m_properties = new StsEntryProperties(entry.getAttributeValue("table"), Integer.parseInt(entry.getAttributeValue("entity-id")),
				PsDateFormat.parseGMT(entry.getAttributeValue("timeslice")).getTime());
			StringTokenizer st = new StringTokenizer(entry.getAttributeValue("columns"));
			m_columns = new String[st.countTokens()];
			for (int i = 0; i < m_columns.length; i++)
			{
				m_columns[i] = st.nextToken();
			}
			for (Element row : XMLUtility.getChildren(entry, "row"))
			{
				String[] values = new String[m_columns.length];
				for (int i = 0; i < m_columns.length; i++)
				{
					values[i] = row.getAttributeValue(m_columns[i]);
				}
				m_rows.add(values);
			}
		}

		public StsEntryProperties getProperties()
		{
			return m_properties;
		}

		public String[] getColumns()
		{
			return m_columns;
		}

		public List<String[]> getRows()
		{
			return m_rows;
		}

		public String toString()
		{
			return m_properties.getTableName() + " of entity " + m_properties.getEntityId() + " at "
				+ PsDateFormat.formatGMT(m_properties.getTimeslice());
		}
	}
}
