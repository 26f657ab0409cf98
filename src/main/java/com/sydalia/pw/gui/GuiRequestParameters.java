package com.sydalia.pw.gui;

/**
 * The id and description of a request that the PW GUI sent.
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
}
