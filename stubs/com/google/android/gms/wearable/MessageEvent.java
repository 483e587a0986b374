// Stand-in for Google Play services' MessageEvent: a received message, its path, its bytes and the
// node that sent it.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
