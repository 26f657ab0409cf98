package com.sydalia.shared.communication;

/**
 * A request handler of a focal point. The server creates a new object (public no-argument
 * constructor) for every request and calls serverClassFunction once.
 */
public interface ServerClassInterface
{
	/**
	 * Serves one request: reads it from myData and writes the answer to it.
	 * An exception thrown before anything was answered reaches the client as a CommunicationException.
	 */
	void serverClassFunction(ServerClassDataInterface myData) throws Exception;
}
