/*
 * Hands out a single logger for the purge category, loading it through LogService on the first
 * getLogger call and returning the cached instance afterwards.
 */
package com.sydalia.shared.dbms.nrt.util;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class PurgeStsLogger
{
    private static Logger log = null;
    
    public static Logger getLogger(){
	if(log == null){
	    log = LogService.loadLogger("com.sydalia.infra.nrt.purge", null, "IN", "INBA", null, null, false, null);
	}
	return log;
    }
    
}
