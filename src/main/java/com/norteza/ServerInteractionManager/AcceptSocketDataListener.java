/*
 * Callback for received socket chunks, split into ordinary data and telemetry.
 */
package com.norteza.ServerInteractionManager;

public interface AcceptSocketDataListener {
	public void onAcceptSocketData(int numChunks, byte[] chunkInfo);
	public void onAcceptSocketTelemetry(int numChunks, byte[] chunkInfo);
}
