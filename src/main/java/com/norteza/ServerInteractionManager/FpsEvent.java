/*
 * Carries an fps value already formatted as a string, set once at construction.
 */
package com.norteza.ServerInteractionManager;

public class FpsEvent {

	private String fpsFormattedString;

	public FpsEvent(String fpsFormattedString) {
		this.fpsFormattedString = fpsFormattedString;
	}

	public String getFps() {
		return fpsFormattedString;
	}
}
