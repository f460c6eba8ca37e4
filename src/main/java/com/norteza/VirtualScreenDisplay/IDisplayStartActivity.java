/*
 * Splash screen that shows the app version and then moves on. On a fresh start, a launch is posted
 * 1800 ms later; it records device details in RMS and opens ConnectionActivity. When a SAREngine
 * is handed back through getLastNonConfigurationInstance, it is reattached to handler, and its
 * state picks the checking dialog, the reject dialog or nothing. Replies on handler with codes 10
 * or 11 open ConnectionActivity; any other code shows the reject dialog, whose button opens
 * RegistrationActivity. onPause cancels the pending launch and onResume posts it again.
 */
package com.norteza.VirtualScreenDisplay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norteza.util.Logger;
import com.norteza.util.RMS;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;
import com.evrizo.sar.SAREngine;

public class IDisplayStartActivity extends AppCompatActivity {

    /**
     * Dialog kinds understood by createDialog.
     */
    private static final int REGECT_DIALOG = 1;
    private static final int CHECK_REGISTRATION = 0;
    private SAREngine licenceEngine;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    private Dialog checkDialog;
    private Dialog rejectDialog;
    /**
     * Set once by showNextScreen and never cleared, so every later onResume posts the launch
     * again.
     */
    private boolean launchScheduled;

    private AlertDialog.Builder builder;

    public Intent intent;

    /**
     * Created when the activity object is built, so it runs on the main thread. A message's bundle
     * may hold "message" (turned into a string resource through Utils.sn), "messagecode" and
     * "additionalInfo". A message without a code takes the default branch with -1.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String message = "";
            int type = -1;
            if (msg.getData().containsKey("message"))
            {
                message = msg.getData().getString("message");
            }
            if (msg.getData().containsKey("messagecode"))
            {
                type = msg.getData().getInt("messagecode");
            }

            try
            {
                // The checking dialog may be null or never shown; any exception from dismissing it
                // is ignored.
                checkDialog.dismiss();
            }
            catch (Exception ex)
            {
            }

            switch (type)
            {
                case 10:
                case 11:
                    intent = new Intent();
                    intent.setClass(IDisplayStartActivity.this, ConnectionActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                default:
                    // additionalInfo is appended right after the resource text, with no separator.
                    String showMessage = getString(Utils.sn(message));
                    if (msg.getData().containsKey("additionalInfo"))
                    {
                        showMessage = showMessage + msg.getData().getString("additionalInfo");
                    }

                    createDialog(REGECT_DIALOG, showMessage);
                    break;
            }
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        builder = new AlertDialog.Builder(this);

        setContentView(R.layout.splash_screen);

        TextView tvVersion = (TextView) findViewById(R.id.versionTxtView);
        try {
            // Appends a space and versionName to the text already in the layout; a lookup failure
            // is only logged.
            tvVersion.append(" " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(getClass().getName(), e);
        }

        if (getLastNonConfigurationInstance() != null)
        {
            licenceEngine = (SAREngine) getLastNonConfigurationInstance();
            // Replies from the kept engine now reach this instance's handler. On this path no
            // delayed launch is scheduled.
            licenceEngine.mHandler = handler;
            switch (licenceEngine.getState())
            {
                // State 0 shows the checking dialog, which sends no new request because
                // licenceEngine is already set; state 2 shows the reject dialog with the engine's
                // message.
                case 0:
                    createDialog(CHECK_REGISTRATION);
                    break;
                case 2:
                    createDialog(REGECT_DIALOG, licenceEngine.mMessage);
                    break;
                default:
                    break;
            }
        }
        else
        {
            showNextScreen();
        }
    }

    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
            default:
                break;
        }
    }

    private void showNextScreen() {
        Logger.d("IDisplayStartActivity : Moving to connection screen");
        // The 1800 ms delay keeps the splash visible. onPause cancels it so that leaving early
        // does not open the next screen; onResume schedules it again.
        launchScheduled = true;
        handler.postDelayed(launchThread, 1800);
    }

    private void createDialog(int id)
    {
        // The placeholder text is used only with CHECK_REGISTRATION, whose branch ignores text.
        createDialog(id,  " Text ");
    }

    private void createDialog(int id, String text)
    {
        switch (id)
        {
            case CHECK_REGISTRATION:
                checkDialog = CustomPopupAlert.createProgressDialog(this, getString(R.string.requestregistration));
                Button btnAccept = (Button) checkDialog.findViewById(R.id.btnOK);
                // The cancel button is hidden, so the checking dialog cannot be closed by the
                // user.
                btnAccept.setVisibility(View.GONE);

                // A new engine and request are made only when none was handed back, so a kept
                // engine's request is not repeated.
                if (licenceEngine == null) {
                    licenceEngine = new SAREngine(handler);
                    licenceEngine.request(true, "");
                }
                checkDialog.show();
                break;
            case REGECT_DIALOG:
                rejectDialog = CustomPopupAlert.createAlert(this, text, null);

                final Button button = (Button) rejectDialog.findViewById(R.id.btnOK);
                // Replaces the listener that createAlert set, so the button both dismisses the
                // dialog and moves to RegistrationActivity.
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            rejectDialog.dismiss();
                        }
                        catch (IllegalArgumentException iae)
                        {
                        }
                        IDisplayStartActivity.this.startActivity(new Intent(IDisplayStartActivity.this, RegistrationActivity.class));
                        IDisplayStartActivity.this.finish();

                    }
                });
                // Skipped while the activity is finishing, since its window may already be going
                // away.
                if (!isFinishing())
                {
                    rejectDialog.show();
                }
                break;
            default:
                break;
        }
    }

	public static boolean needReqRegCode()
	{
		return SAREngine.needCheckRegistaration();
	}

    private void determineDevice()
    {
        // Runs only while key "9" is absent. It stores the Utils.determineIMEI value and an
        // install code, which is the current millisecond remainder (0 to 999) followed by Utils.ns
        // of the epoch seconds without its first two characters; a result of two characters or
        // fewer is kept whole.
        if (!RMS.contains("9"))
        {
            RMS.putString("9", Utils.determineIMEI());
            String tempstr = Utils.ns((int) (System.currentTimeMillis() / 1000));
            if (tempstr.length() > 2)
                tempstr = tempstr.substring(2);
            RMS.putString("INSTALCODE", ((int) (System.currentTimeMillis() % 1000)) + tempstr);
        }
        // Model and OS release are rewritten on every launch.
        RMS.putString("8", Build.MODEL);

        RMS.putString("FIRMWAREV", Build.VERSION.RELEASE);
    }

    /**
     * Runs on handler after the delay; finish keeps the splash out of the back stack.
     */
    Runnable launchThread = new Runnable() {
        @Override
        public void run() {
            determineDevice();
            intent = new Intent();
            intent.setClass(IDisplayStartActivity.this, ConnectionActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The delayed launch that onPause cancelled starts again; removing it first keeps a
        // single one pending.
        if (launchScheduled) {
            handler.removeCallbacks(launchThread);
            handler.postDelayed(launchThread, 1800);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(launchThread);
    }
}
