package com.sydalia.shared.registry;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A batch of registry requests (get, set, delete), each with an id, run in the order they were added by
 * sendRequestToFocal. The answer holds one response per request:
 * <pre>
 * &lt;responses&gt;
 *   &lt;response id="N"&gt;&lt;error&gt;&lt;code&gt;0&lt;/code&gt;&lt;/error&gt;&lt;LEAF&gt;...copy of the key's tree...&lt;/LEAF&gt;&lt;/response&gt;
 * &lt;/responses&gt;
 * </pre>
 * where LEAF is the last segment of the key (a set or delete answers with no tree). A get of a missing key
 * answers code 1 and a description.
 */
public class RegistryRequestBuilder
{
	private static final String GET = "get";
	private static final String SET = "set";
	private static final String DELETE = "delete";

	/** where a copy of the answer is kept, null for none */
	private String m_backupFile = null;

	/** the requests: {type, id, key, value} */
	private List<String[]> m_requests = new ArrayList<String[]>();

	/**
	 * @param backupFile where a copy of the answer is kept; when the registry cannot be read,
	 *        the answer kept there is returned
	 */
	public RegistryRequestBuilder(String backupFile)
	{
		m_backupFile = backupFile;
	}

	/**
	 * Its callers (ConnectionPoolsDefinition, ConnectionPoolMove) always pass 1, and nothing they do depends
	 * on the value: it is ignored. No backup copy is kept.
	 */
	public RegistryRequestBuilder(int ignored)
	{
	}

	public void addGet(int id, String key)
	{
		m_requests.add(new String[] { GET, Integer.toString(id), key, null });
	}

	public void addSet(int id, String key, String value)
	{
		m_requests.add(new String[] { SET, Integer.toString(id), key, value });
	}

	public void addDelete(int id, String key)
	{
		m_requests.add(new String[] { DELETE, Integer.toString(id), key, null });
	}

	/**
	 * Runs the requests in order.
	 * @throws PssInternalException when the registry cannot be read or written (and no backup answer exists)
	 */
	public RegistryResponseHandler sendRequestToFocal() throws PssInternalException
	{
		Element responses = new Element("responses");
		try
		{
			synchronized (QuickRegistry.class)
			{
				for (int i = 0; i < m_requests.size(); i++)
				{
					responses.addContent(run(m_requests.get(i)));
				}
			}
		}
		catch (PssInternalException e)
		{
			if (m_backupFile == null || !new File(m_backupFile).isFile())
			{
				throw e;
			}
			return new RegistryResponseHandler(QuickRegistry.readXml(new File(m_backupFile)).detachRootElement());
		}
		if (m_backupFile != null)
		{
			QuickRegistry.writeXml(new Document((Element) responses.clone()), new File(m_backupFile));
		}
		return new RegistryResponseHandler(responses);
	}

	private static Element run(String[] request) throws PssInternalException
	{
		String type = request[0];
		String key = request[2];
		Element response = new Element("response");
		response.setAttribute("id", request[1]);
		Element error = new Element("error");
		response.addContent(error);
		String code = "0";
		if (type.equals(GET))
		{
			Element e = QuickRegistry.find(key);
			if (e == null)
			{
				code = "1";
				error.addContent(new Element("description").setText(QuickRegistry.notFound(key).getMessage()));
			}
			else
			{
				String[] segments = QuickRegistry.split(key);
				Element copy = (Element) e.clone();
				copy.setName(segments[segments.length - 1]);
				response.addContent(copy);
			}
		}
		else if (type.equals(SET))
		{
			QuickRegistry.setValue(key, request[3]);
		}
		else
		{
			QuickRegistry.delete(key);
		}
		error.addContent(0, new Element("code").setText(code));
		return response;
	}
}
