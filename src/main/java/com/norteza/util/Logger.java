package com.norteza.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to Android's log and keeps the latest part of the current log in memory, so that
 * LogCollector can send it with a support request.
 */
public class Logger {

	private static final String TAG = "VirtualScreen";
	/** Characters of the current log kept; older lines are dropped first. */
	private static final int MAX_KEPT = 256 * 1024;
	private static final StringBuilder current = new StringBuilder();
	private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	public static void d(String message) {
		Log.d(TAG, message);
		keep("D", TAG, message, null);
	}

	public static void i(String message) {
		Log.i(TAG, message);
		keep("I", TAG, message, null);
	}

	public static void v(String message) {
		Log.v(TAG, message);
		keep("V", TAG, message, null);
	}

	public static void w(String message) {
		Log.w(TAG, message);
		keep("W", TAG, message, null);
	}

	public static void w(String message, Throwable t) {
		Log.w(TAG, message, t);
		keep("W", TAG, message, t);
	}

	public static void e(String message) {
		Log.e(TAG, message);
		keep("E", TAG, message, null);
	}

	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
		keep("E", TAG, message, t);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
		keep("E", tag, message, null);
	}

	/** The log kept since the application started (its latest part when it grew long). */
	public static String getCurrentLog() {
		synchronized (current) {
			return current.toString();
		}
	}

	private static void keep(String level, String tag, String message, Throwable t) {
		StringBuilder line = new StringBuilder();
		synchronized (TIME) {
			line.append(TIME.format(new Date()));
		}
		line.append(' ').append(level).append('/').append(tag).append(": ").append(message).append('\n');
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line.append(sw);
		}
		synchronized (current) {
			current.append(line);
			if (current.length() > MAX_KEPT) {
				current.delete(0, current.length() - MAX_KEPT);
			}
		}
	}
}
