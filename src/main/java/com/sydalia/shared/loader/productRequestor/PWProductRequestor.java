/*
 * Builds a load request for one product instance, sends it to the product, and then either loads
 * the reply or reports loaded files back. productRequestor takes a "pw" connection and reads the
 * product's statistics tables under a class-wide lock. A LoadRequest chosen by the product's load
 * type then adds one request per table, and process parameters are attached. The connection is
 * freed before any remote call. sendRequests reads the reply's first byte: "1" sets m_directLoad,
 * and any other byte goes with the rest of the stream to pwLoad. After the sendPostRequest hook,
 * sendLoadedFilesNotification runs only when m_directLoad is still false.
 */
package com.sydalia.shared.loader.productRequestor;

import com.sydalia.pw.common.TableFilterHolder;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.pw.loader.LoadRequestorParameters;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoadHandler;
import com.sydalia.shared.loader.LoadedFiles;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.streams.JoinedStringInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PWProductRequestor extends ProductRequestor
{
	/**
	 * Static, so every instance shares it: only one thread at a time reads, drops or re-fetches
	 * the "pw" DDML reader.
	 */
	private static Object ddmlReaderLock = new Object();
	/**
	 * When true, the load request goes to "in-data-load" instead of the "<product>-data-load"
	 * endpoint of the installation.
	 */
	private boolean sendRequest2InfraFp = false;
	public PWProductRequestor(int instanceId,String installCode, String productCode, String technology, String server, String instanceName , int alarmId, String threadGroup,JobGroup jg, int timeout, boolean sendRequest2InfraFp)
	{
		super(instanceId, installCode, productCode, technology, server,instanceName, alarmId, threadGroup, jg, timeout);
		this.sendRequest2InfraFp = sendRequest2InfraFp;
	}

	public void productRequestor() throws ConnectionPoolException,SQLException,PssInternalException,LoaderException
	{
		TableFilterHolder tablesHolder = null;
		LoadRequest loadRequest = null;
		Connection conn = null;
		ConnectionManager cm = null;
		try
		{
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection("pw");
			tablesHolder = new TableFilterHolder(m_productCode, m_instanceId,conn);
			Vector<Table> tables = null;
			synchronized (ddmlReaderLock)
			{
				DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw",true);
				logger.fine("Trying to get statistics tables for product: " + m_productCode);
				tables = dreader.getStatisticsTablesOfProductForLoad(m_productCode);
				// An empty table list triggers one retry: the "pw" reader is removed through
				// removeFromDfrs and fetched again. Only a second empty list is an error.
				if(tables.size() == 0)
				{
					dreader.removeFromDfrs("pw");
					dreader = DdmlFilesReader.getInstance("pw",true);
					tables = dreader.getStatisticsTablesOfProductForLoad(m_productCode);
					if(tables.size() == 0)
						throw new LoaderException("Tables list is empty");	
				}
			}
			String loadType = "";
			// loadType is both the LoadRequest factory key and the value passed with each table
			// request; a null here means the product has no load type.
			loadType = LoadRequestorParameters.getLoadType(m_productCode);
			if (loadType == null)
			{
				throw new LoaderException("LoadType for " + m_productCode + " not defined in load_types.xml");
			}
			loadRequest = LoadRequest.loadRequestFactory(loadType, conn, m_instanceId, m_technology,m_server, m_instanceName, tables);
			// Each DDML table is paired with the filter table of the same name from tablesHolder,
			// in the reader's order.
			for(int i = 0; i < tables.size(); ++i)
			{
				Table ddmlTable = tables.get(i);
				String tableName = ddmlTable.getName();
				TableFilterTable tft = tablesHolder.getFilterTableByName(tableName);
				loadRequest.addCurrRequest(tft,ddmlTable, loadType, m_productCode,m_jobGroup);
			}
			// An instance id of 0 is passed to the parameter lookup as -1.
			Document params = InstanceParamsManager.getProcessParameters(m_alarmId,m_instanceId==0?-1:m_instanceId,true);
			// The parameters come from the first "row" under "rowset" and are added as attributes
			// of the queries element that is sent.
			Element paramsRow = params.getRootElement().getChild("rowset").getChild("row");
			Element queriesElement = loadRequest.getQueries();
			LoadRequest.addParameteresAttributes(paramsRow,queriesElement);
			// The connection is freed and both references nulled before the remote calls, so no DB
			// connection is held while waiting on the product. The finally block then skips
			// freeing it a second time.
			cm.freeConnection(conn);
			conn = null;
			cm.release();
			cm = null;
			String pc = EnhancedString.lower(m_productCode);
			sendRequests(queriesElement,m_installCode,pc,m_technology);
			sendPostRequest();
			if (!m_directLoad)
			{
				sendLoadedFilesNotification(m_installCode,m_instanceId,pc,m_technology,m_server);
			}
			
		}
		finally
		{
			// Reached with non-null references only when something failed before the early release
			// above.
			if (cm != null)
			{
				if (conn != null)
				{
					cm.freeConnection(conn);
				}
				cm.release();
			}
		}
	}

	/**
	 * Repeats request/response rounds until LoadedFiles reports zero files in the next batch; any
	 * exception, including one from a round, surfaces as a LoaderException. Each round's argument
	 * is the number of entries from the previous batch that were not deleted. For example, 10 sent
	 * and 4 deleted gives 6, while 10 sent and 10 deleted gives 0.
	 */
	private void sendLoadedFilesNotification(String installationCode,int instanceId,String productCode,String tech, String serverName) throws LoaderException
	{
		int filesDeleted = 0;
		int numFiles = 0; // init to some value
		try
		{
			LoadedFiles lf = new LoadedFiles(instanceId,productCode, tech,serverName);
			// send rquest and receive response, delete loaded files entries from databases till there is no responses
			while(true)
			{
				Document doc = lf.getFilesLoaded(numFiles - filesDeleted);
				numFiles = lf.filesNum(doc);
				if(0 == numFiles)
				{
					break;
				}
				// prepare client data
				ClientData data = new ClientData(doc);
				if(logger.isLoggerLevelEnabled(Level.FINE))
				{
					logger.fine("sending files loaded request to " + installationCode + "\nrequset is: " + new XMLOutputter().outputString(doc));
				}
				// send request and get response
				ClientRequestor requestor = new ClientRequestor(productCode +
						"-files-loaded", "/install_id/" + installationCode);
				ClientData resp = requestor.sendAndReceive(data);
				Document respDoc = resp.getReturnedXml();
				if(null != respDoc)
				{
					if(logger.isLoggerLevelEnabled(Level.FINE))
					{
						logger.fine("got files loaded response from " + productCode + '/' + installationCode +
								"\nresponse is: " + new XMLOutputter().outputString(respDoc));
					}
					// delete files loaded entreis in db and adjust number of next request, band to the number of deleted entries
					filesDeleted = lf.deleteFilesLoaded(respDoc);
					logger.finer("Deleted loaded files entries from product code " + productCode + '/' + installationCode);
				}
				else
				{
					logger.fine("got EMPTY files loaded response from " + productCode + '/' + installationCode);
					// With an empty reply nothing was deleted, so the next argument equals the
					// previous batch size.
					filesDeleted = 0;
				}
			}
		}
		catch(Exception e)
		{
			throw new LoaderException(e.getMessage(), e);
		}
	}
	
	/**
	 * The queries element becomes the root of the sent document. The reply's first byte decides
	 * between direct load and handler load.
	 */
	private void sendRequests(Element sqlQuery, String installationCode, String productCode, String tech) throws LoaderException
	{
		Document doc = new Document(sqlQuery);
		ClientData data = new ClientData(doc);
		try
		{
			logger.fine("sending load request to " + installationCode);
			logger.finer(new XMLOutputter().outputString(sqlQuery));
			ClientRequestor requestor = null;
			if(sendRequest2InfraFp)
			{
				requestor = new ClientRequestor("in-data-load");
			}
			else
			{
				requestor = new ClientRequestor(EnhancedString.lower(productCode) + "-data-load","/install_id/" + installationCode);
			}
			// A timeout of -1 leaves the requestor's own timeout unchanged.
			if(m_timeout > -1)
			{
				requestor.setTimeout(m_timeout);
			}
			ClientData resp = requestor.sendAndReceive(data);
			// read() returns -1 when the stream ends before any byte arrives, which is treated as
			// no response.
			int responseIdicator = resp.getReturnedInputStream().read();
			if(responseIdicator == -1)
			{
				throw new LoaderException("No response from the product.");
			}
			// The consumed byte is turned back into a one-character string and joined in front of
			// the remaining stream, so the handler receives the complete reply.
			String firstChar = new Character((char)responseIdicator).toString();
			// "1" marks a direct load by the product; anything else is load data for the handler
			if(firstChar.equals("1"))
			{
				m_directLoad = true;
			}
			else
			{
				pwLoad(installationCode,productCode,tech,new JoinedStringInputStream(firstChar, resp.getReturnedInputStream()));
			}
		}
		catch(Exception e)
		{
			throw new LoaderException(e.getMessage(), e);
		}
	}
	/**
	 * The response stream is closed on both the success and failure paths of LoadHandler
	 * construction. The handler's worst job history id, retry time and overall status then
	 * overwrite the values runTask set.
	 */
	private void pwLoad(String installationCode, String productCode, String tech, InputStream isRes) throws CommunicationException,IOException,LoaderException
	{
		LoadHandler handler = null;
		try
		{
			// A positive m_runsTime marks this run as a retry for the handler.
			boolean isRetry = (m_runsTime > 0);
			handler = new LoadHandler(isRes, new ByteArrayOutputStream(), m_instanceId, productCode, m_server, tech,m_jobGroup,isRetry);
		}
		catch (LoaderException le)
		{
			isRes.close();
			throw le;
		}
		isRes.close();
		jhId = handler.getWorstJobHistoryId();
		// Rescheduling is requested only when the handler reports a positive retry time.
		if (handler.retryTime > 0)
		{
			setReScheduleTime(handler.retryTime);
		}
		isAllEndedOk = handler.isAllEndedOk();
		logger.finer("product code " + productCode + '/' + installationCode + " ended with: isAllEndedOk=" + isAllEndedOk + ",jhId=" + jhId);
	}

	/**
	 * Empty hook, called after the load request and before the loaded-files notification;
	 * subclasses can override it.
	 */
	protected void sendPostRequest() throws LoaderException
	{
	}

	
	public static ProductRequestor productRequestorFactory(int instanceId,String installCode, String productCode, String technology, String server,String instanceName, int alarmId, String threadGroup,JobGroup jg, int timeout, boolean sendRequest2InfraFp)
	{
		return new PWProductRequestor(instanceId,installCode, productCode, technology, server,instanceName,alarmId, threadGroup,jg,timeout, sendRequest2InfraFp);
	}
}
