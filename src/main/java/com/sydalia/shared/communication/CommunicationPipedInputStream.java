package com.sydalia.shared.communication;

import java.io.PipedInputStream;

/**
 * The reading end of a pipe between two threads (one writes an answer while the other parses it),
 * with a larger buffer than java.io.PipedInputStream's.
 */
public class CommunicationPipedInputStream extends PipedInputStream
{
	private static final int PIPE_SIZE = 64 * 1024;

	public CommunicationPipedInputStream()
	{
		super(PIPE_SIZE);
	}
}
