/*
 * Shows a title-less three-button dialog, built from the alert_with_3_buttons layout, that asks
 * the user to rate the app. Each button logs a RATE_DIALOG analytics event carrying its action
 * name and records the choice in RMS. Rating or declining stores 1 under key 12, and postponing
 * stores the current time under key 11. Rating opens the market link through an ACTION_VIEW intent
 * in rateApp, and when no activity can handle it, showNeedMarketAlert tells the user to install a
 * market app.
 */
package com.norteza.VirtualScreenDisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.norteza.util.FlurryManager;
import com.norteza.util.Logger;
import com.norteza.util.RMS;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;

import java.util.HashMap;
import java.util.Map;

public class RateDialogFabric {
    
    /**
     * The activity serves as the dialog's context, starts the market intent and is checked with
     * isFinishing before the alert is shown.
     */
    private Activity mContext;
    
    public RateDialogFabric (Activity context) {
        mContext = context; 
    }
    
    public void showRateDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogOptionsLayout = inflater.inflate(R.layout.alert_with_3_buttons, null);
        
        final Dialog dialog = new Dialog(mContext);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // One map is shared by all three listeners; each click overwrites the single action key
        // before logging, so only the pressed button's action is sent.
        final Map<String, String> flurryParams = new HashMap<String, String>();
        
        dialogOptionsLayout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flurryParams.put("action", "rate");
                FlurryManager.logEvent(FlurryManager.RATE_DIALOG, flurryParams);
                // Key 12 is written only when the market activity actually started; if the launch
                // failed, key 12 is left as it was.
                if (rateApp()) {
                    // RMS key 12: rate dialog disabled
                    RMS.setInt((short) 12, 1);
                }
                Utils.safeDialogCancel(dialog);
            }
        });
        dialogOptionsLayout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flurryParams.put("action", "dont_show");
                FlurryManager.logEvent(FlurryManager.RATE_DIALOG, flurryParams);
                RMS.setInt((short) 12, 1);
                Utils.safeDialogCancel(dialog);
            }
        });
        dialogOptionsLayout.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flurryParams.put("action", "later");
                FlurryManager.logEvent(FlurryManager.RATE_DIALOG, flurryParams);
                // RMS key 11: time the rate dialog was postponed
                RMS.set((short) 11, System.currentTimeMillis());
                Utils.safeDialogCancel(dialog);
            }
        });
        
        dialog.setContentView(dialogOptionsLayout);
        dialog.show();
    }
    
    /**
     * Returns true only when startActivity returned without throwing. A missing handler shows the
     * install-market alert, any other exception is only logged, and both cases return false.
     */
    private boolean rateApp() {
        boolean ret = false;
        final String launchURL = AboutScreenActivity.MARKET_IDISPLAY;
        Logger.d("Open link" + launchURL);
        try {
            Intent in = new Intent();
            in.setAction(Intent.ACTION_VIEW);
            in.setData(Uri.parse(launchURL));
            mContext.startActivity(in);
            ret = true;
        } catch (ActivityNotFoundException ex) {
            Logger.d("Market app not found");
            showNeedMarketAlert();
        } catch (Exception ex) {
            Logger.e("Exception when openURL: " + launchURL, ex);
        }
        return ret;
    }
    
    private void showNeedMarketAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(R.string.please_install_market).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setIcon(R.drawable.warning).setCancelable(false).setTitle("Error");
        // Showing is skipped while the activity is finishing, since a dialog cannot attach to a
        // window that is going away.
        if(!mContext.isFinishing())
            builder.show();
    }
}
