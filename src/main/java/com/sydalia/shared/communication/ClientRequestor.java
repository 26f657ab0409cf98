package com.sydalia.shared.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Sends a request to a focal point and gives its answer: the request document is POSTed to
 * http://host:port/<request code>. The focal point is named by a route (see AliasTranslator)
 * or by its host and port.
 */
public class ClientRequestor
{
	private String m_code;
	private String m_route = null;
	private String m_host = null;
	private int m_port = -1;
	private int m_timeout = -1;

	/**
	 * a request to the default (infra) focal point
	 */
	public ClientRequestor(String code)
	{
		this(code, null);
	}

	public ClientRequestor(String code, String route)
	{
		m_code = code;
		m_route = route;
	}

	public ClientRequestor(String code, String host, int port)
	{
		m_code = code;
		m_host = host;
		m_port = port;
	}

	/**
	 * @param timeout the connect and read timeout in ms; 0 or less for none
	 */
	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}

	/**
	 * Sends the request of data and waits for the answer to begin.
	 * @return the answer, whose body is read from its returned stream
	 * @throws CommunicationException when the focal point cannot be reached, does not know the
	 *         request code, or its handler failed
	 */
	public ClientData sendAndReceive(ClientData data) throws CommunicationException
	{
		String host = m_host;
		int port = m_port;
		if (host == null)
		{
			RoutingData routing = new AliasTranslator(m_route).getRoutingData();
			host = routing.getServerAlias();
			port = routing.getPort();
		}
		String address = host + ":" + port + "/" + m_code;
		try
		{
			byte[] request = data.getRequestBytes();
			HttpURLConnection connection = (HttpURLConnection)new URL("http", host, port, "/" + m_code).openConnection(Proxy.NO_PROXY);
			if (m_timeout > 0)
			{
				connection.setConnectTimeout(m_timeout);
				connection.setReadTimeout(m_timeout);
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new CommunicationException("request " + address + " failed: HTTP " + status + " " + readAll(connection.getErrorStream()));
			}
			return new ClientData(connection.getInputStream());
		}
		catch (IOException e)
		{
			throw new CommunicationException("request " + address + " failed: " + e, e);
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
