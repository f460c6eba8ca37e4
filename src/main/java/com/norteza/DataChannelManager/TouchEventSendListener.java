/*
 * Callback contract for handing a touch event to a sender.
 */
package com.norteza.DataChannelManager;

import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;

public interface TouchEventSendListener 
{
	void sendTouchEventTaskListener(MSMTouchEvent touchEvent);
}
