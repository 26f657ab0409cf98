/*
 * Registers CommunicationAddNormalizationsValues as the class that handles requests whose type is
 * pw-add-normalizations-values.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class NormailizationSimpleRequestHandler extends Handler
{
    public NormailizationSimpleRequestHandler() throws PssInternalException
    {
        super();
    }

    protected void fillRequestsTable() throws PssInternalException 
    {
    	addRequestType("pw-add-normalizations-values",CommunicationAddNormalizationsValues.class);    
    }


}
