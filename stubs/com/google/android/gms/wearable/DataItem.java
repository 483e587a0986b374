// Stand-in for Google Play services' DataItem: a data layer item, its wear://<node>/<path> URI and
// its bytes (a DataMap's, when put through PutDataMapRequest).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
