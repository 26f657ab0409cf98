/*
 * Update step whose install extracts two common packages onto the current server, then deletes
 * three registry entries and two copies of a sync notification file. The other lifecycle methods
 * are empty, and the disk space it asks for is the standard figure.
 */
package com.sydalia.update.v87Tov9;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class INFPV87ToV9Update implements InterfaceUpdateClass{


    public void initialize(Element dtd) throws PssInternalException {

    }

    public void install(InterfaceUpdateClassUtilities util) throws PssInternalException {
        
	    util.packageExtractOnCurrentServer("pspw_i3fp_ALL.zip", true);
	    util.packageExtractOnCurrentServer("pspw_ini_ALL.zip", true);
	    // Both parameter entries sit under the same versions directory, and the summary entry is
	    // removed with the same flag.
	    util.registryDelete("registry/products/pw/versions/SQLparameters", true); 
		util.registryDelete("registry/products/pw/versions/DB2parameters", true);
		util.registryDelete("registry/products/pw/summary/hours_delay", true);
        // The same file name is cleared from both the tmp and the etc folders of the sync area,
        // and the IfExists call is used for each one.
        util.fileDeleteOnCurrentServerIfExists("products/i3fp/sync/tmp/1020_PW_IS_SYNC_NOTIFY.xml");
        util.fileDeleteOnCurrentServerIfExists("products/i3fp/sync/etc/1020_PW_IS_SYNC_NOTIFY.xml");
    }


    public void createPreActionItems(InterfaceUpdateClassUtilities util) throws PssInternalException {
    }


    public void rollback(Throwable t, InterfaceUpdateClassUtilities util) throws PssInternalException {
    }


    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities util) throws PssInternalException {
        return util.diskSpaceStandard();
    }

}
