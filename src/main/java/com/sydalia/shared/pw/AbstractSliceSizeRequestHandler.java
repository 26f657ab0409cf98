package com.sydalia.shared.pw;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Handles slice-size requests: reads the updated environment ids from the request,
 * refreshes the slice size data and writes the handler's response to the output stream.
**/
public abstract class AbstractSliceSizeRequestHandler implements
		ServerClassInterface {
	
	private ArrayList<Integer> m_envList = new ArrayList<Integer>(20);
	public static final String UPDATED_ENV_LIST = "updated-env-list";
	protected SliceSizeDataManager m_sliceSizeDataManager;
	public AbstractSliceSizeRequestHandler()
	{
		
	}
	
	/**
	 * Performs the slice size request functionality; implemented by subclasses.
	 * @param envIds the environment ids taken from the request
	 * @return the response to write, or null for the default progress response
	 */
	protected abstract String handleSliceSize(ArrayList<Integer> envIds);
	
	/**
	 * Each id in the comma-separated "updated-env-list" must parse as an integer: an empty value
	 * or a non-numeric entry makes new Integer throw NumberFormatException before any refresh
	 * happens. A missing "free-parameters" element gives a null from getChild, so the next line
	 * fails.
	 */
	public void serverClassFunction(ServerClassDataInterface myData)
			throws Exception {
		
		Element rowsetElement = new Element("rowsets");
		Element errorElement = new Element("error");
		rowsetElement.addContent(errorElement);
		Element codeElement = new Element("code");
		errorElement.addContent(codeElement);
		
		//Extract the environment ids
		Element rootElement = myData.getXml().getRootElement();
		Element freeParamsElement = rootElement.getChild("free-parameters");
		String envListParameter = freeParamsElement.getChildText(UPDATED_ENV_LIST);
		
		String[] envIds = envListParameter.split(",");
		
		for (String envIdStr : envIds) {
			m_envList.add(new Integer(envIdStr));
		}

		//Get an instance of the the slice size manager (or create one)
		m_sliceSizeDataManager = SliceSizeDataManager.getInstance();
		
		//refresh the data in the data manager instance:
		m_sliceSizeDataManager.refresh();
		
		//Get the specific handling required:
		String response = handleSliceSize(m_envList);
		
		//No response from the handler: report completion by default
		if (response == null)
		{
			// Default reply when the subclass returns null, reporting 100 of 100.
			response = "+PROGRESS\n+100 100\n";
		}
		//Convert to bytes and store in stream
		myData.getOutputStream().write(response.getBytes("UTF-8"));
	}
	
}
