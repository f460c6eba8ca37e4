/*
 * Callback reporting the port on which audio or video service is reachable.
 */
package com.norteza.ServerInteractionManager;

public interface ContentServiceAccessibleOnPortListener {
	public void OnAudioServiceAccessibleOnPort(int audioServicePort);
	public void OnVideoServiceAccessibleOnPort(int videoServicePort);
}
