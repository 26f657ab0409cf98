/*
 * Captures System.out around each test and compares, line by line, what ScriptOutputHandler writes
 * in its `+` prefixed protocol. Passing true to the constructor makes the handler begin with
 * +PROGRESS. Progress lines carry current, total, phase, state and text. A failure writes +FAIL,
 * then code:text, then one +PARAM line per parameter.
 */
package com.sydalia.shared.util.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The `+` line protocol on the standard output, as the installers write it by hand.
 */
public class ScriptOutputHandlerTest
{
	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
	private PrintStream m_systemOut;

	@BeforeEach
	public void captureOutput()
	{
		m_systemOut = System.out;
		System.setOut(new PrintStream(m_out, true));
	}

	@AfterEach
	public void restoreOutput()
	{
		// Restores the real standard output even when a test fails, so later tests and the runner
		// still print.
		System.setOut(m_systemOut);
	}

	private String[] lines()
	{
		// \R splits on any line break, so the expected arrays do not depend on the platform's line
		// separator.
		return m_out.toString().split("\\R");
	}

	@Test
	public void progressThenFailureOfThePhase() throws Exception
	{
		ScriptOutputHandler handler = new ScriptOutputHandler(true);
		handler.reportProgress(0, 100, "CONNECT", "START", "Connecting to database...");
		handler.reportProgress(40, 100, "DDML", "START", "Reading DDML...");
		UiMessage message = new UiMessage(8535, "Unable to create database entities from DDML file: %file%.");
		message.setParameterSafe("file", "pw_tables.xml");
		message.setParameterSafe("message", null);
		// The failure line repeats the last progress values 40 100 DDML with state FAIL. The
		// %file% placeholder is printed unexpanded, and the null parameter prints as an empty
		// value.
		handler.reportProgressError(message);

		assertArrayEquals(new String[] {
				"+PROGRESS",
				"+0 100 CONNECT START Connecting to database...",
				"+40 100 DDML START Reading DDML...",
				"+40 100 DDML FAIL Unable to create database entities from DDML file: %file%.",
				"+FAIL",
				"+8535:Unable to create database entities from DDML file: %file%.",
				"+PARAM file=pw_tables.xml",
				"+PARAM message=" }, lines());
	}

	@Test
	public void setupScriptDetectsThenEndsWithOk() throws Exception
	{
		ScriptOutputHandler handler = new ScriptOutputHandler();
		handler.setSetupMode(true);
		handler.reportDetection("isPartition", "true");
		// The action item is held back and printed by done() after +SUCCESS and a bare +, just
		// before the final +OK.
		handler.reportActionItem(new UiMessage(8555, "Run the schema defaults script.~~Run it."));
		handler.done();

		assertArrayEquals(new String[] {
				"+isPartition true", "+SUCCESS", "+",
				"+ACTION-ITEM", "+8555:Run the schema defaults script.~~Run it.",
				"+OK" }, lines());
	}

	@Test
	public void outsideSetupModeDoneIsTheLastProgressLine() throws Exception
	{
		// Outside setup mode, done() only adds the closing +100 100 progress line.
		new ScriptOutputHandler(true).done();
		// A message with only a code prints as the code followed by an empty text.
		new ScriptOutputHandler().reportError(new UiMessage(11100));

		assertArrayEquals(new String[] { "+PROGRESS", "+100 100", "+FAIL", "+11100:" }, lines());
	}
}
