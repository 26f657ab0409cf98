package com.sydalia.shared.registry;

import java.util.Iterator;

import org.jdom.Element;

/**
 * The answer of a RegistryRequestBuilder: a &lt;responses&gt; element with one &lt;response id="N"&gt; per request.
 */
public class RegistryResponseHandler
{
	private Element m_responses;

	RegistryResponseHandler(Element responses)
	{
		m_responses = responses;
	}

	/**
	 * @return the &lt;responses&gt; element itself (not a copy)
	 */
	public Element getResponse()
	{
		return m_responses;
	}

	/**
	 * @return the first &lt;response&gt; with that id, null when there is none
	 */
	public Element getResponse(int id)
	{
		String value = Integer.toString(id);
		Iterator<?> it = m_responses.getChildren("response").iterator();
		while (it.hasNext())
		{
			Element response = (Element) it.next();
			if (value.equals(response.getAttributeValue("id")))
			{
				return response;
			}
		}
		return null;
	}
}
