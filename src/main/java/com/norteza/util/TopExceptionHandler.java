/*
 * Logs any uncaught exception together with a readable stack trace, passes 0 to
 * SettingsManager.setSuccessful5MinutesSettions, and then hands the exception to the handler that
 * was the default when this object was built.
 */
package com.norteza.util;

import android.content.Context;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

  private Thread.UncaughtExceptionHandler defaultUEH = null;
  private Context app = null;

  public TopExceptionHandler(Context app) {
    // The handler is read at construction, so the one installed at that moment, not one set later,
    // receives every exception after logging.
    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    this.app = app;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {

    Logger.e("uncaughtException in thread: " + t, e);

    final StackTraceElement[] arr = e.getStackTrace();
    final StringBuilder builder = new StringBuilder();
    builder.append("\n\n").append(e.toString()).append("\n\n");
    builder.append("--------- Stack trace ---------\n");
    for (int i = 0; i < arr.length; i++) {
      builder.append("    ").append(arr[i].toString()).append("\n");
    }
    builder.append("-------------------------------\n\n");

    // append the cause's stack trace, if any
    Throwable cause = e.getCause();
    // Only the direct cause is printed; causes further down the chain are left out.
    if (cause != null) {
      builder.append("--------- Cause ---------\n\n");
      builder.append(cause.toString()).append("\n");
      final StackTraceElement[] arr2 = cause.getStackTrace();
      for (int i = 0; i < arr2.length; i++) {
        builder.append("    ").append(arr2[i].toString()).append("\n");
      }
      builder.append("-------------------------------\n\n");
    }

    Logger.e(builder.toString());

    SettingsManager.setSuccessful5MinutesSettions(0);

    // Delegating last keeps the previous handler's behaviour, running after the report and the
    // setting are written.
    defaultUEH.uncaughtException(t, e);
  }
}
