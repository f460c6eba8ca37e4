/*
 * Holds event-name string constants and a static enabled flag, and builds parameter maps for
 * button events. buttonPressed adds the caller's class name as "source" when a Context is given,
 * always adds an "orientation" entry, and then passes the map to logEvent.
 * startOrContinueFlurrySession and both logEvent overloads return at once when the flag is false.
 */
package com.norteza.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

public class FlurryManager
{
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static String APP_STARTED = "app-start";
	
	public static String CONNECT_TO_DESKTOP = "connect-start";
	public static String CONNECT_TO_DESKTOP_RESULT = "connected-to_desktop";
	public static String SERVER_INFO = "server-info";
		
	public static String RATE_DIALOG = "rate-dialog";
	
	public static String FAQ_BUTTON = "faq-button-pressed";
	public static String TELL_FRIEND_BUTTON = "tell-button-pressed";
	public static String SUPPORT_BUTTON = "support-button-pressed";
	public static String RATE_BUTTON = "rate-button-pressed";
	public static String WWW_BUTTON = "www-button-pressed";
	
	public static String DISCONNECT_BUTTON = "menu-disconnect-pressed";
	public static String PAN_BUTTON = "menu-pan-pressed";
	public static String ZOOM_BUTTON = "menu-zoom-pressed";
	public static String HINTS_BUTTON = "menu-hints-pressed";
	public static String EXIT_BUTTON = "menu-exit-pressed";
	public static String KEYBOARD_BUTTON = "menu-keyboard-pressed";
	public static String ABOUT_BUTTON = "menu-about-pressed";
	public static String SETTINGS_BUTTON = "menu-settings-pressed";
	public static String FEEDBACK_BUTTON = "menu-feedback-pressed";
	
	public static String REFRESH_BUTTON = "connectionScreen-refresh-button";
	public static String MANUALY_BUTTON = "connectionScreen-manually-button";
	
	/**
	 * Read by startOrContinueFlurrySession and both logEvent overloads; inside this class only
	 * setFlurryEnabled changes it, and it has no synchronization.
	 */
	private static boolean flurryEnabled = true; // Flurry is enabled by default
	

    public static void initFlurry() {
    }

    public static void startOrContinueFlurrySession(Context c) {
        if (!flurryEnabled) return;
    }

    public static void stopFlurrySession(Context c) {
    }

    public static void setFlurryEnabled(boolean enabled) {
        flurryEnabled = enabled;
    }

    public static void buttonPressed(String name) {
        // With a null Context the map holds only the orientation entry, with the value "NA".
        buttonPressed(name, null);
    }

    public static void buttonPressed(String name, Context c) {
        Map<String, String> params = new HashMap<String, String>();
        if (c != null) params.put("source", c.getClass().getName());
        // getOrientationString handles a null Context itself, so this entry is added on every
        // call.
        params.put("orientation", getOrientationString(c));
        logEvent(name, params);
    }

    public static void logEvent(String name) {
        if (!flurryEnabled) return;
    }
		
	public static void logEvent(String name, Map<String, String> params) {
        if (!flurryEnabled) return;
	}

    /**
     * Maps the current configuration orientation to its constant's name, so ORIENTATION_PORTRAIT
     * becomes "ORIENTATION_PORTRAIT"; a null Context or any unlisted value gives "NA".
     */
    private static String getOrientationString(Context c) {
        if (c == null) {
            return "NA";
        }
        int orientation = c.getResources().getConfiguration().orientation;
        String result;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                result = "ORIENTATION_LANDSCAPE";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                result = "ORIENTATION_PORTRAIT";
                break;
            case Configuration.ORIENTATION_SQUARE:
                result = "ORIENTATION_SQUARE";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                result = "ORIENTATION_UNDEFINED";
                break;
            default:
                result = "NA";
                break;
        }
        return result;
    }
}
