/*
 * Measures frame rate in windows of at least 2000 ms from calls to imageRenderComplete. When a
 * window ends, it posts an FpsEvent with the formatted rate and the last frame-buffer size
 * reported through frameAdded.
 */
package com.norteza.VirtualScreenDisplay;

import com.norteza.ServerInteractionManager.FpsEvent;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class FPSCounter {
	
	private static DecimalFormat fpsFormater = new DecimalFormat("FPS: #.##");

	private static long startTimeFPSCalc = 0;

	private static long frameCount = 0;
    private static double currFPS = 0;
    private static int frameBuffer = 0;
    
	/**
	 * The first call only starts the window, and the call that closes a window is not counted.
	 * Example: 50 counted frames and a closing call 2500 ms after the start give 50 * 1000 / 2500
	 * = 20.00 FPS.
	 */
	public static synchronized void imageRenderComplete() {
		final long currentTime = System.currentTimeMillis();
		if (startTimeFPSCalc == 0) {
			startTimeFPSCalc = currentTime;
		} else if (currentTime - startTimeFPSCalc < 2000) {
			frameCount++;
		} else {
			currFPS = (double) (frameCount * 1000)
					/ (currentTime - startTimeFPSCalc);
			// A window with no counted frames posts no event.
			if (currFPS > 0) {
				EventBus.getDefault().post(new FpsEvent(getCurrFormatedFPS()));
			}
			startTimeFPSCalc = currentTime;
			frameCount = 0L;
		}
	}

	public static String getCurrFormatedFPS() {
		StringBuilder retval = new StringBuilder(fpsFormater.format(currFPS));
		retval.append("/FB ").append(frameBuffer);
		return retval.toString();
	}
	
	/**
	 * Not synchronized; it only stores the latest size for the next formatted string.
	 */
	public static void frameAdded(int fbsize) {
	    frameBuffer = fbsize;
	}
}
