/*
 * Refreshes every connection pool on request and streams the outcome as XML to the caller's output
 * stream. On success it writes a rowsets wrapper around an error element whose code is 0. On any
 * exception it writes an error element built by returnError, which carries the pool error code,
 * the stack trace and, when the exception has a cause, extra detail, and then closes the wrapper.
 * Exceptions raised while reporting the failure are swallowed, so the caller gets whatever XML was
 * written before them.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.retriever.OutputStreamWriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.jdom.Element;

public class ConnectionPoolRefresh implements ServerClassInterface
{
    /** @see com.sydalia.shared.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.communication.ServerClassDataInterface) */
    public void serverClassFunction(ServerClassDataInterface myData) throws CommunicationException
    {
        OutputStream       os       = null;
        OutputStreamWriter osWriter = null;
        
        try
        {
            os       = myData.getOutputStream();
            // If getOutputStream or the writer's constructor throws, osWriter stays null and the
            // catch path writes nothing at all.
            osWriter = new OutputStreamWriter(os);
            
            // The opening tag is written before the refresh, so a failed refresh skips the code 0
            // element and the catch path closes the same wrapper.
            osWriter.writeOutput("<rowsets>");
            ConnectionManager.getInstance().refreshPools(null, true);
            Element error = new Element("error");
            error.addContent(new Element("code").setText("0"));
            osWriter.writeOutputElement(error);
            osWriter.writeOutput("</rowsets>");
        }
        catch (Exception exp)
        {
            try
            {              
                Element error = returnError(exp.getMessage(), os, exp);
                
                // A null writer means the stream was never obtained, so the error element is built
                // but discarded.
                if(osWriter != null)
                {
                    osWriter.writeOutputElement(error);
                    osWriter.writeOutput("</rowsets>");
                }
            }
            catch(Exception ignore)
            {
                // do nothing
            }
        }
        
        return;
    }
    
    private Element returnError(String message, OutputStream os, Exception exception)
    {
        // Whether a cause exists, and its type, decides which extra elements follow the code and
        // description.
        Throwable   cause  = exception.getCause();
        
        String      desc   = null;
        int         code   = ErrorCodesHolder.CONNECTION_POOL_ERROR_CODE;
        
        StringWriter sw    = new StringWriter();
        PrintWriter print  = new PrintWriter(sw);
        
        // The description holds the full stack trace; StringWriter.toString never returns null, so
        // the null check below always passes.
        exception.printStackTrace(print);
        desc = sw.toString();
                
        Element errorElem = new Element("error");        
        
        String strReturnCode = Integer.toString(code);
        Element codeElem = new Element("code").setText(strReturnCode);        
        errorElem.addContent(codeElem);
                        
        if (null != desc) 
        {
            Element errorElement = new Element("description").setText(desc);
            errorElem.addContent(errorElement);
        }
        
        if(cause != null)
        {
            // For an SQL cause the database error code and message are reported; for example code
            // 1017 with message "denied" gives the parameter value "1017 : denied".
            if(cause instanceof SQLException)
            {
                String SQLCode = Integer.toString(((SQLException) cause).getErrorCode());
                String SQLMsg  = ((SQLException) cause).getMessage();
                    
                errorElem.addContent(new Element("external-code")       .setText(SQLCode));
                errorElem.addContent(new Element("external-description").setText(SQLMsg));

                Element params = new Element("parameters");
            
                Element param = new Element("parameter");
                param.setAttribute("name",  "message");
                param.setAttribute("value", SQLCode + " : " + SQLMsg);
                params.addContent(param);
            
                errorElem.addContent(params);
            }
            else
            {
                Element params = new Element("parameters");            
                Element param = new Element("parameter");
        
                param.setAttribute("name",  "message");
                // This uses the outer exception's message, not the cause's, and may be null.
                param.setAttribute("value", exception.getMessage());
                params.addContent(param);
    
                errorElem.addContent(params);
            }
        }
        // Without a cause the element holds only the code and description.
        return errorElem;
    }
}
