/*
 * Plain unit tests, without Robolectric, of validateIpV4's dotted-quad check, getParamValue's
 * lookup of a named line in a CRLF-separated reply, and the MD5 class.
 */
package com.norteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void validateIpV4AcceptsOnlyFourDecimalPartsUpTo255() {
		assertTrue(Utils.validateIpV4("127.0.0.1"));
		assertTrue(Utils.validateIpV4("255.255.255.0"));
		assertFalse(Utils.validateIpV4("256.0.0.1"));
		assertFalse(Utils.validateIpV4("127.0.1"));
		assertFalse(Utils.validateIpV4("127.0.0.1.1"));
		assertFalse(Utils.validateIpV4("127..0.1"));
		assertFalse(Utils.validateIpV4("127.0.0.a"));
		assertFalse(Utils.validateIpV4("localhost"));
	}

	@Test
	public void getParamValueReadsTheRestOfTheNamedLine() {
		String answer = "Error Code: 0\r\nRegistration Key: 0\r\nDigest: 01-05-2030\r\n";
		assertEquals("0", Utils.getParamValue(answer, "Error Code: "));
		assertEquals("01-05-2030", Utils.getParamValue(answer, "Digest: "));
		// A name that is not in the reply gives an empty string, not null.
		assertEquals("", Utils.getParamValue(answer, "UPD version: "));
	}

	@Test
	public void md5GivesTheStandardDigest() {
		MD5 md5 = new MD5();
		// Only the first 3 bytes are hashed, so the result must be the MD5 digest of "abc".
		md5.Update("abcdef".getBytes(), 3);
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.Final()) hex.append(String.format("%02x", b));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex.toString());
	}
}
