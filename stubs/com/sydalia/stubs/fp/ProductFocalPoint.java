package com.sydalia.stubs.fp;

import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the focal points of the monitoring products (OR, SQ, ...), other programs that PW asks for their
 * instances' data: it serves the focal point of an installation (route /install_id/N) on the port of
 * registry communication/ports installations/install_N, on the loopback address, request code = the path, and answers
 * <ul>
 * <li><code>&lt;product&gt;-data-load</code> (PWProductRequestor's load request, queries instance-id=...) with the
 * rowsets files of the instance's folder, products/standin-fp/install_N/&lt;instance id&gt;/*.xml, in name order, as
 * one rowsets answer: the root's attributes of each file (connection-pool is "pw" unless a file says), then each file's
 * elements, a rowset without a name named after its file when it is the file's only one; each row encoded as
 * RowsetsHandler's row codec reads it (per value: the number of digits of its length, its length, the value with "]]>"
 * as "]|>", one separator; an empty value is NULL);</li>
 * <li><code>&lt;product&gt;-files-loaded</code> (files-loaded/file name=...: the files that PW loaded) by moving those
 * files to the folder's loaded/ and answering with the same list, the files it has done with;</li>
 * <li><code>&lt;product&gt;-pw-run-proc</code> (the GUI's run_event request that PWGuiRunEvent forwards for an alarm
 * that the product is responsible for) by running the alarm on the product's scheduler (Scheduler.getInstance of
 * the product, in this program, on the pools of the i3root), answering rowsets/error/code 0, or 8301 with the reason.</li>
 * </ul>
 * A rowsets file is written as a product writes its data, with a row's values as attributes named by its columns
 * (a column that the row lacks is NULL):
 * <pre>
 * &lt;rowsets continue-on-error="true"&gt;
 *   &lt;rowset object="PW_ORIS_INSTANCE_STATS_T" single-commit="true"&gt;
 *     &lt;columns&gt;&lt;column&gt;ORIS_PWII_INSTANCE_ID&lt;/column&gt;&lt;column&gt;ORIS_TIMESTAMP&lt;/column&gt;...&lt;/columns&gt;
 *     &lt;row ORIS_PWII_INSTANCE_ID="1" ORIS_TIMESTAMP="2024-05-15 10:00:00"/&gt;
 *   &lt;/rowset&gt;
 * &lt;/rowsets&gt;
 * </pre>
 * From i3root, for the installations named (all of the ports registry when none):
 * java -cp '../target/classes:../target/lib/*' com.sydalia.stubs.fp.ProductFocalPoint [installation id ...]
 */
public class ProductFocalPoint
{
	/** the folders of the installations, under the i3root */
	public static final String FOLDER = "products/standin-fp";

	private static final String PORTS_KEY = "registry/communication/ports/installations";
	private static final String LOADED = "loaded";

	private static final Logger s_logger = LogService.loadLogger("com.sydalia.stubs.fp", null, "IN", "INBA", null, null, false, null);

	private String m_installId;
	private File m_folder;
	private HttpServer m_server = null;

	public ProductFocalPoint(String installId)
	{
		m_installId = installId;
		m_folder = new File(FOLDER, "install_" + installId);
	}

	/**
	 * Starts listening on the installation's port.
	 * 
	 * @throws PssInternalException when the registry has no port for the installation
	 * @throws IOException when the port is taken
	 */
	public void start() throws PssInternalException, IOException
	{
		String port = QuickRegistry.getValue(PORTS_KEY + "/install_" + m_installId);
		if (port == null)
		{
			throw new PssInternalException("the registry has no port for installation " + m_installId);
		}
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())), 0);
		m_server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		m_server.start();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String code = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		byte[] answer;
		try
		{
			Document request = new SAXBuilder().build(exchange.getRequestBody());
			String product = code.substring(0, code.indexOf('-') + 1);
			String kind = code.substring(product.length());
			if (kind.equals("data-load"))
			{
				answer = dataLoad(request.getRootElement());
			}
			else if (kind.equals("files-loaded"))
			{
				answer = filesLoaded(request.getRootElement());
			}
			else if (kind.equals("pw-run-proc"))
			{
				answer = runProc(product.substring(0, product.length() - 1).toUpperCase(), request.getRootElement());
			}
			else
			{
				status = 404;
				answer = ("the focal point of installation " + m_installId + " has no request " + code).getBytes("UTF-8");
			}
		}
		catch (Exception e)
		{
			s_logger.log(Level.WARNING, "request " + code + " of installation " + m_installId + " failed", e);
			status = 500;
			answer = ("request " + code + " failed: " + e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream os = exchange.getResponseBody();
		os.write(answer);
		os.close();
	}

	/**
	 * @return the rowsets of the files of the instance's folder, rows encoded
	 */
	private byte[] dataLoad(Element queries) throws Exception
	{
		Element rowsets = new Element("rowsets").setAttribute("connection-pool", "pw");
		File[] files = instanceFolder(queries).listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (int f = 0; f < files.length; f++)
			{
				if (!files[f].isFile() || !files[f].getName().endsWith(".xml"))
				{
					continue;
				}
				Element root = new SAXBuilder().build(files[f]).getRootElement();
				Iterator<?> attributes = root.getAttributes().iterator();
				while (attributes.hasNext())
				{
					Attribute attribute = (Attribute) attributes.next();
					rowsets.setAttribute(attribute.getName(), attribute.getValue());
				}
				List<Element> children = XMLUtility.getChildren(root);
				boolean oneRowset = root.getChildren("rowset").size() == 1;
				for (int c = 0; c < children.size(); c++)
				{
					Element child = (Element) children.get(c).clone();
					if (child.getName().equals("rowset"))
					{
						if (oneRowset && child.getAttribute("name") == null)
						{
							child.setAttribute("name", files[f].getName());
						}
						encodeRows(child);
					}
					rowsets.addContent(child);
				}
			}
		}
		s_logger.fine("installation " + m_installId + " sends " + rowsets.getChildren("rowset").size() + " rowsets of instance "
			+ queries.getAttributeValue("instance-id"));
		return new XMLOutputter().outputString(new Document(rowsets)).getBytes("UTF-8");
	}

	/**
	 * Replaces each row's attributes by its values in the row codec, in the order of the rowset's columns.
	 */
	public static void encodeRows(Element rowset)
	{
		List<Element> rows = XMLUtility.getChildren(rowset, "row");
		if (rows.isEmpty())
		{
			return;
		}
		List<Element> columns = XMLUtility.getChildren(rowset.getChild("columns"), "column");
		for (int r = 0; r < rows.size(); r++)
		{
			Element row = rows.get(r);
			StringBuffer text = new StringBuffer();
			for (int c = 0; c < columns.size(); c++)
			{
				String value = row.getAttributeValue(columns.get(c).getTextTrim());
				value = (value == null) ? "" : value.replace("]]>", "]|>");
				String length = String.valueOf(value.length());
				text.append(value.length() == 0 ? "0" : length.length() + length).append(value).append('_');
			}
			row.setAttributes(new ArrayList<Attribute>());
			row.setText(text.toString());
		}
	}

	/**
	 * Moves the files named to loaded/.
	 * 
	 * @return the files named: those the product has done with
	 */
	private byte[] filesLoaded(Element filesLoaded) throws IOException
	{
		File folder = instanceFolder(filesLoaded);
		Element answer = new Element("files-loaded");
		List<Element> files = XMLUtility.getChildren(filesLoaded, "file");
		for (int i = 0; i < files.size(); i++)
		{
			String name = files.get(i).getAttributeValue("name");
			File file = new File(folder, name);
			if (file.isFile())
			{
				File loaded = new File(folder, LOADED);
				loaded.mkdirs();
				if (!file.renameTo(new File(loaded, name)))
				{
					throw new IOException("cannot move " + file + " to " + loaded);
				}
			}
			answer.addContent(new Element("file").setAttribute("name", name));
		}
		return new XMLOutputter().outputString(new Document(answer)).getBytes("UTF-8");
	}

	/**
	 * Runs the alarm of the GUI request on the product's scheduler.
	 */
	private byte[] runProc(String product, Element request) throws IOException
	{
		Element error = new Element("error");
		try
		{
			Element event = request.getChild("request").getChild("predefined-request");
			int alarmId = Integer.parseInt(event.getChild("bind-variable").getAttributeValue("value"));
			ConnectionManager.getInstance();
			Scheduler.getInstance(product).runAlarmNow(alarmId);
			s_logger.fine("installation " + m_installId + " runs alarm " + alarmId + " of product " + product);
		}
		catch (Exception e)
		{
			error.addContent(new Element("parameters").addContent(new Element("parameter").setAttribute("name", "description")
				.setAttribute("value", String.valueOf(e.getMessage()))));
			error.addContent(new Element("code").setText("8301"));
		}
		if (error.getChild("code") == null)
		{
			error.addContent(new Element("code").setText("0"));
		}
		return new XMLOutputter().outputString(new Document(new Element("rowsets").addContent(error))).getBytes("UTF-8");
	}

	private File instanceFolder(Element request)
	{
		return new File(m_folder, request.getAttributeValue("instance-id"));
	}

	/**
	 * Serves the installations named, or every installation of the ports registry.
	 */
	public static void main(String[] args) throws Exception
	{
		String[] installs = args;
		if (installs.length == 0)
		{
			List<Element> ports = XMLUtility.getChildren(QuickRegistry.getTree(PORTS_KEY));
			installs = new String[ports.size()];
			for (int i = 0; i < installs.length; i++)
			{
				installs[i] = ports.get(i).getName().substring("install_".length());
			}
		}
		for (int i = 0; i < installs.length; i++)
		{
			new ProductFocalPoint(installs[i]).start();
			System.out.println("The focal point of installation " + installs[i] + " serves " + new File(FOLDER, "install_" + installs[i]));
		}
	}
}
