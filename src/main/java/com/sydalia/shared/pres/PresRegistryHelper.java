/*
 * Turns a Registry response into flat Properties. It finds the response element whose id attribute
 * matches, checks that element's error code, and then walks the remaining children recursively,
 * joining element names with dots to form the keys.
 */
package com.sydalia.shared.pres;

import com.sydalia.shared.registry.RegistryResponseHandler;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

class PresRegistryHelper {

	/**
	 * This method receives RegistryResponseHandler and will return Properties.
	 * 
	 * @param rh
	 * @param id
	 * @return null if no response element was found for the specific id.
	 */
	public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws PresException{
		Properties ht = null;
		Element e = null;
		int currentElement=0;
		List <?>eList=null;
		
		try{
			eList = rh.getResponse().getChildren();
		} catch(Exception ec){
			//do nothing
		}
		
		// Stops at the first child whose id matches; if none matches, e stays null and the method
		// returns null.
		while(null == e && currentElement < eList.size() ){
			e = (Element)eList.get(currentElement);
			if(!e.getAttributeValue("id").equals(Integer.toString(id))){
				e=null;
				currentElement++;
			}
		}
		
		if(e != null){
			String errorCode = e.getChild("error").getChildText("code");
			if(null == errorCode){ //didn't get response
				throw new PresException(Configuration.logger.getMSGTranslation("2050131", null, null));
			}
			// Code "0" means success; a missing code or any other value aborts.
			if(!errorCode.equals("0")){
				throw new PresException(Configuration.logger.getMSGTranslation("2050132", null, new Object[]{errorCode}));
			}
			// Removes the error block so that it is not turned into properties.
			if(!e.removeChild("error")){
				throw new PresException(Configuration.logger.getMSGTranslation("2050133", null, null));
			}
			ht = new Properties();
			PresRegistryHelper.buildProperties("", e.getChildren(), ht);
		}
		
		return ht;
	}
	
	private static void buildProperties(String initial, List <?>elementList, Properties ht){
		List <?>eList=null;
		String value = null;
		if(0 == elementList.size()){
			return;
		}
		
		for(int listCounter=0 ; listCounter<elementList.size() ; listCounter++){
			eList = ((Element)elementList.get(listCounter)).getChildren();
			if(eList.size()>0){
				// Non-leaf elements extend the key prefix: <a><b>x</b></a> gives the key "a.b"
				// with the value "x".
				buildProperties(initial+((Element)elementList.get(listCounter)).getName()+".",eList, ht);
			} else {
				if(null != (value=((Element)elementList.get(listCounter)).getTextTrim())){
					ht.put(initial+((Element)elementList.get(listCounter)).getName(), value);
				}
				
			}
		}
		
	}
	
	
}
