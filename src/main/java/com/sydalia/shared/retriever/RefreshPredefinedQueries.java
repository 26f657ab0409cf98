/*
 * Server-side handler that reads and discards the request's input stream, reloads predefined
 * queries through the PredefinedQueriesLoader singleton and replies with a document whose root is
 * an empty OK element.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class RefreshPredefinedQueries implements ServerClassInterface
{

    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        // The input is read to the end but never used; a read error is ignored, so the refresh
        // still runs.
        byte [] b = new byte[1000];
        InputStream is = data.getInputStream();
        try
        {
            while (is.read(b)!=-1);
        }
        catch (IOException io)
        {
            //do nothing
        }
        
        PredefinedQueriesLoader pdl = PredefinedQueriesLoader.getInstance();
        pdl.refresh();
        
        data.putXml(new Document(new Element("OK")));
    }

}
