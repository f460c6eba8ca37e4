/*
 * Callback contract for handing a keyboard event to a sender.
 */
package com.norteza.DataChannelManager;

import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;

public interface KeyEventSendListener 
{
	void sendKeyEventListener(KeyboardEventStructure kbdEvent);
}
