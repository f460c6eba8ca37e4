/*
 * Callback for a ping response, given the CFDate when the ping was sent.
 */
package com.norteza.ServerInteractionManager;

import com.norteza.CoreFoundation.CFDate;

public interface PingResponseListener {
	
	public void OnRecivedPingResponse(CFDate sentTime);

}
