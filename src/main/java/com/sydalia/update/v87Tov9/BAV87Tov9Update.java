/*
 * Update step whose install extracts three packages onto the current server: one common archive
 * and two whose names carry the current server's OS flavor. Initialization, pre-action items and
 * rollback do nothing, and the disk space it asks for is the utility's standard figure.
 */
package com.sydalia.update.v87Tov9;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class BAV87Tov9Update implements InterfaceUpdateClass{

	
	
	
 	public void initialize(Element dtd) throws PssInternalException {

 	}


 	public void install(InterfaceUpdateClassUtilities util) throws PssInternalException {
 		
 		util.packageExtractOnCurrentServer("pspw_ba_ALL.zip", true);
		// The flavor is read again for each archive name, so both flavored archives use the same
		// suffix as long as the server details do not change between calls.
		util.packageExtractOnCurrentServer("pspw_ba_" + util.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
 		util.packageExtractOnCurrentServer("pspw_shared_db_" + util.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
 		
    	
 	}

 	
 	public void createPreActionItems(InterfaceUpdateClassUtilities util) throws PssInternalException {
 	}

 	
 	public void rollback(Throwable t, InterfaceUpdateClassUtilities util) throws PssInternalException {
 	}

 	
 	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities util) throws PssInternalException {
 		return util.diskSpaceStandard();
 	}

 	

 	
 }
