/*
 * Shows the About screen: it appends the app version to a label and sends each of four button taps
 * to its own action. Those actions open the FAQ page in a browser, start support feedback, open
 * the store listing for rating, or send a share message through an app that handles ACTION_SEND.
 * Each tap is first reported to FlurryManager, whose session starts in onStart and stops in
 * onStop. When no app can take the share or rate intent, a dialog is shown.
 */
package com.norteza.VirtualScreenDisplay;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norteza.util.FeedbackUtility;
import com.norteza.util.FlurryManager;
import com.norteza.util.FontUtils;
import com.norteza.util.Logger;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;

public class AboutScreenActivity extends AppCompatActivity implements View.OnClickListener {
	Button faqButton = null;
	Button supportButton = null;
	Button tellAFriendButton = null;
	Button rateButton = null;
	public static final String MARKET_IDISPLAY = "market://details?id=com.norteza.virtualscreen";
	private static  String moreAppsLink = "http://www.vendor.example";
	/**
	 * Created on the main thread with the activity, so a Runnable posted here runs the share-error
	 * dialog on the UI thread once the current click handling has returned.
	 */
	public final Handler mHandler = new Handler();
	
	private String iDisplayVersion = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.about_screen_title);
		
		setContentView(R.layout.about_screen);

		TextView tvVersion = (TextView) this.findViewById(R.id.versionTxtView);

		faqButton = (Button) this.findViewById(R.id.FAQButton);
		faqButton.setOnClickListener(this);

		supportButton = (Button) this.findViewById(R.id.SupportButton);
		supportButton.setOnClickListener(this);

		tellAFriendButton = (Button) this.findViewById(R.id.TellAFriendButton);
		tellAFriendButton.setOnClickListener(this);
		
		rateButton = (Button) this.findViewById(R.id.rateButton);
		rateButton.setOnClickListener(this);

		iDisplayVersion = Utils.getApplicationVersion();

		// append keeps the label text from the layout and adds the version after a space, e.g. a
		// label "Version" and version "2.1" give "Version 2.1".
		tvVersion.append(" " + iDisplayVersion);

		FontUtils.setRobotoCondensedFont(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v) {
		// Buttons are told apart by reference to the fields set in onCreate, so a view not stored
		// there falls through every branch with no action.
		if (v == faqButton) {
			FlurryManager.buttonPressed(FlurryManager.FAQ_BUTTON, this);
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.screenapp.example/faq/"));
			startActivity(browse);
		} else if (v == supportButton) {
			FlurryManager.buttonPressed(FlurryManager.SUPPORT_BUTTON, this);
			FeedbackUtility.supportFeedback(this);
		} else if (v == rateButton) {
			FlurryManager.buttonPressed(FlurryManager.RATE_BUTTON, this);
			rateApp();
		} else if (v == tellAFriendButton) {
			FlurryManager.buttonPressed(FlurryManager.TELL_FRIEND_BUTTON, this);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String body = getString(R.string.tell_a_friend_text);

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this app: iDisplay");
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);

			// Any exception from startActivity, such as when no app accepts the send intent, is
			// logged and answered with a dialog whose single button only closes it.
			try {
				startActivity(emailIntent);
			} catch (Exception ex) {
				Logger.w("Email app not found " + ex.toString());
				mHandler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
								AboutScreenActivity.this);
						dlgAlert.setMessage(R.string.email_send_error);
						dlgAlert.setNeutralButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								});
						dlgAlert.show();
					}
				});
			}
		}
	}

	private void rateApp() {
		Logger.d("Open link" + MARKET_IDISPLAY);
		// ActivityNotFoundException, raised when no app handles the market: URI, leads to the
		// install-market alert, while any other exception is only logged.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(MARKET_IDISPLAY));
			startActivity(intent);
		} catch (ActivityNotFoundException marketAppException) {
            Logger.d("Market app not found");
			showNeedMarketAlert();
		} catch (Exception ex) {
            Logger.e("Exception when openURL: " + MARKET_IDISPLAY, ex);
		}
	}
	
	public void showNeedMarketAlert(){
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(R.string.please_install_market)
				.setIcon(R.drawable.warning)
				.setCancelable(false)
				.setTitle("Error")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int which) {
							}
						
						});

		// The dialog is not shown while the activity is finishing, so it is never attached to a
		// window that is going away.
		if (!isFinishing()) {
			dlgAlert.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so the analytics session covers only the time this screen is
		// visible.
		FlurryManager.startOrContinueFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
  		// The action bar's Up arrow just closes this screen, and returning true marks the event as
  		// handled.
  		case android.R.id.home:
  			res = true;
  			finish();
  			break;
  		default:
  			res = super.onOptionsItemSelected(item);
      	}
		return res;
	}
}
