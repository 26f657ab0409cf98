/*
 * Tests that ParametersParser splits a pres command's argument list on commas at the top level
 * only, trims each argument, and rejects lists whose parentheses or quotes are left unbalanced.
 */
package com.sydalia.shared.pres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Splitting of a pres command's argument list on its top-level commas.
 */
public class ParametersParserTest
{
	/**
	 * Each call builds a new parser over its own StringReader, so no parser state carries from one
	 * case to the next.
	 */
	private static List<String> split(String arguments) throws Exception
	{
		return new ParametersParser(new StringReader(arguments)).Parameters();
	}

	@Test
	public void argumentsAreTrimmedButKeepTheirInnerText() throws Exception
	{
		assertEquals(Arrays.asList("gmt"), split(" gmt "));
		assertEquals(Arrays.asList("mssql", "8", "WITH (NOLOCK)"), split("mssql, 8, WITH (NOLOCK)"));
	}

	@Test
	public void commasInsideParenthesesOrQuotesDoNotSplit() throws Exception
	{
		assertEquals(Arrays.asList("dateadd(hour,-(2.0),getdate())", "H"), split("dateadd(hour,-(2.0),getdate()) , H"));
		// The doubled quote in 'it''s, (ok' stays inside the string literal, so neither its comma
		// nor its parenthesis splits or nests the list.
		assertEquals(Arrays.asList("MIN(X)", "3", "','", "'it''s, (ok'"), split("MIN(X), 3,',', 'it''s, (ok'"));
		assertEquals(Arrays.asList("')'", "x"), split("')', x"));
	}

	@Test
	public void malformedListsAreRejected()
	{
		assertThrows(ParseException.class, () -> split("a(b, c"));
		assertThrows(ParseException.class, () -> split("a), b"));
		assertThrows(ParseException.class, () -> split("'abc, d"));
	}
}
