/*
 * Callback with one method per Wi-Fi state: disabled, not connected, available.
 */
package com.norteza.ServerInteractionManager;

public interface IWifiStatusChanged {
	public void wifiDisabled();
	public void wifiNotConnected();
	public void wifiIsAvailable();
}
