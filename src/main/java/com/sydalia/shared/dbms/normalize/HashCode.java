package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.util.hash.ConsistentHashValue;

/**
 * The hash of a normalized string value, kept in the <code>&lt;code&gt;_HASH_VALUE</code> column of its
 * normalized table (NormalizedCache looks values up by it; NormalizedTable's DDL inlines the one of "_I3OTHER_").
 * Rows already stored depend on it, so it is the same in every JVM and run: ConsistentHashValue's 64-bit hash.
 */
public class HashCode
{
	private HashCode()
	{
	}

	public static long CalculateHash(String value)
	{
		return ConsistentHashValue.getHashValue(value);
	}
}
