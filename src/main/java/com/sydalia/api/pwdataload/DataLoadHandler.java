package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.FPConf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

/**
 * This Pw data loader is responsible for loading data from the PW files.
 * The class implements the ServerClassInterface. The constructor creates
 *	an instance of AbstractDataLoadHandler according to the FPConf,
 *	and serverClassFunction passes the request on to it.
 * See more information in the AbstractDataLoadHandler java doc.  
 * 
 * @see AbstractDataLoadHandler
 *
 */
public class DataLoadHandler implements ServerClassInterface
{
		protected AbstractDataLoadHandler abstractDataLoadHandler;
		
		/**
		 * The configured class must extend AbstractDataLoadHandler, otherwise the cast fails when
		 * the object is constructed.
		 */
		public DataLoadHandler()
		{			
			Conf pwDataLoadConf = FPConf.getConf().getConf("pw-data-load");				
			abstractDataLoadHandler = (AbstractDataLoadHandler)InstanceFactory.newInstance(pwDataLoadConf);		
		}
	
	/**
	 * Each request is passed straight on; exceptions go back to the server-class caller.
	 */
	public void serverClassFunction(ServerClassDataInterface serverClassData) throws Exception {
		abstractDataLoadHandler.recieve(serverClassData);
	}
}
