/*
 * Callback interface to notify listeners of an orientation change.
 */
package com.norteza.VirtualScreenDisplay;

public interface OnOrientationChangeListner {

	void OnOrientationChange();
}
