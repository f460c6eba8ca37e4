package com.norteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Hands the current log (kept by Logger) to a support upload.
 */
public class LogCollector {

	/** Writes the current log, gzipped, to out; out is left open. */
	public static void writeZippedCurrentLog(OutputStream out) throws IOException {
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(Logger.getCurrentLog().getBytes("UTF-8"));
		gz.finish();
		gz.flush();
	}
}
