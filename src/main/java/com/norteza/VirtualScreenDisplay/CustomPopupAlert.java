/*
 * Builds two kinds of Dialog from the popup_info layout: a message alert and a progress popup.
 * Both have no window title and cannot be dismissed by the back key; they close only through their
 * button, which dismisses them and ignores an IllegalArgumentException from dismiss. Callers must
 * call show() themselves.
 */
package com.norteza.VirtualScreenDisplay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norteza.virtualscreen.R;

public class CustomPopupAlert
{
	public static Dialog createAlert(Context context, String msg, String title)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_info);
		dialog.setCancelable(false);
		TextView tv = (TextView) dialog.findViewById(R.id.alert_title);
		// A null or empty title hides both the title view and its divider, so the message stands
		// alone.
		if (title != null && title.length() != 0)
		{
			tv.setText(title);
		}
		else
		{
			tv.setVisibility(View.GONE);
			View div = dialog.findViewById(R.id.alert_title_divider);
			div.setVisibility(View.GONE);
		}
		tv = (TextView) dialog.findViewById(R.id.alert_text);
		tv.setText(msg);
		Button btnAccept = (Button) dialog.findViewById(R.id.btnOK);
		btnAccept.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try
				{
					dialog.dismiss();
				}
				catch (IllegalArgumentException iae)
				{
				}
			}
		});
		return dialog;
	}
	
	/**
	 * The title and divider are always hidden. Each other view is null-checked before use, and the
	 * button is relabelled as a cancel button that only dismisses the dialog.
	 */
	public static Dialog createProgressDialog(Context context, CharSequence msg)
    {
        final Dialog dialog = new Dialog(context);                
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_info);
        dialog.setCancelable(false);
        
		// title
		TextView tv = (TextView) dialog.findViewById(R.id.alert_title);
		tv.setVisibility(View.GONE);

		View div = dialog.findViewById(R.id.alert_title_divider);
		if (div != null)
			div.setVisibility(View.GONE);

		// alert text
		tv = (TextView) dialog.findViewById(R.id.alert_text);
		if (tv != null)
			tv.setText(msg);
        
        //set animated progress
        ProgressBar pB = (ProgressBar)dialog.findViewById(R.id.ProgressBar);
        // The progress bar is made visible here; createAlert leaves it as the layout defines it.
        if (pB != null)
            pB.setVisibility(View.VISIBLE);

		//set button text
		final Button btnAccept = (Button) dialog.findViewById(R.id.btnOK);
		if (btnAccept != null)
		{
		    btnAccept.setText(R.string.cancel_button_text);
		    btnAccept.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						dialog.dismiss();						
					}
					catch(IllegalArgumentException iae){}					
				}
			});
		}

		return dialog;

    }
}
