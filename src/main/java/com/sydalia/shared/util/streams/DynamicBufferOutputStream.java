package com.sydalia.shared.util.streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * An output stream into a growing memory buffer, whose content is then read back as an input stream.
 */
public class DynamicBufferOutputStream extends ByteArrayOutputStream
{
	/**
	 * @return the bytes written so far
	 */
	public InputStream getResultInputStream()
	{
		return new ByteArrayInputStream(toByteArray());
	}
}
