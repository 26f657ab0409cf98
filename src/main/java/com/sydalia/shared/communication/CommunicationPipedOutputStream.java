package com.sydalia.shared.communication;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * The writing end of a CommunicationPipedInputStream pipe.
 */
public class CommunicationPipedOutputStream extends PipedOutputStream
{
	public CommunicationPipedOutputStream(CommunicationPipedInputStream in) throws IOException
	{
		super(in);
	}
}
