package com.norteza.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norteza.base.IDisplayApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

	/** Characters that encodeURL2 leaves as they are: URL-safe ones and the query's own separators. */
	private static final String URL_KEPT = "-_.~!*'();:@&=+$,/?%#";

	public static String getApplicationVersion() {
		try {
			Context c = IDisplayApp.getInstance();
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.e("getApplicationVersion", e);
			return "";
		}
	}

	/**
	 * Returns the rest of the line that follows name in data (trimmed), or "" when name is not in
	 * data. Used for answers made of "Name: value" lines.
	 */
	public static String getParamValue(String data, String name) {
		if (data == null || name == null) return "";
		int start = data.indexOf(name);
		if (start < 0) return "";
		start += name.length();
		int end = data.indexOf('\n', start);
		if (end < 0) end = data.length();
		return data.substring(start, end).trim();
	}

	/** Encodes one query value (every character outside letters, digits and "-_.*"). */
	public static String encodeURL(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Encodes a whole query string: the separators and the escapes already in it stay, other
	 * characters that may not stand in a URL (spaces, non-ASCII) are %-escaped.
	 */
	public static String encodeURL2(String s) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		for (byte b : bytes) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URL_KEPT.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	/** Number from its decimal text (a string resource id sent in a message, a month ...). */
	public static int sn(String s) {
		return Integer.parseInt(s.trim());
	}

	/** Decimal text of a number. */
	public static String ns(int n) {
		return Integer.toString(n);
	}

	/** Replaces every occurrence of what in src with with. */
	public static String replaceString(String src, String what, String with) {
		if (src == null || what == null || what.length() == 0) return src;
		return src.replace(what, with == null ? "" : with);
	}

	/** Cancels the dialog; a dialog whose window is already gone is only logged. */
	public static void safeDialogCancel(Dialog dialog) {
		try {
			if (dialog != null) dialog.cancel();
		} catch (Exception e) {
			Logger.e("safeDialogCancel", e);
		}
	}

	/** The device id kept since the first start (RMS key 9), or a fresh one when none is kept. */
	public static String getImei() {
		String imei = RMS.getString((short) 9);
		if (imei == null || imei.length() == 0) imei = determineIMEI();
		return imei;
	}

	/** The phone's IMEI when the platform gives it, else the Android id. */
	@SuppressWarnings("deprecation")
	public static String determineIMEI() {
		Context c = IDisplayApp.getInstance();
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) id = tm.getDeviceId();
		} catch (Exception e) {
			Logger.w("IMEI not available: " + e.toString());
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

	/** True for a dotted IPv4 address: four decimal parts 0..255. */
	public static boolean validateIpV4(String ip) {
		if (ip == null) return false;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) return false;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9') return false;
			}
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
}
