/*
 * Reads and writes the application's default SharedPreferences through the application instance,
 * so callers need no Context. Each setter commits before it returns, and getters fall back to
 * false, "" or 0 when a key was never stored.
 */
package com.norteza.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norteza.base.IDisplayApp;

/**
 * The application's default shared preferences: the settings screen's keys, the hand-entered
 * servers, the current server's IP and the count of successful 5-minute sessions.
 */
public class SettingsManager {

	private static final String SERVER_IP = "serverIp";
	private static final String SUCCESSFUL_5_MINUTES_SESSIONS = "successful5MinutesSessions";

	/**
	 * Looked up again on every call; it relies on the instance that IDisplayApp.onCreate stores.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(IDisplayApp.getInstance());
	}

	public static boolean getBoolean(String key) {
		return prefs().getBoolean(key, false);
	}

	public static String getString(String key) {
		return getString(key, "");
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		// commit() writes the change synchronously, unlike apply(), and its boolean result is
		// dropped here.
		prefs().edit().putString(key, value).commit();
	}

	public static String getServerIp() {
		return getString(SERVER_IP);
	}

	public static void setServerIp(String ip) {
		setString(SERVER_IP, ip);
	}

	public static int getSuccessful5MinutesSettions() {
		return prefs().getInt(SUCCESSFUL_5_MINUTES_SESSIONS, 0);
	}

	public static void setSuccessful5MinutesSettions(int count) {
		prefs().edit().putInt(SUCCESSFUL_5_MINUTES_SESSIONS, count).commit();
	}
}
