// Stand-in for Google Play services' PutDataRequest: a path and the bytes to put there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    /** In-process puts reach the listeners at once; there is no batching to skip. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
