/*
 * Reads filter values from a request whose root is "queries", taking the predicates from its
 * sql-query/where element; CommonDataLoader builds data file prefixes from them.
 */
package com.sydalia.api.pwdataload;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataLoadRequest
{
	Element predicates = null;
	
	/**
	 * If the root is not "queries" (in any case) or has no sql-query child, predicates stays null,
	 * so isValid is false and every parameter is "".
	 */
	public DataLoadRequest(Document request)
	{
		Element queries = request.getRootElement();
		if (!queries.getName().equalsIgnoreCase("queries"))
			return;
		
		Element sqlQuery = queries.getChild("sql-query");
		if (sqlQuery == null)
			return;
		
		predicates = sqlQuery.getChild("where");
	}
	
	public boolean isValid()
	{
		if (predicates == null)
			return false;

		return true;
	}
	
	/**
	 * A predicate matches when its first-arg has arg-type "column" with a column named "SERVER"
	 * and its second-arg has arg-type "value" with data "s1"; then getParameter("server") gives
	 * "s1". Every predicate is scanned, so a later match replaces an earlier one, and no match
	 * gives "".
	 */
	@SuppressWarnings("unchecked")
	public String getParameter(String parameterName)
	{
		String parameter = "";
		
		if (predicates == null)
			return parameter;
		
		Iterator it = predicates.getChildren().iterator();
		while (it.hasNext())
		{
			Element el = (Element)(it.next());
			if (el.getName().equalsIgnoreCase("predicate"))
			{
				Element fa = el.getChild("first-arg");
				if (fa.getAttributeValue("arg-type").equalsIgnoreCase("column"))
				{
					Element co = fa.getChild("column");
					if (co != null && co.getAttributeValue("name").equalsIgnoreCase(parameterName))
					{
						Element sa = el.getChild("second-arg");
						if (sa.getAttributeValue("arg-type").equalsIgnoreCase("value"))
						{
							Element da = sa.getChild("data");
							if (da != null)
								parameter = da.getText();
						}
					}
				}
			}
		}		
		return parameter;
	}
	
	public static void main(String[] args)
	{
		try
		{
			File xmlFile = new File("C:\\api\\tmp\\PWRequest.xml");
			SAXBuilder saxBuilder = new SAXBuilder();
			Document doc = saxBuilder.build(xmlFile);
				
			DataLoadRequest dlr = new DataLoadRequest(doc);
			
			System.out.println(dlr.getParameter("TIMESTAMP"));
			System.out.println(dlr.getParameter("TECHNOLOGY"));
			System.out.println(dlr.getParameter("SERVER"));
			System.out.println(dlr.getParameter("INSTANCE_NAME"));
			System.out.println(dlr.getParameter("INSTANCE_ID"));
		}
		catch (Exception e)
		{}
	}
}
