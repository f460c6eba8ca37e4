/*
 * Callback receiving one flag that tells whether the server denied access.
 */
package com.norteza.VirtualScreenDisplay;

public interface ServerDeniedListner {
  void onServerDenied(boolean isDenied);
}
