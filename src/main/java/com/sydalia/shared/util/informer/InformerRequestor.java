package com.sydalia.shared.util.informer;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jdom.Element;

/**
 * The informer: delivers messages to the handlers registered for their code in the registry file
 * informer/messages.xml, &lt;messages&gt;&lt;message code="C"&gt;&lt;handler product="P" request="R"/&gt;...
 * &lt;/message&gt;...&lt;/messages&gt;: each handler is request R of product P's focal point, sent the
 * message's free parameters (InformerParameters). A message that the table does not name is an error; one
 * named with no handler goes nowhere.
 */
public class InformerRequestor
{
	private static final String MESSAGES_KEY = "registry/informer/messages";
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.shared.util.informer", null, "IN", "INBA", null, null, false, null);

	/** sends the messages that are not synchronized, one at a time, in the order queued */
	private static final ExecutorService s_queue = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "informer");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Vector<InformerParameters> m_requests = new Vector<InformerParameters>();

	public void addRequest(InformerParameters request)
	{
		m_requests.add(request);
	}

	/**
	 * Sends the messages added.
	 * @throws PssInternalException when a message is not in the informer's table, or, for a synchronized
	 *         message whose errors are not suppressed, when a handler cannot be reached or fails
	 */
	public void send() throws PssInternalException
	{
		Iterator<InformerParameters> requests = m_requests.iterator();
		while (requests.hasNext())
		{
			final InformerParameters request = requests.next();
			Iterator<Element> handlers = getHandlers(request.getMessageCode()).iterator();
			while (handlers.hasNext())
			{
				Element handler = handlers.next();
				final String product = handler.getAttributeValue("product");
				final String requestCode = handler.getAttributeValue("request");
				if (request.isSynchronized())
				{
					deliver(request, product, requestCode);
				}
				else
				{
					s_queue.execute(new Runnable()
					{
						public void run()
						{
							try
							{
								deliver(request, product, requestCode);
							}
							catch (PssInternalException e)
							{
								// logged by deliver: no one waits for this message
							}
						}
					});
				}
			}
		}
	}

	private static List<Element> getHandlers(String messageCode) throws PssInternalException
	{
		Iterator<Element> messages = XMLUtility.getChildren(QuickRegistry.getTree(MESSAGES_KEY), "message").iterator();
		while (messages.hasNext())
		{
			Element message = messages.next();
			if (message.getAttributeValue("code", "").equals(messageCode))
			{
				return XMLUtility.getChildren(message, "handler");
			}
		}
		throw new PssInternalException("the informer has no message " + messageCode);
	}

	/**
	 * Sends the message to one handler and reads its answer; a failure is logged, and thrown unless the
	 * message's errors are suppressed.
	 */
	private static void deliver(InformerParameters request, String product, String requestCode) throws PssInternalException
	{
		try
		{
			ClientRequestor requestor = new ClientRequestor(requestCode, "/product_n_code/" + product + "/FP");
			InputStream answer = requestor.sendAndReceive(new ClientData(request.buildRequest())).getReturnedInputStream();
			answer.readAllBytes();
			answer.close();
		}
		catch (Exception e)
		{
			PssInternalException pe = new PssInternalException("the message " + request.getMessageCode() + " did not reach "
					+ requestCode + " of " + product + ": " + e.getMessage(), e);
			s_logger.log(Level.WARNING, pe.getMessage(), e);
			if (!request.isSuppressError())
			{
				throw pe;
			}
		}
	}
}
