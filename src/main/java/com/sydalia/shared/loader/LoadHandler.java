package com.sydalia.shared.loader;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.streams.JoinedStringInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Loads a product's answer to a load request. Its first character "1" says that the product loaded the data
 * itself (nothing more is read); otherwise the answer is a rowsets document, parsed by a namespace-aware SAX
 * parser into a RowsetsHandler, which loads each rowset (see RowsetsHandler). The text of each rowset that
 * failed is written, one line each, to the output stream given.
 */
public class LoadHandler
{
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null, false, null);

	/** when to ask the product again (milliseconds since 1970), 0 for not again; a retry is not retried */
	public long retryTime = 0;

	private List<LoaderError> m_loadResult = null;

	/**
	 * Loads the answer.
	 * 
	 * @param isRetry whether the request answered is itself a retry
	 * @throws LoaderException when the answer is empty, is not a rowsets document, or its load stopped
	 *             (an error in a rowset without continue-on-error)
	 */
	public LoadHandler(InputStream answer, OutputStream out, int instanceId, String productCode, String server, String technology,
		JobGroup jobGroup, boolean isRetry) throws LoaderException
	{
		int first;
		try
		{
			first = answer.read();
		}
		catch (IOException e)
		{
			throw new LoaderException("Cannot read the answer of product " + productCode + ": " + e.getMessage(), e);
		}
		if (first == -1)
		{
			throw new LoaderException("No response from the product " + productCode + ".");
		}
		if (first == '1')
		{
			s_logger.fine("Product " + productCode + " loaded the data of instance " + instanceId + " itself");
			return;
		}
		RowsetsHandler handler = new RowsetsHandler(instanceId, productCode, technology, server, jobGroup);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new JoinedStringInputStream(String.valueOf((char) first), answer), handler);
		}
		catch (Exception e)
		{
			if (!(e instanceof SAXException))
			{
				// the rowsets handler saw no error (e.g. the answer broke off): the rowset in progress fails here
				handler.updateLoadFailed(e.toString());
			}
			handler.releaseLocks();
			Exception cause = (handler.getRowsetsException() != null) ? handler.getRowsetsException() : e;
			throw new LoaderException("The load of product " + productCode + ", instance " + instanceId + " stopped"
				+ (handler.getLastRowsetName() == null ? "" : " at rowset " + handler.getLastRowsetName()) + ": "
				+ cause.getMessage(), cause);
		}
		finally
		{
			handler.closeHandler();
		}
		m_loadResult = handler.getLoadResult();
		if (!isRetry)
		{
			retryTime = handler.m_retryTime;
		}
		PrintStream print = new PrintStream(out, true);
		for (int i = 0; i < m_loadResult.size(); i++)
		{
			if (!m_loadResult.get(i).isEndedOK())
			{
				print.println(m_loadResult.get(i));
			}
		}
	}

	/**
	 * @return whether every rowset loaded OK (true for a load by the product itself)
	 */
	public boolean isAllEndedOk()
	{
		if (m_loadResult != null)
		{
			for (int i = 0; i < m_loadResult.size(); i++)
			{
				if (!m_loadResult.get(i).isEndedOK())
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return the job history id of the first rowset that failed, or else of the last rowset; 0 when none
	 */
	public long getWorstJobHistoryId()
	{
		long id = 0;
		if (m_loadResult != null)
		{
			for (int i = 0; i < m_loadResult.size(); i++)
			{
				id = m_loadResult.get(i).getJobHistoryId();
				if (!m_loadResult.get(i).isEndedOK())
				{
					return id;
				}
			}
		}
		return id;
	}
}
