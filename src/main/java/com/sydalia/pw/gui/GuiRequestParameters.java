package com.sydalia.pw.gui;

/**
 * The id and description of a request that the PW GUI sent: the GUI request parameters of
 * com.sydalia.shared.pw, under the name that the loader's GUI handlers import.
 */
public class GuiRequestParameters extends com.sydalia.shared.pw.GuiRequestParameters
{
	public GuiRequestParameters(String id, String desc)
	{
		super(id, desc);
	}
}
