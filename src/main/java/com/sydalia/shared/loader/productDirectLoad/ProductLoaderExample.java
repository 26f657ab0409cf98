package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.dbms.jobHistory.JobGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An example of a product's direct loader, as ProductRequestorExample runs it (with no PW request to answer):
 * a product lists its data files in getFiles and gives, for the file loaded, its tables, their columns and
 * their rows. The example product has no data files.
 */
public class ProductLoaderExample extends ProductLoader
{
	public ProductLoaderExample(boolean pwResponse, JobGroup jobGroup, ServerClassDataInterface data)
	{
		super(pwResponse, jobGroup, data);
	}

	protected Set<File> getFiles()
	{
		return new HashSet<File>();
	}

	protected Set<String> getTables()
	{
		return new HashSet<String>();
	}

	protected List<Object> getTableColumns(String tableName)
	{
		return new ArrayList<Object>();
	}

	protected void rowLoading() throws PwLoadException
	{
	}

	protected List<String> buildRowValues(String row)
	{
		return new ArrayList<String>();
	}
}
