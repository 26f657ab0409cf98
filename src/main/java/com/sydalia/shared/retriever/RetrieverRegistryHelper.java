package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**Class used by Retriever and by other modules to transform Registry 
 * without database results into a properties set
 */
public class RetrieverRegistryHelper {

	protected static Logger log =
		LogService.loadLogger(
			"com.sydalia.shared.retriever",
			null,
			"IN",
			"INBA",
			null,
			null,
			false,
			null,
			null);
	
	
	/**
	 * Transforms the result of registry query (forwarded from other 
	 * modules to Retriever without query to database) into a Properties object,
	 * which is returned by this method.
	 * 
	 * @param rh 	registry response handler 
	 * 				returned by registry communicator 
	 * 				(used for registry communication API)
	 * @param id	Query Id
	 * @return 		Properties object containing the values 
	 * 				returned from Registry, or null if no response element has the id
	 * @throws      RetrieverException, if Registry returned no or a non-zero 
	 *              error code, or if the error element cannot be removed
	 */
	public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws RetrieverException {
		
		Properties ht = null;

		Element e = null;
		int currentElement = 0;
		String errorCode;
		List<Element> eList = null;

		try {
			// On any failure eList stays null, the search loop is skipped and the method returns
			// null as if no element matched.
			eList =
				XMLUtility.getChildren(rh.getResponse());
		} catch (Exception ec) {
		}//nothing to do, xml response must be a valid xml
		
		// Stops at the first child whose id attribute equals id in decimal, e.g. id 12 matches
		// "12". Every child must carry an id attribute, or equals throws NullPointerException.
		while (null == e && null != eList && currentElement < eList.size()) {
			e = eList.get(currentElement);
			
			if (!e.getAttributeValue("id").equals(Integer.toString(id))) {
				e = null;
				++currentElement;				
			}
		}

		if (null != e) {
			
			
			// Each matched element must have an error child; a missing code text is rejected
			// below.
			errorCode = e.getChild("error").getChildText("code");
			
			if (null == errorCode) {
				throw new RetrieverException(log.getMSGTranslation("2050131", null, null));
			}
			else {
				// Only the exact string "0" counts as success.
				if (!errorCode.equals("0")) {
					throw new RetrieverException(log.getMSGTranslation("2050132", null, new Object[] {errorCode}));
				}
			}

			
			// The error block is removed so it does not appear among the returned properties.
			if (!e.removeChild("error")) {
				throw new RetrieverException(log.getMSGTranslation("2050133", null, null));				
			} 

			ht = new Properties();
			
			buildProperties("", XMLUtility.getChildren(e), ht);
		}

		return ht;
	}
		
	
	/** Used to transform XML DOM document into properties object that can
	 *  be used by Plugin or other modules
	 */
	private static void buildProperties(String initial, List<Element> elementList, Properties ht) {

		List<Element> eList = null;
		String value = null;
		
		
		if (0 == elementList.size())
			return;
				
		for (int listCounter = 0; listCounter < elementList.size(); listCounter++) {
			
			eList = XMLUtility.getChildren(elementList.get(listCounter));
						
			if (eList.size() > 0) {
				buildProperties(initial + elementList.get(listCounter).getName() + ".", eList, ht);				
			}
			else {
				if (null != (value = elementList.get(listCounter).getTextTrim())) {
					ht.put(initial + elementList.get(listCounter).getName(), value);
				}
			}
		}
	}

	
}
