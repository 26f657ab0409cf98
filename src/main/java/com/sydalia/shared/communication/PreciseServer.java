package com.sydalia.shared.communication;

import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.registry.QuickRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The focal point (FP) of one product: an HTTP server on the loopback address, on the port that
 * PortsData gives for the product. A request is a POST of its body to /<request code>. The request
 * table of the product, registry/products/<product>/requests
 * (<requests><request code="..." class="..."/>...</requests>), names the ServerClassInterface class
 * that serves each code; a new object of that class serves each request. An unknown code answers
 * HTTP 404, a handler that fails before answering HTTP 500 with the error; a handler that fails
 * after its answer began has the connection broken, so that the client does not take the partial
 * answer for whole.
 */
public class PreciseServer
{
	/** the products whose focal point runs in this JVM, in start order */
	private static Vector<String> s_startedProducts = new Vector<String>();

	private String m_productCode;
	private Hashtable<String, String> m_requestClasses = new Hashtable<String, String>();
	private HttpServer m_server = null;
	private ExecutorService m_executor = null;

	public PreciseServer(String productCode)
	{
		m_productCode = productCode;
	}

	/**
	 * Reads the request table and starts listening.
	 * @throws CommunicationException when the table or the port cannot be read or the port is taken
	 */
	public void startListeners() throws CommunicationException
	{
		readRequestsTable();
		int port = new PortsData().getProductPort(m_productCode);
		try
		{
			m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		}
		catch (IOException e)
		{
			throw new CommunicationException("the " + m_productCode + " focal point cannot listen on port " + port + ": " + e, e);
		}
		m_server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		m_executor = Executors.newCachedThreadPool();
		m_server.setExecutor(m_executor);
		m_server.start();
		s_startedProducts.add(m_productCode);
	}

	/**
	 * Starts the focal points of the products named (PW when none), from the i3 root: the pools, then
	 * each product's listeners; PW is the PW focal point, which also starts its scheduler, IN the infra focal
	 * point (pool hsql).
	 */
	public static void main(String[] args) throws Exception
	{
		String[] products = (args.length == 0) ? new String[] {"PW"} : args;
		for (String product : products)
		{
			PwFocalPointNotifier.inPwFP |= product.equals("PW");
			CommunicationForI3FP.inI3FP |= product.equals("IN");
		}
		ConnectionManager.getInstance();
		for (String product : products)
		{
			new PreciseServer(product).startListeners();
			System.out.println("The " + product + " focal point listens on port " + new PortsData().getProductPort(product));
			if (product.equals("PW"))
			{
				Scheduler.getInstance("PW");
			}
		}
	}

	/**
	 * Stops listening (used by the tests).
	 */
	void stop()
	{
		m_server.stop(0);
		m_executor.shutdown();
		s_startedProducts.remove(m_productCode);
	}

	/**
	 * @return the product whose focal point this JVM runs (the first started), or null when none
	 */
	public static String getAnyRegisteredProduct()
	{
		synchronized (s_startedProducts)
		{
			return s_startedProducts.isEmpty() ? null : s_startedProducts.firstElement();
		}
	}

	private void readRequestsTable() throws CommunicationException
	{
		String key = "registry/products/" + m_productCode.toLowerCase() + "/requests";
		Element table = null;
		try
		{
			table = QuickRegistry.getTree(key);
		}
		catch (PssInternalException e)
		{
			throw new CommunicationException("cannot read the request table " + key + ": " + e.getMessage(), e);
		}
		if (table == null)
		{
			throw new CommunicationException("the registry has no request table " + key);
		}
		Iterator<?> requests = table.getChildren("request").iterator();
		while (requests.hasNext())
		{
			Element request = (Element)requests.next();
			String code = request.getAttributeValue("code");
			String className = request.getAttributeValue("class");
			if (code == null || className == null)
			{
				throw new CommunicationException("a request of " + key + " lacks its code or class");
			}
			m_requestClasses.put(code, className);
		}
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String code = exchange.getRequestURI().getPath().substring(1);
		String className = m_requestClasses.get(code);
		if (className == null)
		{
			answerError(exchange, 404, "the " + m_productCode + " focal point has no request " + code);
			return;
		}
		ServerClassData data = new ServerClassData(exchange);
		try
		{
			ServerClassInterface handler = (ServerClassInterface)Class.forName(className).getDeclaredConstructor().newInstance();
			handler.serverClassFunction(data);
		}
		catch (Throwable t)
		{
			if (t instanceof InvocationTargetException)
			{
				t = t.getCause();
			}
			if (!data.m_answer.isStarted())
			{
				answerError(exchange, 500, "request " + code + " failed: " + t);
				return;
			}
			// thrown out of the HttpHandler, it makes the server close the connection mid-answer
			throw new IOException("request " + code + " failed after its answer began", t);
		}
		data.m_answer.close();
	}

	private static void answerError(HttpExchange exchange, int status, String message) throws IOException
	{
		byte[] body = message.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/**
	 * One request as its handler sees it.
	 */
	private static class ServerClassData implements ServerClassDataInterface
	{
		private HttpExchange m_exchange;
		private AnswerStream m_answer;
		private Document m_xml = null;

		ServerClassData(HttpExchange exchange)
		{
			m_exchange = exchange;
			m_answer = new AnswerStream(exchange);
		}

		public InputStream getInputStream()
		{
			return m_exchange.getRequestBody();
		}

		public Document getXml() throws CommunicationException
		{
			if (m_xml == null)
			{
				try
				{
					m_xml = new SAXBuilder().build(getInputStream());
				}
				catch (Exception e)
				{
					throw new CommunicationException("cannot read the request as XML: " + e.getMessage(), e);
				}
			}
			return m_xml;
		}

		public OutputStream getOutputStream()
		{
			return m_answer;
		}

		public void putXml(Document doc) throws CommunicationException
		{
			try
			{
				new XMLOutputter().output(doc, m_answer);
			}
			catch (IOException e)
			{
				throw new CommunicationException("cannot write the answer: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The answer body: its first write (or flush, or close) sends the "200 OK" headers, and the
	 * body then goes out in chunks as it is written.
	 */
	private static class AnswerStream extends OutputStream
	{
		private HttpExchange m_exchange;
		private OutputStream m_body = null;
		private boolean m_closed = false;

		AnswerStream(HttpExchange exchange)
		{
			m_exchange = exchange;
		}

		boolean isStarted()
		{
			return m_body != null;
		}

		private OutputStream body() throws IOException
		{
			if (m_body == null)
			{
				m_exchange.sendResponseHeaders(200, 0);
				m_body = m_exchange.getResponseBody();
			}
			return m_body;
		}

		public void write(int b) throws IOException
		{
			body().write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			body().write(b, off, len);
		}

		public void flush() throws IOException
		{
			body().flush();
		}

		public void close() throws IOException
		{
			if (!m_closed)
			{
				m_closed = true;
				body().close();
			}
		}
	}
}
