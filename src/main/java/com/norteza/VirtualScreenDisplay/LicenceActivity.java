/*
 * Screen where the user either enters a licence code or asks for a trial. Each button shows a
 * progress dialog and starts an SAREngine request that reports back through the shared handler.
 * The handler swaps that dialog for a success or rejection alert based on the message code it
 * receives. The typed code is saved to activity preferences on pause and restored on resume. An
 * engine kept across a configuration change is rebound to the new handler, and its state picks
 * which dialog to reopen.
 */
package com.norteza.VirtualScreenDisplay;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norteza.util.FeedbackUtility;
import com.norteza.util.FlurryManager;
import com.norteza.util.FontUtils;
import com.norteza.util.Logger;
import com.norteza.util.RMS;
import com.norteza.util.SettingsManager;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;
import com.evrizo.sar.SAREngine;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceActivity extends AppCompatActivity{
	private EditText licenceCodeBox;
	/**
	 * Non-null only when MenuItem declares setShowAsAction(int); onPrepareOptionsMenu checks it
	 * before calling that method.
	 */
	private static Method mMenuItem_setShowAsAction = null;
	static {
		initCompatibility();
	}
	private static void initCompatibility() {
	    try {
	      // If the method is absent, NoSuchMethodException is swallowed and the field stays null.
	      mMenuItem_setShowAsAction = MenuItem.class.getMethod(
	      "setShowAsAction", new Class[]{int.class});
	    } catch (NoSuchMethodException e) {
	    }
	  }
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licenceactivity);

		licenceCodeBox = (EditText)findViewById(R.id.licenceCodeBox);

		
		final Button registerlicence_btn = (Button) findViewById(R.id.registerlicence_btn);
		final Button goto_trial_btn = (Button) findViewById(R.id.goto_trial_btn);
		final TextView errTextView = (TextView) findViewById(R.id.licence_errortext);
		final TextView infoText = (TextView) findViewById(R.id.licence_infotext_bottom);
		// An "errMsg" extra is shown as an error. Extras without it show the info text instead.
		// With no extras at all, neither view is made visible.
		if(getIntent().getExtras()!=null)
		{
			String errMsg = getIntent().getExtras().getString("errMsg");
			if(errMsg!=null)
			{
				errTextView.setText(errMsg);
				errTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				infoText.setText(R.string._you_can_obtain_licence_code_at);
				infoText.setVisibility(View.VISIBLE);
			}
		}
		
		registerlicence_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				String licence = licenceCodeBox.getText().toString();
				if(licence != null)
				{
					licence = licence.trim();
			  	    // After trimming, a code is accepted only if it is exactly 15 lowercase
			  	    // letters or digits. For example, "abc123def456ghi" passes, while uppercase or
			  	    // 14 characters gets the incorrect toast. An empty string fails the "+" match
			  	    // but is caught by the length-0 branch first.
			  	    String patternStr = "[a-z0-9]+";
		  	    	Pattern pattern = Pattern.compile(patternStr);
		  	    	Matcher matcher = pattern.matcher(licence);
		  	    	boolean matchFound = matcher.matches();
					if(licence.length() == 15 && matchFound)
					{		
						Logger.i("Licence passed. Need make request to SAR.");
						// The code is stored under RMS key 2 before the request is sent.
						RMS.setString((short) 2, licence);		
						// The dialog is created before the engine, whose replies arrive through
						// the handler.
						createDialog(REGISTRATION_DIALOG);
						licenceEngine = new SAREngine(handler);
						licenceEngine.request(false, licence);
						
					}
					else if(licence.length() == 0)
					{
						Logger.i("Empty licence");
						Toast t = Toast.makeText(LicenceActivity.this, R.string._lic_cant_be_empty, Toast.LENGTH_SHORT);
						// Places the toast at the top, pushed down by a third of the display
						// height.
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,getWindowManager().getDefaultDisplay().getHeight()/3);
						t.show();
					}
					else
					{
						Logger.i("Licence is incorrect");
						Toast t = Toast.makeText(LicenceActivity.this, R.string._lic_incorrect_pls_check_input, Toast.LENGTH_SHORT);
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,getWindowManager().getDefaultDisplay().getHeight()/3);
						t.show();
					}
				}
			}
		});

		
		goto_trial_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Logger.i("Request trial.");
				hideKeyboard();
				createDialog(REQUEST_TRIAL);
				licenceEngine = new SAREngine(handler);
				// A trial request uses the same engine call with an empty licence string.
				licenceEngine.request(false,"");
				

			}
			
		});

		if(getLastNonConfigurationInstance()!=null)
		{
			
			// Reuses the engine from the previous instance and points it at this instance's
			// handler, so replies reach the newly created dialogs.
			licenceEngine = (SAREngine) getLastNonConfigurationInstance();
			licenceEngine.mHandler = handler;
			
			// restore the dialog matching the engine's state
			switch (licenceEngine.getState()) {
			// Engine states are not dialog ids: state 0 reopens the trial progress dialog and
			// state 3 the registration one.
			case 0:
			{
				createDialog(REQUEST_TRIAL);
				break;
			}
			case 1:
			{
				// The alert text comes from the engine's stored mMessage.
				createDialog(OK_DIALOG, licenceEngine.mMessage);
				break;
			}
			case 2:
			{
				createDialog(REGECT_DIALOG, licenceEngine.mMessage);
				break;
			}
			case 3:
			{
				createDialog(REGISTRATION_DIALOG);
				break;
			}
			}
		}
		FontUtils.setRobotoCondensedFont(this);
		TextView tvVersion =(TextView)findViewById(R.id.versionTxtView);
        if (tvVersion!=null){
        	// The application version is appended after a space.
        	tvVersion.append(" "+Utils.getApplicationVersion());
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Started here and stopped in onStop, so the session covers the visible period.
		FlurryManager.startOrContinueFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
	
	@Override
    public void onResume() {
		 super.onResume();
		 
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 // Reads the value onPause saved under "licenceCode". It is null before the first pause,
		 // which leaves the box unchanged.
		 String restoredText = preferences.getString("licenceCode", null);
		 		 		 
		 if (restoredText != null) {
		     licenceCodeBox.setText(restoredText, TextView.BufferType.EDITABLE );
		 }
		 
		 // The keyboard is forced open only outside landscape.
		 if(getScreenOrientation()!=Configuration.ORIENTATION_LANDSCAPE){
		 	licenceCodeBox.requestFocus();
		 	((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		 }
	 }
		
	 @Override
	 public void onPause() {
		 super.onPause();
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 SharedPreferences.Editor editor = preferences.edit();
		 editor.putString("licenceCode", licenceCodeBox.getText().toString());
		 // commit writes synchronously, so onResume reads the value back even straight after this.
		 editor.commit();
		 hideKeyboard();
	 }
	
	private void hideKeyboard(){
	    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    // Hides the keyboard using the code box's window token.
	    mgr.hideSoftInputFromWindow(licenceCodeBox.getWindowToken(), 0);
	}
	
	private int getScreenOrientation(){
		return getResources().getConfiguration().orientation;
	}
	
	private Dialog registerDialog;
	private Dialog okDialog;
	private Dialog rejectDialog;
	private Dialog requestTrialDialog;
	/**
	 * Ids that createDialog switches on.
	 */
	protected static final int REGISTRATION_DIALOG = 0;
	protected static final int OK_DIALOG = 1;
	protected static final int REGECT_DIALOG = 2;
	protected static final int REQUEST_TRIAL = 3;
	protected void createDialog(int id)
	{
		// Progress dialogs take no text, so an empty string is passed.
		createDialog(id, "");
	}
	protected void createDialog(int id, String text)
	{
		switch (id) {
		case REGISTRATION_DIALOG:
			
			registerDialog = CustomPopupAlert.createProgressDialog(this,getString(R.string.requestregistration));
			final Button okbutton1 = (Button) registerDialog.findViewById(R.id.btnOK);
			okbutton1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancelling sends what = -1, which makes the handler abort the engine and
					// dismiss both progress dialogs.
					Message rejectTrialMsg = Message.obtain();
					rejectTrialMsg.setTarget(handler);
					rejectTrialMsg.what = -1;
					handler.sendMessage(rejectTrialMsg);
				}
			});
			// Skips showing when the activity is finishing, so no dialog is attached to a closing
			// screen.
			if(isFinishing()==false)
				registerDialog.show();
			break;
		case OK_DIALOG:

			okDialog = CustomPopupAlert.createAlert(this, text, null);
			final Button okbutton = (Button) okDialog.findViewById(R.id.btnOK);
			okbutton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					// Success closes this screen and opens ConnectionActivity.
					finish();
					Intent intent = new Intent(LicenceActivity.this, ConnectionActivity.class);
					startActivity(intent);
					
				}
			});
			if(isFinishing()==false)
				okDialog.show();
			break;
		case REGECT_DIALOG:

			rejectDialog = CustomPopupAlert.createAlert(this, text, null);
			final Button okbutton2 = (Button) rejectDialog.findViewById(R.id.btnOK);
			okbutton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dropping the engine lets the next request build a fresh one. A failed
					// dismiss is ignored.
					licenceEngine = null;
					try{
					rejectDialog.dismiss();
					}
					catch(IllegalArgumentException iae){}
					
				}
			});
			if(isFinishing()==false)
				rejectDialog.show();
			break;
		case REQUEST_TRIAL:
			Logger.i("Create dialog for trial.");
			requestTrialDialog = CustomPopupAlert.createProgressDialog(this, getString(R.string.requesttrial));
			final Button okbutton4 = (Button) requestTrialDialog.findViewById(R.id.btnOK);
			okbutton4.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message rejectTrialMsg = Message.obtain();
					rejectTrialMsg.setTarget(handler);
					rejectTrialMsg.what = -1;
					handler.sendMessage(rejectTrialMsg);
					
				}
			});
			requestTrialDialog.show();
			break;		
		default:
			break;
		}

	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to RegistrationActivity and closes this screen.
		Intent in = new Intent(this, RegistrationActivity.class);
		startActivity(in);
		finish();
	}

	private SAREngine licenceEngine;

	/**
	 * Two paths: what = -1 is a user abort. Anything else is an engine reply whose data bundle may
	 * carry "message", "messagecode" and "additionalInfo".
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Logger.i("Message received");		
			String message = "";

			// Stays -1 when the bundle has no "messagecode", which leads to the rejection branch.
			int code = -1;

			if(msg.what == -1) // request aborted
			{
				Logger.i("Abort engine and hide dialog");
				if(licenceEngine != null)
					licenceEngine.abort(true);
				
				if(registerDialog != null)
					try {
						registerDialog.dismiss();
					} catch(IllegalArgumentException iae){}
				if(requestTrialDialog != null)
					try {
						requestTrialDialog.dismiss();
					} catch(IllegalArgumentException iae){}
				
				licenceEngine = null;
			}
			else	
			{
			if(msg.getData().containsKey("message"))
				message = msg.getData().getString("message");
			
			if(msg.getData().containsKey("messagecode"))
				code = msg.getData().getInt("messagecode");
			
			Logger.i("Message code=" + code + " text=" + message);

				try{
				// Both progress dialogs are dismissed, whichever one was showing. Any exception is
				// ignored.
				if(registerDialog!=null)
					registerDialog.dismiss();
				if(requestTrialDialog!=null)
					requestTrialDialog.dismiss();
				}
				catch(Exception ex){}
			
				// Code 11 is a trial grant: "$1" in trial_response is replaced by the message, so
				// a message of "7" puts 7 where $1 was.
				if(code == 11)
					createDialog(OK_DIALOG, Utils.replaceString(getString(R.string.trial_response), "$1", message));
				else if (code == 10) // good SN
					createDialog(OK_DIALOG, getString(R.string.lic_success_message));
				else
				{	
					// Utils.sn turns the message into a string resource id. additionalInfo is
					// appended directly, with no separator.
					String messageText = getString(Utils.sn(message));					
					if(msg.getData().containsKey("additionalInfo"))
						messageText += msg.getData().getString("additionalInfo");
					
					createDialog(REGECT_DIALOG, messageText);
				}		
			}
		}
	};
	
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// The menu is rebuilt on every prepare, so it is cleared first to avoid duplicate items.
		menu.clear();
		// Item ids 2 (support) and 3 (exit) are the ones onOptionsItemSelected handles.
		MenuItem menuitem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.support).setIcon(R.drawable.btn_support);
		if(mMenuItem_setShowAsAction != null)
			menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		if(SettingsManager.getBoolean("setting_show_exit_button"))
		{
			menuitem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.exit).setIcon(R.drawable.exit);
			if(mMenuItem_setShowAsAction != null)
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			FeedbackUtility.supportFeedback(this);
			break;
		case 3:
			finish();
			// Exit finishes the activity and then terminates the whole process.
			System.exit(0);

		}
		return true;
	}
}
