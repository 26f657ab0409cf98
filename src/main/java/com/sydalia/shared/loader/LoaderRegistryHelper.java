/*
 * Turns a registry response into flat Properties. transformResponseToProerties picks the child
 * element whose id attribute equals the requested number and rejects it unless its error/code text
 * is "0". It then strips the error block and hands the remaining children to buildProperties,
 * which walks the tree recursively and joins element names with dots to form a key for each leaf's
 * text.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class LoaderRegistryHelper {
    /**
     * Method that is able to convert a response from the registry to Properties.
     * Only the response element whose "id" attribute matches the given id is used.
     * key format is : elementname.elementname
     * 
     * @param responseHandler
     * @param id
     * @throws PssInternalException
     */
    public static Properties transformResponseToProerties(RegistryResponseHandler responseHandler, int id) throws PssInternalException  {
        Properties properties = null;
        Element element = null;
        int currentElement = 0;
        List eList = null;
        try {
            // If reading the children fails, eList stays null, the loop below is skipped and the
            // method returns null instead of throwing.
            eList = XMLUtility.getChildren(responseHandler.getResponse());
        } catch(Exception ec) {
            //check for null after the catch
        }
        // This is a linear scan. element is reset to null on a mismatch, so the loop stops at the
        // first match; with no match the method returns null.
        while(null == element && eList != null && currentElement < eList.size()) {
            element = (Element) eList.get(currentElement);
            if(!element.getAttributeValue("id").equals(Integer.toString(id))) {
                element = null;
                currentElement++;
            }
        }
        if(element != null) {
            String errorCode = element.getChild("error").getChildText("code");
            if(null == errorCode) {
                throw new PssInternalException("Error error code could not be found in XML");
            }
            if(!errorCode.equals("0")) {
                throw new PssInternalException("Error getting registry information, returned code: " + errorCode);
            }
            // The error block is removed first so that error.code does not end up in the resulting
            // properties.
            if(!element.removeChild("error")) {
                throw new PssInternalException("ERROR unable to delete the error block from the response");
            }
            properties = new Properties();
            buildProperties("", XMLUtility.getChildren(element), properties);
        }
        return properties;
    }
    /**
     * An element that has children adds "name." to the prefix and recurses; a leaf stores its
     * trimmed text under prefix plus name. Example: <db><host> x </host></db> yields db.host=x. A
     * repeated key overwrites the earlier value, and the selected response element's own name is
     * not part of any key.
     */
    private static void buildProperties(String initial, List elementList, Properties properties) {
        List eList = null;
        String value = null;
        if(0 == elementList.size()) {
            return;
        } else {
            for(int listCounter=0; listCounter<elementList.size(); listCounter++) {
                eList = XMLUtility.getChildren((Element)elementList.get(listCounter));
                if(eList.size() > 0) {
                    buildProperties(initial + ((Element)elementList.get(listCounter)).getName() + ".", eList, properties);
                } else {
                    if((value = ((Element)elementList.get(listCounter)).getTextTrim()) != null) {
                        properties.put(initial + ((Element)elementList.get(listCounter)).getName(), value);
                    }
                }
            }
        }
    }
}
