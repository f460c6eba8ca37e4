/*
 * Immutable carrier for a single network speed reading, fixed at construction.
 */
package com.norteza.ServerInteractionManager;

public class ConnectionSpeedEvent {
	private final double networkSpeed;

	public ConnectionSpeedEvent(double networkSpeed) {
		this.networkSpeed = networkSpeed;
	}
	
	public double getNetworkSpeed() {
		return networkSpeed;
	}
}
