package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObdParserTest {
	private final ObdParser parser = new ObdParser();
	private final String command = SimpleMainActivity.encodedValueB + "\r";

	@Test
	public void repliesThatDoNotDecodeFallBackToTheDefault() {
		// no echo of the command
		assertEquals("7", parser.extractValue(command, "NO DATA\r\r>", "7"));
		// the echo, then a reply too short to hold the type code
		assertEquals("7", parser.extractValue(command, command + "41 05\r>", "7"));
		// the echo and a full reply, but another type code at offset 9
		assertEquals("7", parser.extractValue(command, command + "7E8 03 41 05 5A 00 00\r>", "7"));
		// nothing to fall back to: the empty default comes back
		assertEquals("", parser.extractValue(command, "NO DATA", ""));
	}

	@Test
	public void parseHexReadsHexAndGivesZeroOtherwise() {
		assertEquals(90, ObdParser.parseHex("5A"));
		assertEquals(0, ObdParser.parseHex("ZZ"));
	}
}
