/*
 * A ProgressDialog whose show, dismiss and cancel log any exception instead of throwing it, and
 * which keeps the last message so show can log it.
 */
package com.norteza.util;

import android.app.ProgressDialog;
import android.content.Context;

public class SafeProgressDialog extends ProgressDialog {

  private String mMessage;

  public SafeProgressDialog(Context context, int theme) {
    super(context, theme);
  }

  public SafeProgressDialog(Context context) {
    super(context);
  }

  @Override
  public void dismiss() {
    try {
      // The failure is logged and swallowed, so the caller sees no error even if the dialog is
      // still on screen.
      super.dismiss();
    } catch (Exception e) {
      Logger.e("Safe progress dialog dismiss exception", e);
    }
  }

  @Override
  public void cancel() {
    try {
      super.cancel();
    } catch (Exception e) {
      Logger.e("Safe progress dialog dismiss exception", e);
    }
  }

  @Override
  public void show() {
    try {
      Logger.d("Try to show progressdialog: " + mMessage);
      super.show();
    } catch (Exception e) {
      Logger.e("Safe progress dialog show exception", e);
    }
  }

  @Override
  public void setMessage(CharSequence message) {
    super.setMessage(message);
    // The text is kept only for the log line in show.
    mMessage = message.toString();
  }

}
