/*
 * Exercises the focal point transport end to end. startServer binds a free loopback port and
 * records it in the registry under TS. It then writes a request table that maps request codes to
 * the handler classes nested here, and only after both steps builds and starts a PreciseServer for
 * TS. The tests send XML through ClientRequestor addressed to /product_n_code/TS/FP and check
 * answers, empty answers, and failures, which surface as CommunicationException. The server is
 * stopped once all tests have run.
 */
package com.sydalia.shared.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The focal point transport: a PreciseServer of a test product "TS", with its own request table and
 * port in the registry copy of the working directory, reached by ClientRequestor.
 */
public class PreciseServerTest
{
	/**
	 * Nested classes are loaded by their binary name Outer$Inner, so each table entry appends the
	 * simple class name to this prefix.
	 */
	private static final String HANDLERS = PreciseServerTest.class.getName() + "$";
	private static PreciseServer s_server;
	private static int s_port;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Binding port 0 makes the system pick a free port. The probe is closed so that the server
		// can bind that same port.
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		s_port = probe.getLocalPort();
		probe.close();
		QuickRegistry.setValue("registry/communication/ports/TS", String.valueOf(s_port));
		// The path is relative to the working directory. The ts-missing entry names a class that
		// does not exist, so that loading it fails.
		File table = new File("products/i3fp/registry/products/ts/requests.xml");
		table.getParentFile().mkdirs();
		java.nio.file.Files.write(table.toPath(), ("<requests>"
			+ "<request code=\"ts-echo\" class=\"" + HANDLERS + "EchoHandler\"/>"
			+ "<request code=\"ts-silent\" class=\"" + HANDLERS + "SilentHandler\"/>"
			+ "<request code=\"ts-fail\" class=\"" + HANDLERS + "FailingHandler\"/>"
			+ "<request code=\"ts-typed\" class=\"" + HANDLERS + "TypedHandler\"/>"
			+ "<request code=\"ts-missing\" class=\"com.sydalia.NoSuchHandler\"/>"
			+ "</requests>").getBytes("UTF-8"));
		// Built only after the port and the request table are in place.
		s_server = new PreciseServer("TS");
		s_server.startListeners();
	}

	@AfterAll
	static void stopServer()
	{
		s_server.stop();
	}

	@Test
	void handlersAnswerAndEachRequestGetsANewHandler() throws Exception
	{
		assertEquals("TS", PreciseServer.getAnyRegisteredProduct());
		// Both rounds answer served="1". A handler reused across requests would answer "2" on the
		// second round, so this shows each request gets a new handler object.
		for (int i = 0; i < 2; i++)
		{
			Document answer = send(new ClientRequestor("ts-echo", "/product_n_code/TS/FP"), "<ping>hello</ping>");
			assertEquals("hello", answer.getRootElement().getText());
			assertEquals("1", answer.getRootElement().getAttributeValue("served"));
		}
		ClientData empty = new ClientRequestor("ts-silent", "/product_n_code/TS/FP").sendAndReceive(new ClientData(xml("<ping/>")));
		// A handler that writes nothing yields a null returned document rather than an error.
		assertNull(empty.getReturnedXml());
		Document parsed = xml("<rowsets/>");
		// A ClientData built on a document hands back that same object, not a copy.
		assertSame(parsed, new ClientData(parsed).getReturnedXml());
	}

	@Test
	void failuresReachTheClientAsCommunicationException() throws Exception
	{
		// The two arrays run in parallel. An unknown code reports 404, a throwing handler reports
		// its message "boom", and a missing handler class reports its name.
		String[] codes = { "ts-unknown", "ts-fail", "ts-missing" };
		String[] messages = { "404", "boom", "NoSuchHandler" };
		for (int i = 0; i < codes.length; i++)
		{
			ClientRequestor requestor = new ClientRequestor(codes[i], "/product_n_code/TS/FP");
			requestor.setTimeout(10000);
			CommunicationException e = assertThrows(CommunicationException.class, () -> requestor.sendAndReceive(new ClientData(xml("<ping/>"))));
			assertTrue(e.getMessage().contains(messages[i]), e.getMessage());
		}
		// the server still serves
		assertEquals("hello", send(new ClientRequestor("ts-echo", "/product_n_code/TS/FP"), "<ping>hello</ping>").getRootElement().getText());
	}

	@Test
	void handlerDispatchesByRequestType() throws Exception
	{
		// The Handler dispatches on the request's type attribute. The answer's root holds a
		// response element carrying that type and the uppercased text.
		Document answer = send(new ClientRequestor("ts-typed", "/product_n_code/TS/FP"), "<requests><request type=\"upper\">abc</request></requests>");
		Element response = answer.getRootElement().getChild("response");
		assertEquals("upper", response.getAttributeValue("type"));
		assertEquals("ABC", response.getText());
		// A type that fillRequestsTable never registered reaches the client as a
		// CommunicationException.
		assertThrows(CommunicationException.class, () -> send(new ClientRequestor("ts-typed", "/product_n_code/TS/FP"), "<requests><request type=\"other\"/></requests>"));
	}

	private static Document send(ClientRequestor requestor, String request) throws Exception
	{
		return requestor.sendAndReceive(new ClientData(xml(request))).getReturnedXml();
	}

	private static Document xml(String text) throws Exception
	{
		return new SAXBuilder().build(new StringReader(text));
	}

	/** answers the request document, marked with how many requests this object served */
	public static class EchoHandler implements ServerClassInterface
	{
		/**
		 * Counts calls on this object only, which is what lets the echo test tell reused handlers
		 * from new ones.
		 */
		private int m_served = 0;

		public void serverClassFunction(ServerClassDataInterface myData) throws Exception
		{
			m_served++;
			Document request = myData.getXml();
			request.getRootElement().setAttribute("served", String.valueOf(m_served));
			// The request document, now marked with the count, is put back as the answer.
			myData.putXml(myData.getXml());
		}
	}

	/** answers nothing */
	public static class SilentHandler implements ServerClassInterface
	{
		public void serverClassFunction(ServerClassDataInterface myData)
		{
		}
	}

	public static class FailingHandler implements ServerClassInterface
	{
		public void serverClassFunction(ServerClassDataInterface myData) throws Exception
		{
			// The client sees this message inside its CommunicationException.
			throw new Exception("boom");
		}
	}

	public static class TypedHandler extends Handler
	{
		public TypedHandler() throws PssInternalException
		{
			super();
		}

		protected void fillRequestsTable()
		{
			// Maps the type attribute "upper" to UpperRequest. Any other type has no entry here.
			addRequestType("upper", UpperRequest.class);
		}
	}

	public static class UpperRequest implements InterfaceRequestXml
	{
		public void doWork(Element request, Element response)
		{
			response.setText(request.getText().toUpperCase());
		}

		public InputStream getReturnedStream()
		{
			// No stream is returned, and the test reads the answer from the response element that
			// doWork fills.
			return null;
		}
	}
}
