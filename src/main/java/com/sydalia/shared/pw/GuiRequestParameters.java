package com.sydalia.shared.pw;

import org.jdom.Element;

/**
 * The id and description of a GUI request, which its answer repeats: &lt;response id=".." desc=".."&gt;.
 */
public class GuiRequestParameters
{
	private String m_id;
	private String m_desc;

	public GuiRequestParameters(String id, String desc)
	{
		m_id = id;
		m_desc = desc;
	}

	/**
	 * @return an empty &lt;response&gt; element of the request (an attribute that the request lacks is left out)
	 */
	public Element buildResponse()
	{
		Element response = new Element("response");
		if (m_id != null)
		{
			response.setAttribute("id", m_id);
		}
		if (m_desc != null)
		{
			response.setAttribute("desc", m_desc);
		}
		return response;
	}
}
