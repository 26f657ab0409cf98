package com.sydalia.pw.loader;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * The load type of each product's load requests (LoadRequest: SIMPLE or FULL), read once from
 * products/dbms/files/loader/load_types.xml: load-types/product code= load-type=.
 */
public class LoadRequestorParameters
{
	private static final String LOAD_TYPES_FILE = "products/dbms/files/loader/load_types.xml";

	private static Hashtable<String, String> s_loadTypes = null;

	/**
	 * @return the product's load type, null when the file does not name the product
	 * @throws PssInternalException when the file cannot be read
	 */
	public static synchronized String getLoadType(String productCode) throws PssInternalException
	{
		if (s_loadTypes == null)
		{
			Hashtable<String, String> loadTypes = new Hashtable<String, String>();
			Iterator<?> products = new XmlBuilder(LOAD_TYPES_FILE).getRoot().getChildren("product").iterator();
			while (products.hasNext())
			{
				Element product = (Element) products.next();
				loadTypes.put(product.getAttributeValue("code").toUpperCase(), product.getAttributeValue("load-type"));
			}
			s_loadTypes = loadTypes;
		}
		return s_loadTypes.get(productCode.toUpperCase());
	}
}
