package com.sydalia.api.pwdataload;

import java.io.File;
import java.io.OutputStream;

/**
 * The data load handler that the pw-data-load configuration names: it loads the PW files of a request into
 * the warehouse itself, through the CommonDataLoader (AbstractDataLoadHandler.recieve), and so exports nothing.
 */
public class CommonDataLoadHandler extends AbstractDataLoadHandler
{
	protected void initExport(OutputStream outputStream) throws PWDataLoadException
	{
	}

	protected void export(File dataFileToLoad) throws PWDataLoadException
	{
	}
}
