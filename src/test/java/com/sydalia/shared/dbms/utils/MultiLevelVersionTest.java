/*
 * Checks MultiLevelVersion, which parses a dotted numeric version and compares it level by level.
 * compareTo gives -1, 0 or 1. isBetween takes inclusive bounds, and a null bound is open. includes
 * matches on the receiver's levels, while includesSpecifiedLevel matches on the argument's levels.
 * Null, empty, non-numeric input and input with an empty level throw InvalidVersionException.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Comparison of dotted numeric DBMS versions, as the DDML and partition code use it.
 */
public class MultiLevelVersionTest
{
	private static MultiLevelVersion v(String version) throws InvalidVersionException
	{
		return new MultiLevelVersion(version);
	}

	@Test
	public void compareToReturnsMinusOneZeroOrOne() throws Exception
	{
		// Levels compare as numbers, not text: 9 is below 10 although "9" sorts after "10" as a
		// string. A version with extra levels is greater, so 9.00.1399.06 is above 9.0.
		assertEquals(-1, v("9.2").compareTo(v("10")));
		assertEquals(1, v("10").compareTo(v("9.2")));
		assertEquals(1, v("9.00.1399.06").compareTo(v("9.0")));
		assertEquals(-1, v("10").compareTo(v("100")));
		assertEquals(0, v("10.2").compareTo(v("10.2")));
	}

	@Test
	public void isBetweenIsInclusiveAndNullMeansUnbounded() throws Exception
	{
		assertTrue(v("9").isBetween(v("9"), v("10")));
		assertTrue(v("10").isBetween(v("9"), v("10")));
		assertFalse(v("10.1").isBetween(v("9"), v("10")));
		assertTrue(v("10.2.0.1").isBetween(v("10.2.0"), v("10.2.100000")));
		assertTrue(v("8").isBetween(null, null));
		assertFalse(v("8").isBetween(v("9"), null));
	}

	@Test
	public void includesMatchesOnTheLevelsGiven() throws Exception
	{
		// Only the receiver's two levels are compared here: 9 with 9 and 0 with 00. The argument's
		// extra levels are ignored.
		assertTrue(v("9.0").includes(v("9.00.1399.06")));
		assertTrue(v("10").includes(v("10.50.1600")));
		assertFalse(v("9.0").includes(v("10.0")));
		assertFalse(v("9.0").includes(v("9.1")));
		// Here the roles swap: only the argument's single level 9 counts, so 9.2.0 matches it and
		// 10.2 does not.
		assertTrue(v("9.2.0").includesSpecifiedLevel(v("9")));
		assertFalse(v("10.2").includesSpecifiedLevel(v("9")));
	}

	@Test
	public void nonNumericVersionsAreInvalid()
	{
		assertThrows(InvalidVersionException.class, () -> v(null));
		assertThrows(InvalidVersionException.class, () -> v(""));
		// "8i" holds a non-digit and "9..1" an empty level, so both fail like null and empty
		// input.
		assertThrows(InvalidVersionException.class, () -> v("8i"));
		assertThrows(InvalidVersionException.class, () -> v("9..1"));
	}
}
