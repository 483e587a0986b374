// Stand-in for Google Play services' Wearable: the entry to the Wearable data layer and messages,
// served in-process for one device that runs both the phone and the watch side.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    /** This device's node id: the sender of every message and the node of every data item. */
    static final String LOCAL_NODE = "local-node";

    public static final Api<?> API = new Api<>();
    public static final DataApi DataApi = new LocalDataLayer();
    public static final MessageApi MessageApi = new LocalMessageApi();
}
