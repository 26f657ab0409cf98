package com.sydalia.shared.connectionpool;

import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class ConnectionPoolRegistryHelper
{
    /**
     * Returns the response row whose id attribute matches id, flattened into properties. Returns
     * null when no row matches or the response cannot be read. Throws when the row's error code is
     * missing or not "0".
     */
    public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws ConnectionPoolException
    {
        Properties ht          = null;
        Element       e             = null;
        int           currentElement = 0;
              
        List<Element> eList          = null;

        // Search through the list of elements looking for the id in the
        // "id" attribute
        // once we find the row of data stop the search.
        try
        {
            // A response that cannot be read leaves eList null, so the method returns null instead
            // of throwing.
            eList = XMLUtility.getChildren(rh.getResponse());
        }
        catch(Exception ec)
        {
          //do nothing
        }

        while (null == e && null != eList && currentElement < eList.size())
        {
            e = eList.get(currentElement);

            // Ids are compared as text, so 7 matches "7" but not "07". The search stops at the
            // first match.
            if (!e.getAttributeValue("id").equals(Integer.toString(id)))
            {
                e = null;
                currentElement++;
            }
        }

        // The error block is checked and then removed from e itself, which changes the response
        // element, so it is not flattened into the properties.
        if (null != e)
        {
            // Check the response for error code
            String errorCode = e.getChild("error").getChildText("code");

            if(null == errorCode)
            {
                throw new ConnectionPoolException("Error error code could not be found in XML");
            }

            if (!errorCode.equals("0"))
            {
          
                throw new ConnectionPoolException("Error getting registry information, returned code: " + errorCode);
            }

            // Found the correct row of data now remove the error record from the data
            if (!e.removeChild("error"))
            {
             
                throw new ConnectionPoolException("ERROR unable to delete the error block from the response");
            }

            // Create the Properties to return to the client
            ht = new Properties();

            // Flatten the remaining child elements into dotted property names
            buildProperties("",XMLUtility.getChildren(e), ht);
        }

        return ht;
    }

    /**
     * Recursively adds the trimmed text of each leaf element to the properties,
     * keyed by its element path joined with dots.
     */
    @SuppressWarnings("unchecked")
    private static void buildProperties(String initial,List<Element> elementList, Properties ht)   
    {
        List<Element>       eList     = null; 
        String             value     = null;
        
        if(0 == elementList.size())
        {
            return;
        }
       
        // Only leaf elements become entries. For example, <pool><max>10</max></pool> yields the
        // key "pool.max" with the value "10". A repeated path overwrites the earlier value.
        for (int listCounter = 0; listCounter < elementList.size(); listCounter++)
        {         
            Element index = elementList.get(listCounter);            
            eList = XMLUtility.getChildren(index);
            
            if(eList.size() > 0)           
            {             
                // The prefix grows by one element name and a dot for each level of nesting.
                buildProperties(initial + index.getName() + ".",eList, ht);                            
            }
            else
            { 
                value = index.getTextTrim();              
                if(value != null)
                {
                    ht.put(initial + index.getName(), value);
                }
            }
            
        }              
    }

}
