/*
 * Logs an info line and an error with an exception through Logger, writes the current log gzipped,
 * and inflates it to check that both messages and the exception text are there.
 */
package com.norteza.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

	@Test
	public void currentLogIsWrittenGzipped() throws Exception {
		Logger.i("support log marker");
		Logger.e("failure marker", new IllegalStateException("boom"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LogCollector.writeZippedCurrentLog(out);

		// The \A delimiter makes Scanner return the whole stream as a single token.
		String log = new Scanner(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())), "UTF-8")
				.useDelimiter("\\A").next();
		assertTrue(log.contains("support log marker"));
		assertTrue(log.contains("failure marker"));
		assertTrue(log.contains("IllegalStateException: boom"));
	}
}
