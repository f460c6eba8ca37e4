/*
 * Callback that takes a block of received video bytes and its length.
 */
package com.norteza.ServerInteractionManager;

public interface VideoDataReceivedListener
{
	void OnVideoDataAvailable(int nDataLen, byte[] data);
}
