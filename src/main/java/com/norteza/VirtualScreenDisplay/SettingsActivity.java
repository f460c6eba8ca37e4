/*
 * Loads the preference screen from an XML resource and fills the visible labels of the
 * "settings_zoom" list with resolutions derived from the current display size. The labels are
 * rebuilt on create and again on every resume. An analytics session is started in onStart and
 * stopped in onStop, so it brackets the time the screen is visible.
 */
package com.norteza.VirtualScreenDisplay;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Display;

import com.norteza.base.IDisplayApp;
import com.norteza.util.FlurryManager;
import com.norteza.virtualscreen.R;

import java.util.Vector;

/*
 * Activity class that provide a user interface to the settings. All the UI
 * components are defined in the file "res/xml/preferences.xml".
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be added before updateResolutionEntries runs, otherwise
		// findPreference finds nothing and the list is left untouched.
		addPreferencesFromResource(R.xml.preferences);
		updateResolutionEntries();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts every change unaltered, so the new value is stored.
		return true;
	}

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startOrContinueFlurrySession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here keeps the entries in step with the display size at the moment the screen
        // returns.
        updateResolutionEntries();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }

    private void updateResolutionEntries() {
        ListPreference list = (ListPreference)findPreference("settings_zoom");
        if (list != null) {
            Display display = getWindowManager().getDefaultDisplay();
            int initWidth = display.getWidth();
            // Kindle Fire reserves 20px of the display height
            int initHeight = display.getHeight() - (IDisplayApp.isKindleFire ? 20 : 0);
            // The smaller side decides which scaled sizes are offered: each must keep at least 240
            // pixels on that side.
            int minRes = Math.min(initHeight, initWidth);
            Vector<String> resolutions = new Vector<String>();
            resolutions.add(String.valueOf(initWidth) + "x" + String.valueOf(initHeight));
            // Example: for 800x1280, minRes is 800, and 800/1.5 = 533 and 800/2 = 400 pass while
            // 800/4 = 200 fails, so the entries are 800x1280, 533x853 and 400x640.
            if ((minRes/1.5) >= 240) {
                // The int cast truncates, so 1280/1.5 = 853.33 becomes 853.
                resolutions.add(String.valueOf((int)(initWidth/1.5)) + "x" + String.valueOf((int)(initHeight/1.5)));
            }
            if ((minRes/2) >= 240) {
                resolutions.add(String.valueOf(initWidth/2) + "x" + String.valueOf(initHeight/2));
            }
            if ((minRes/4) >= 240) {
                resolutions.add(String.valueOf(initWidth/4) + "x" + String.valueOf(initHeight/4));
            }
            // The vector is copied into an array because setEntries takes a CharSequence array.
            CharSequence[] resolutionsCharSequences = new CharSequence[resolutions.size()];
            for(int i = 0; i < resolutions.size(); i++) {
                resolutionsCharSequences[i] = resolutions.get(i);
            }
            list.setEntries(resolutionsCharSequences);
        }
    }
}
