package com.norteza.VirtualScreenDisplay;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.norteza.virtualscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDisplayStartActivityTest {

    @Test
    public void launcherOpensAndShowsManifestVersion() {
        IDisplayStartActivity activity = Robolectric.buildActivity(IDisplayStartActivity.class).setup().get();

        TextView version = (TextView) activity.findViewById(R.id.versionTxtView);
        assertEquals("Version 1.0", version.getText().toString());
    }
}
