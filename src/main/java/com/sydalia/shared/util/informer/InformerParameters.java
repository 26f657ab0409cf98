package com.sydalia.shared.util.informer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One message for the informer (InformerRequestor): its code and free parameters, and how it is sent.
 * The handlers get it as &lt;root&gt;&lt;free-parameters&gt;&lt;NAME&gt;value&lt;/NAME&gt;...&lt;/free-parameters&gt;&lt;/root&gt;.
 */
public class InformerParameters
{
	private String m_messageCode;
	private Element m_freeParameters = new Element("free-parameters");
	private boolean m_synchronized = true;
	private boolean m_suppressError = false;

	/**
	 * @param product the product of the sender (e.g. "PW")
	 * @param installationType the installation type of the sender (e.g. "FP")
	 * @param server the server of the sender, "" for this one
	 * @param proxyId the proxy (PS_INPX_PROXY) through which the message goes; all the focal points are on
	 *        this machine, so the sender, like the proxy, only serves to name the message's origin
	 * @param messageCode the code under which the informer's table registers the handlers of the message
	 */
	public InformerParameters(String product, String installationType, String server, Integer proxyId, String messageCode)
	{
		m_messageCode = messageCode;
	}

	public void addFreeParameter(String name, String value)
	{
		m_freeParameters.addContent(new Element(name).setText(value));
	}

	/**
	 * @param isSynchronized true (the default): send waits for each handler's answer; false: the message is
	 *        queued and sent in the order queued, send not waiting
	 */
	public void setSynchronized(boolean isSynchronized)
	{
		m_synchronized = isSynchronized;
	}

	/**
	 * @param suppressError true: a handler that cannot be reached or fails is only logged (default false)
	 */
	public void setSuppressError(boolean suppressError)
	{
		m_suppressError = suppressError;
	}

	String getMessageCode()
	{
		return m_messageCode;
	}

	boolean isSynchronized()
	{
		return m_synchronized;
	}

	boolean isSuppressError()
	{
		return m_suppressError;
	}

	/**
	 * @return the request that the handlers get
	 */
	Document buildRequest()
	{
		return new Document(new Element("root").addContent((Element) m_freeParameters.clone()));
	}
}
