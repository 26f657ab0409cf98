/*
 * Carries a numeric error id alongside the message and, in the second form, a cause.
 */
package com.sydalia.shared.dbms.nrt;

import com.sydalia.shared.exception.PssInternalException;

public class NearRealTimeException extends PssInternalException {

    private static final long serialVersionUID = 1L;

    public NearRealTimeException(final int errorId, final String msg) {
        super(errorId, msg);
    }
    
    public NearRealTimeException(final int errorId, final String msg, final Throwable cause) {
        // The parent receives only the message and cause, so the id is set separately afterwards.
        super(msg, cause);
        setErrorNumber(errorId);        
    }    

}
