/*
 * Builds the CommonDataLoader that AbstractDataLoadHandler runs, passing its arguments through
 * unchanged.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.dbms.jobHistory.JobGroup;

public class DataLoaderFactory
{
	public static CommonDataLoader produce(boolean pwResponse,JobGroup jobGroup, ServerClassDataInterface data)
	{
		return new CommonDataLoader(pwResponse,jobGroup,data);
	}
	
}
