/*
 * Checks ParametersReader.parseParameters, which reads `name value` lines from a stream into a
 * Hashtable. It splits each line at its first blank and stops at the first empty line. The tests
 * also check that readLine can go on reading the same stream afterwards.
 */
package com.sydalia.shared.util.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The `name value` lines that installers and requests get on their input.
 */
public class ParametersReaderTest
{
	private static InputStream input(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void nameEndsAtTheFirstBlankAndTheValueIsTheRestOfTheLine()
	{
		// CRLF and LF endings are both accepted, and the last line needs no ending. A name
		// followed by a lone blank maps to the empty string, and later blanks stay in the value.
		Hashtable<String, String> parameters = ParametersReader.parseParameters(input(
				"dbms oracle\r\n" +
				"tableSpaceFolder D:\\oradata\\orcl host\n" +
				"dbauserid \n" +
				"free-parameters-text <any><mode>upgrade</mode></any>"), null);

		assertEquals(4, parameters.size());
		assertEquals("oracle", parameters.get("dbms"));
		assertEquals("D:\\oradata\\orcl host", parameters.get("tableSpaceFolder"));
		assertEquals("", parameters.get("dbauserid"));
		assertEquals("<any><mode>upgrade</mode></any>", parameters.get("free-parameters-text"));
	}

	@Test
	public void anEmptyLineEndsTheParametersAndWhatFollowsStaysUnread() throws Exception
	{
		InputStream in = input("userid PW\n\npassword typed later\n");
		Hashtable<String, String> parameters = ParametersReader.parseParameters(in, System.out);

		assertEquals(1, parameters.size());
		assertEquals("PW", parameters.get("userid"));
		// The stream is left just after the empty line, so readLine returns the next line without
		// its ending.
		assertEquals("password typed later", ParametersReader.readLine(in));
	}

	@Test
	public void noParameterGivesNull()
	{
		// Empty input, or an empty first line even with parameters after it, gives null rather
		// than an empty table.
		assertNull(ParametersReader.parseParameters(input(""), null));
		assertNull(ParametersReader.parseParameters(input("\nuserid PW\n"), null));
	}
}
