package com.sydalia.shared.util.streams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A string followed by a stream, read as one stream: puts back the head that was already read from the stream.
 * The head's characters are taken as single bytes (ISO-8859-1), as they were read.
 */
public class JoinedStringInputStream extends SequenceInputStream
{
	public JoinedStringInputStream(String head, InputStream rest)
	{
		super(new ByteArrayInputStream(head.getBytes(StandardCharsets.ISO_8859_1)), rest);
	}
}
