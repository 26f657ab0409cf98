package com.sydalia.shared.util.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash of a string that is the same in every JVM and every run (it names the generated load classes):
 * the first 8 bytes of the MD5 digest of its UTF-8 bytes, as a big-endian long.
 */
public class ConsistentHashValue
{
	private ConsistentHashValue()
	{
	}

	public static long getHashValue(String text)
	{
		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("MD5 is missing from the JDK", e);
		}
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value = (value << 8) | (digest[i] & 0xFF);
		}
		return value;
	}
}
