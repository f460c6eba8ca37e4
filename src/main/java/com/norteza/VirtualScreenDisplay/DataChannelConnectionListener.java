/*
 * Callback interface whose single method receives a DataChannelManager.
 */
package com.norteza.VirtualScreenDisplay;

import com.norteza.DataChannelManager.DataChannelManager;

public interface DataChannelConnectionListener {
	public void OnDataChannelConnected(final DataChannelManager dataChannelManager);
}
