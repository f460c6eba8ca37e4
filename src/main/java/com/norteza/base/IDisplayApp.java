package com.norteza.base;

import android.app.Application;
import android.os.Build;

import com.norteza.util.TopExceptionHandler;

/**
 * The application object (manifest android:name). Gives code without a Context the application
 * context and installs the crash handler that logs an uncaught exception and hands it on.
 */
public class IDisplayApp extends Application {

	private static IDisplayApp instance;

	/** Kindle Fire devices reserve part of the display height for their own bar. */
	public static boolean isKindleFire = false;

	public static IDisplayApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		isKindleFire = "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("Kindle Fire");
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
	}
}
