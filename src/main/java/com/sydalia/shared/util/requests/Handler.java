package com.sydalia.shared.util.requests;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request handler that serves requests of several types:
 * <requests><request type="T">...</request>...</requests>. Each request is done by a new object of
 * the InterfaceRequestXml class that the subclass registered for its type, which fills a
 * <response type="T"> element; the answer is <responses><response>...</responses>, or the stream
 * of a request that returns one.
 */
public abstract class Handler implements ServerClassInterface
{
	private Hashtable<String, Class<? extends InterfaceRequestXml>> m_requestTypes = new Hashtable<String, Class<? extends InterfaceRequestXml>>();

	public Handler() throws PssInternalException
	{
		fillRequestsTable();
	}

	/**
	 * registers the request types of the handler (addRequestType)
	 */
	protected abstract void fillRequestsTable() throws PssInternalException;

	protected void addRequestType(String type, Class<? extends InterfaceRequestXml> requestClass)
	{
		m_requestTypes.put(type, requestClass);
	}

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		Element responses = new Element("responses");
		Iterator<?> requests = myData.getXml().getRootElement().getChildren("request").iterator();
		while (requests.hasNext())
		{
			Element request = (Element)requests.next();
			String type = request.getAttributeValue("type");
			Class<? extends InterfaceRequestXml> requestClass = (type == null) ? null : m_requestTypes.get(type);
			if (requestClass == null)
			{
				throw new PssInternalException("unknown request type " + type);
			}
			InterfaceRequestXml work = requestClass.getDeclaredConstructor().newInstance();
			Element response = new Element("response").setAttribute("type", type);
			responses.addContent(response);
			work.doWork(request, response);
			InputStream returned = returnedStream(work);
			if (returned != null)
			{
				copy(returned, myData.getOutputStream());
				return;
			}
		}
		myData.putXml(new Document(responses));
	}

	private static InputStream returnedStream(InterfaceRequestXml work) throws Exception
	{
		try
		{
			return work.getReturnedStream();
		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new PssInternalException(t);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception
	{
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		in.close();
	}
}
