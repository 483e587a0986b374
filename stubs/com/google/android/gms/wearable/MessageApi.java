// Stand-in for Google Play services' MessageApi: one-off messages to a node's listener service
// (served by LocalMessageApi).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface MessageApi {
    interface SendMessageResult extends Result {
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
