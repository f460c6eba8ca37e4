/*
 * Welcome screen offering three paths: register a licence in LicenceActivity, request a trial
 * through SAREngine, or open a purchase page in the browser. A trial request shows a cancellable
 * progress dialog and gives the engine a Handler. The engine reports back through that handler,
 * which dismisses the progress dialog and opens a success or rejection popup chosen from the
 * message code. The fields licenceEngine, registerDialog, okDialog and rejectDialog are shared by
 * the click listeners, the handler and createDialog, and the success popup leads on to
 * ConnectionActivity.
 */
package com.norteza.VirtualScreenDisplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.norteza.util.FeedbackUtility;
import com.norteza.util.FlurryManager;
import com.norteza.util.Logger;
import com.norteza.util.SettingsManager;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;
import com.evrizo.sar.SAREngine;

import java.lang.reflect.Method;

public class RegistrationActivity extends AppCompatActivity {
	private Dialog registerDialog;
	private Dialog okDialog;
	private Dialog rejectDialog;	
	private SAREngine licenceEngine;
	private AlertDialog.Builder builder;
	/**
	 * Ids passed to createDialog to choose which popup to build.
	 */
	protected final static int OK_DIALOG = 1; 
	protected final static int REGECT_DIALOG = 2; 
	protected final static int REQUEST_TRIAL = 3;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		builder = new AlertDialog.Builder(this);
		
		Button register_btn = (Button) findViewById(R.id.register_but);
		register_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegistrationActivity.this, LicenceActivity.class);
				startActivity(in);
				// Finishing here takes the welcome screen off the back stack, so leaving
				// LicenceActivity does not return to it.
				finish();
			}
		});
		
		Button try_btn = (Button) findViewById(R.id.try_but);
		Button buyonline_btn = (Button) findViewById(R.id.buyonline_but);
		try_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.i("Request trial.");
				createDialog(REQUEST_TRIAL);
				// The progress dialog is created before the request starts, so a fast reply from
				// the engine finds registerDialog already set and can dismiss it.
				licenceEngine = new SAREngine(handler);
				licenceEngine.request(false, "");										    	
			}
		});
		
		buyonline_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.i("Buy online." );
				Intent i = new Intent();
	            i.setAction(Intent.ACTION_VIEW);
	            Uri uri = Uri.parse("http://vendor.example/android");
	            i.setData(uri);
	            startActivity(i);
			}
		});
		if (getLastNonConfigurationInstance() != null) {
		    // When an earlier instance of this activity handed on an engine, it is rebound to this
		    // instance's handler so replies reach the new dialogs, and the popup matching its
		    // state is rebuilt.
		    licenceEngine = (SAREngine) getLastNonConfigurationInstance();
		    licenceEngine.mHandler = handler;
		    // engine state: 0 in progress, 1 succeeded, 2 failed
		    switch (licenceEngine.getState()) {
			case 0:
				createDialog(REQUEST_TRIAL);
				break;
			case 1:
				createDialog(OK_DIALOG,licenceEngine.mMessage);
				break;
			case 2:
				createDialog(REGECT_DIALOG,licenceEngine.mMessage);
				break;
			}
		}
		
		TextView tvVersion = (TextView) findViewById(R.id.versionTxtView);
        tvVersion.append(" " + Utils.getApplicationVersion());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startOrContinueFlurrySession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();		
		MenuItem menuitem;
		
		menuitem = menu.add(0, 3, 0, R.string.support).setIcon(R.drawable.btn_support);
		// A non-null reflected method means MenuItem has setShowAsAction on this platform, so
		// calling it directly is possible.
		if (mMenuItem_setShowAsAction != null) {
			menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if(SettingsManager.getBoolean("setting_show_exit_button")) {
		    menuitem = menu.add(0, 4, 0, R.string.exit).setIcon(R.drawable.exit);
		    if (mMenuItem_setShowAsAction != null) {
		        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    }
        }
		return true;
	}
	
	private static Method mMenuItem_setShowAsAction = null;
	
	/**
	 * Runs once, from the static initializer; if the lookup fails, the field stays null and menu
	 * items are added without an action-bar hint.
	 */
	private static void initCompatibility() {
		try {
			mMenuItem_setShowAsAction = MenuItem.class.getMethod("setShowAsAction", new Class[] { Integer.TYPE });
		} catch (NoSuchMethodException e) {
		}
	}
	
	static {
		initCompatibility();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case 3:
			FeedbackUtility.supportFeedback(this);
			break;
		case 4:		
            finish();
            // System.exit ends the whole process after finishing this activity, not just this
            // screen.
            System.exit(0);
            break;
		}

		return true;	
	}
	
	@Override
	public void onBackPressed() {						
		finish();		
	}

	protected void createDialog(int id) {
		createDialog( id, "");
	} 

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.i("Message received");
			String message="";
			int code = -1;
			// what == -1: the user cancelled the trial request
			if (msg.what == -1){
				Logger.i("Abort engine and hide dialog");
				if (licenceEngine!= null)
				    licenceEngine.abort(true);
				if (registerDialog != null)
				    try {
				        registerDialog.dismiss();
				    } catch (IllegalArgumentException e) {}
				licenceEngine = null;
			}
			else{ 
				Logger.i("Message code="+code+" text="+message);
				if (msg.getData().containsKey("message"))
					message = (String)msg.getData().getString("message");
				if (msg.getData().containsKey("messagecode"))
					code = (int)msg.getData().getInt("messagecode");
				// Dismissing may throw, for instance on a null or detached dialog; any exception
				// is ignored so the result popup still appears.
				try {
					registerDialog.dismiss();
				} catch (Exception e) {
					
				}
				// Code 11 puts the message text in place of $1 in the trial_response string, and
				// code 10 uses a fixed success text. Any other code, including the default -1 when
				// no messagecode is present, becomes a rejection: its text is the string resource
				// that Utils.sn finds for the message, plus additionalInfo when given.
				if (code == 11){										
					createDialog(OK_DIALOG, Utils.replaceString(getString(R.string.trial_response), "$1", message));
				}
				else
				if (code == 10){				    
				    createDialog(OK_DIALOG, getString(R.string.lic_success_message));
				}
				else {
					String mtext = getString(Utils.sn(message));
					
					if(msg.getData().containsKey("additionalInfo"))
						mtext+=msg.getData().getString("additionalInfo");
					createDialog(REGECT_DIALOG, mtext );
					} 
			}
		}
	};
	
	protected void createDialog(int id, String text) {
	    // Dialogs are built and shown only while the activity is not finishing, because showing
	    // one on a closing window can fail; the check is repeated before each show.
	    if ( !isFinishing() ) {
	        switch (id) {
	        	case OK_DIALOG:
	        		okDialog = CustomPopupAlert.createAlert(this, text, null);
	        		Button okbutton = (Button) okDialog.findViewById(R.id.btnOK);
	        		okbutton.setOnClickListener(new OnClickListener() {

	        			public void onClick(View v) {
	        			    // Clears the engine, moves on to ConnectionActivity and finishes this
	        			    // screen.
	        			    licenceEngine = null;
	        			    Intent intent = new Intent(RegistrationActivity.this, ConnectionActivity.class);
	                        startActivity(intent);
	                        finish();
	        			}
	        		});
	        		if ( !isFinishing() )
	        		    okDialog.show();
	        		break;
	        	case REGECT_DIALOG:
	        		rejectDialog = CustomPopupAlert.createAlert(this, text, null);
	        		okbutton = (Button) rejectDialog.findViewById(R.id.btnOK);
	        		okbutton.setOnClickListener(new OnClickListener() {
	
	        			public void onClick(View v) {
	        			    licenceEngine = null;
	        				try {
	        					rejectDialog.dismiss();
	        				} catch (IllegalArgumentException e) {}
	        			}
	        		});
	        		if ( !isFinishing() )
	        			rejectDialog.show();
	        		break;
	        	case REQUEST_TRIAL:
	        		registerDialog = CustomPopupAlert.createProgressDialog(this, getString(R.string.requesttrial));

	        		okbutton = (Button) registerDialog.findViewById(R.id.btnOK);
	        		okbutton.setOnClickListener(new OnClickListener() {

	        			public void onClick(View v) {
        					// Cancelling goes through the handler as a what of -1 rather than
        					// aborting directly, so it shares the abort path in handleMessage.
        					Message rejectTrialMsg = Message.obtain();
	        				rejectTrialMsg.setTarget(handler);
        					rejectTrialMsg.what = -1;
        					handler.sendMessage(rejectTrialMsg);
	        			}
	        		});
	        		if ( !isFinishing() )
	        			registerDialog.show();    
	        		break;
	        }
	    }
	}

}
