/*
 * Builds a WindowsManagementActivity, runs it through its whole lifecycle to destruction, and
 * requires the static getInstance() to return null afterwards.
 */
package com.norteza.VirtualScreenDisplay;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowsManagementActivityTest {

    @Test
    public void closedScreenIsNoLongerTheOneThatGetsTheWindowList() {
        Robolectric.buildActivity(WindowsManagementActivity.class).setup().pause().stop().destroy();
        assertNull(WindowsManagementActivity.getInstance());
    }
}
