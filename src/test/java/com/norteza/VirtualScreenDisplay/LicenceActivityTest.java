/*
 * Robolectric test of the licence screen. The trial button opens a request dialog, and so does the
 * register button once a licence code is typed. In both cases the dialog must close when its btnOK
 * view is clicked.
 */
package com.norteza.VirtualScreenDisplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.norteza.virtualscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceActivityTest {

    @Test
    public void cancelClosesTheTrialAndTheRegistrationRequests() {
        LicenceActivity a = Robolectric.buildActivity(LicenceActivity.class).setup().get();
        a.findViewById(R.id.goto_trial_btn).performClick();
        cancelClosesTheRequestDialog();
        ((EditText) a.findViewById(R.id.licenceCodeBox)).setText("abc123def456ghi");
        a.findViewById(R.id.registerlicence_btn).performClick();
        cancelClosesTheRequestDialog();
    }

    private static void cancelClosesTheRequestDialog() {
        // Takes the most recent dialog Robolectric recorded as shown.
        Dialog request = ShadowDialog.getLatestDialog();
        assertTrue(request.isShowing());
        request.findViewById(R.id.btnOK).performClick();
        // Runs pending main-looper work so the dismissal has taken effect before isShowing is
        // checked again.
        ShadowLooper.idleMainLooper();
        assertFalse(request.isShowing());
    }
}
