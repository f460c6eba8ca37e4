/*
 * Robolectric tests of the start screen. One builds it and reads its version label; the other
 * checks that after a pause and resume it still starts ConnectionActivity once two seconds of
 * main-looper time have passed.
 */
package com.norteza.VirtualScreenDisplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.norteza.virtualscreen.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IDisplayStartActivityTest {

    @Test
    public void launcherOpensAndShowsManifestVersion() {
        IDisplayStartActivity activity = Robolectric.buildActivity(IDisplayStartActivity.class).setup().get();

        TextView version = (TextView) activity.findViewById(R.id.versionTxtView);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void splashLeftAndResumedStillOpensTheConnectionScreen() {
        ActivityController<IDisplayStartActivity> c = Robolectric.buildActivity(IDisplayStartActivity.class).setup();
        // Pausing and resuming before the looper advances checks that leaving the screen does not
        // cancel its pending move to the connection screen.
        c.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ConnectionActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
