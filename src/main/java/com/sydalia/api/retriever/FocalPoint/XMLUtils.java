package com.sydalia.api.retriever.FocalPoint;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLUtils {
	

	/**
	 * Reads the XML file at the given path and maps each non-empty child
	 * of the root element to its trimmed text.
	 * @param path
	 * @return
	 * @throws Exception 
	 */
	public static Hashtable<String, String> buildPropertiesHash(String path) throws Exception {

		try (InputStream is = new FileInputStream(path)) {
			SAXBuilder builder = new SAXBuilder();
			//	do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(is);

			// Only direct children of the root are read. A child with nested elements contributes
			// only its own trimmed text.
			return buildPropertiesHashReq(doc.getRootElement().getChildren());
		}
	}

	/**
	 * @param list
	 * @return
	 */
	protected static Hashtable<String, String> buildPropertiesHashReq(List<?> list) throws Exception {
		
		Hashtable<String, String> properties = new Hashtable<>();
		
		List<?> elementList = list;
		Element e = null;
		
		if (0 == elementList.size()) {
			return properties;
		}
		
		for(int listCounter = 0; listCounter < elementList.size(); listCounter++) {

			e = (Element) elementList.get(listCounter);
			
			String val = e.getTextTrim();
			
			// Children with empty trimmed text are skipped. For repeated tag names, the last one
			// wins.
			if (val != null && !val.equals("")) {
				
				String tagName = e.getName(); 
				properties.put(tagName, e.getTextTrim());
			}
			
			
		}

		return properties;
	}
}
