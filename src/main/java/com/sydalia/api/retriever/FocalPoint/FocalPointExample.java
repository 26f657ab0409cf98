package com.sydalia.api.retriever.FocalPoint;

import com.sydalia.api.retriever.execution.ExecutersCache;
import com.sydalia.api.retriever.execution.IExecuter;
import com.sydalia.api.retriever.format.FormattersCache;
import com.sydalia.api.retriever.format.IFormatter;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.resources.ResourcesTags;
import com.sydalia.api.retriever.resources.SkeletonKey;
import com.sydalia.api.retriever.resources.SkeletonsManager;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Example of the retriever host's part (the front end is not in the first commit): it loads the executers
 * (executers/*executers.xml), the formatters (formatters/*formatters.xml) and the query skeletons
 * (resources/resources-map.xml), then, for each request of a requests file, looks up the executer of its
 * product and data-source, the formatter of each of its format parameters (both falling back to product psai)
 * and its query skeleton, and prints one response rowset per request: a row per lookup, or error code 90000.
 * From i3root: java -cp ... com.sydalia.api.retriever.FocalPoint.FocalPointExample &lt;requests file&gt;
 */
public class FocalPointExample
{
	public static final String RESOURCES_FOLDER = "resources";

	/** the executer of the PW datasource that executers.xml names */
	public static class PwExecuter implements IExecuter
	{
	}

	/** the formatter that formatters.xml names: it keeps the class of its query-time rules */
	public static class Formatter implements IFormatter
	{
		private Class<?> m_formatInfoClass = null;

		public void setFormatInfoClass(Class<?> formatInfoClass)
		{
			m_formatInfoClass = formatInfoClass;
		}

		public String toString()
		{
			return getClass().getName() + (m_formatInfoClass == null ? "" : " " + m_formatInfoClass.getName());
		}
	}

	/**
	 * @return the response rowset of the request: rows LOOKUP, KEY, FOUND, or error code 90000 when a lookup finds nothing
	 */
	public static Element buildResponse(Element request, SkeletonsManager skeletons) throws FocalPointException
	{
		String id = request.getAttributeValue(ResourcesTags.ID);
		String product = request.getAttributeValue(ResourcesTags.PRODUCT_ID);
		String dataSource = request.getAttributeValue(ResourcesTags.DATA_SOURCE);
		Element response = ResponseBuilder.createErroneousResponse(id);

		IExecuter executer = ExecutersCache.getInstance().getExecuter(product, dataSource);
		if (executer == null)
		{
			return ResponseBuilder.setResponseError(id, response);
		}
		addRow(response, "executer", product + "/" + dataSource, executer.getClass().getName());

		Element formatParameters = request.getChild(ResourcesTags.FORMATERS_PARAMS);
		if (formatParameters != null)
		{
			List<Element> formatters = XMLUtility.getChildren(formatParameters, ResourcesTags.FORMATTER);
			for (Element formatterElement : formatters)
			{
				String type = formatterElement.getAttributeValue(ResourcesTags.FORMATER_TYPE);
				IFormatter formatter = FormattersCache.getInstance().getFormatter(product, type);
				if (formatter == null)
				{
					return ResponseBuilder.setResponseError(id, response);
				}
				addRow(response, "formatter", product + "/" + type, formatter.toString());
			}
		}

		Element referral = request.getChild(ResourcesTags.CATEGORY);
		SkeletonKey key = new SkeletonKey();
		key.setSphere(referral.getChildTextTrim(ResourcesTags.SPHERE));
		key.setMethod(referral.getChildTextTrim(ResourcesTags.METHOD));
		key.setEntity(referral.getChildTextTrim(ResourcesTags.ENTITY));
		QueryInfo query;
		try
		{
			query = skeletons.getQueryInfo(key, request, product);
		}
		catch (FocalPointException e)
		{
			return ResponseBuilder.setResponseError(id, response);
		}
		addRow(response, "skeleton", referral.getChildTextTrim(ResourcesTags.ENTITY), query.dump(0));
		return response;
	}

	private static void addRow(Element response, String lookup, String key, String found)
	{
		int row = response.getChildren("row").size();
		ResponseBuilder.addRowSetValue(response, row, "LOOKUP", lookup);
		ResponseBuilder.addRowSetValue(response, row, "KEY", key);
		ResponseBuilder.addRowSetValue(response, row, "FOUND", found);
	}

	public static void main(String[] args) throws Exception
	{
		SkeletonsManager skeletons = new SkeletonsManager(RESOURCES_FOLDER);
		Element requests = new SAXBuilder().build(new File(args[0])).getRootElement();
		Element rowsets = new Element("rowsets");
		for (Element request : XMLUtility.getChildren(requests, ResourcesTags.REQUEST))
		{
			rowsets.addContent(buildResponse(request, skeletons));
		}
		System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(rowsets));
	}
}
