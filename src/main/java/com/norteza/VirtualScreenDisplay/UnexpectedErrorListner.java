/*
 * Callback that reports an unexpected error, with a fatal flag and message.
 */
package com.norteza.VirtualScreenDisplay;

public interface UnexpectedErrorListner {

	void OnUnexpectedError(boolean fatal, String msg);
	
}
