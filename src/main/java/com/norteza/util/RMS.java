/*
 * Keeps small persistent values in one SharedPreferences file, opened once when the class loads,
 * so the IDisplayApp instance must exist by then. Short keys become decimal strings, so
 * setInt((short) 5, v) and putInt("5", v) write the same entry.
 */
package com.norteza.util;

import android.content.SharedPreferences;

import com.norteza.base.IDisplayApp;

public class RMS {

	private static SharedPreferences prefs = null;
	public static final String PREFS_NAME = "IDISPLAY_PREFS";

	static {
		prefs = IDisplayApp.getInstance().getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * A missing entry reads as an empty string here, 0 from getInt and -1 from getLong.
	 */
	public static String getString(short key) {
		return prefs.getString("" + key, "");
	}

	public static int getInt(short key) {
		return prefs.getInt("" + key, 0);
	}

	public static long getLong(short key) {
		return prefs.getLong("" + key, -1L);
	}

	/**
	 * Reads, adds one and commits; a counter that is not stored yet becomes 1.
	 */
	public static int inc(short key) {
		int ret = getInt(key) + 1;
		setInt(key, ret);
		return ret;
	}

	public static void setString(short key, String val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("" + key, val);
		// commit writes synchronously before returning, and every setter here does the same.
		edit.commit();
	}

	public static void setInt(short key, int val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("" + key, val);
		edit.commit();
	}

	public static void set(short key, long val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("" + key, val);
		edit.commit();
	}

	public static boolean contains(String key) {
		return prefs.contains(key);
	}

	public static void putString(String key, String val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, val);
		edit.commit();
	}

	public static String getString(String key, String defVal) {
		return prefs.getString(key, defVal);
	}

	public static void putInt(String key, int val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, val);
		edit.commit();
	}

	public static void putFloat(String key, float val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(key, val);
		edit.commit();
	}
}
