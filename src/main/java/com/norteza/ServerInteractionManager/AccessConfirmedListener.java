/*
 * Callback for a received access confirmation; the handler returns a boolean.
 */
package com.norteza.ServerInteractionManager;

import com.norteza.CoreFoundation.CFBaseTypes;

public interface AccessConfirmedListener {
	public boolean OnRecivedAccessConfirmed(CFBaseTypes baseTypes);	
}
