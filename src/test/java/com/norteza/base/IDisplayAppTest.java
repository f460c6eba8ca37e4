/*
 * Checks the app's crash path: the handler it installs writes the throwable to the Logger's
 * current log, sets the successful-session count back to 0, and hands the throwable on to the
 * handler that was the default before it.
 */
package com.norteza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norteza.util.Logger;
import com.norteza.util.SettingsManager;
import com.norteza.util.TopExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDisplayAppTest {

	@Test
	public void crashIsLoggedAndHandedOnToThePreviousHandler() {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);

		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// This recorder must be the default before onCreate runs again, so the handler that
		// onCreate installs takes it as the one to hand crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		RuntimeException crash = new RuntimeException("crash marker");
		try {
			IDisplayApp.getInstance().onCreate();
			SettingsManager.setSuccessful5MinutesSettions(3);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		} finally {
			// Restored in finally, so later tests see the app's handler even if the crash call
			// throws.
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}

		assertSame(crash, handedOn[0]);
		assertTrue(Logger.getCurrentLog().contains("crash marker"));
		assertEquals(0, SettingsManager.getSuccessful5MinutesSettions());
	}
}
