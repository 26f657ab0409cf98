package com.sydalia.shared.util.streams;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be read to its end as one UTF-8 string.
 */
public class EnhancedInputStream extends FilterInputStream
{
	public EnhancedInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Reads the rest of the stream.
	 * @return what was read, as UTF-8 text
	 */
	public String loadToString() throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int count;
		while ((count = read(bytes)) != -1)
		{
			buffer.write(bytes, 0, count);
		}
		return buffer.toString("UTF-8");
	}
}
