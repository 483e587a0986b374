/*
 * Receives messages from the phone over the Wearable API and applies config changes to the watch
 * face. onMessageReceived ignores every path except Utils.PATH_WITH_FEATURE and
 * Utils.PATH_W3W_RESULT. For these two it records the sender in WatchFaceUtil.mPeerId, decodes the
 * payload into a DataMap and makes sure the shared GoogleApiClient is connected. Only
 * PATH_WITH_FEATURE then passes the map to WatchFaceUtil.overwriteKeysInConfigDataMap; for
 * PATH_W3W_RESULT the map is only logged. The connection callbacks implemented here only log.
 */
package pl.brarizo.dev.wear.rambler;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

/**
 * Listens for watch face config messages.
 */
public class WatchFaceConfigListenerService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "WFConfigListenerService";

    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "__--MESSAGE RECEIVED--__");

        if (messageEvent.getPath().equals(Utils.PATH_WITH_FEATURE) || messageEvent.getPath().equals(Utils.PATH_W3W_RESULT))
        {
            Log.d(TAG, "messageEvent.getPath() = " + messageEvent.getPath());
            // The phone that sent it is the peer that the face's statistics go back to.
            WatchFaceUtil.mPeerId = messageEvent.getSourceNodeId();

            byte[] rawData = messageEvent.getData();
            // It's allowed that the message carries only some of the keys used in the config
            // DataItem
            DataMap dataMap = DataMap.fromByteArray(rawData);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ">--> Received watch face config message: " + dataMap);
            }
            // The client is built lazily on the first accepted message and reused for later ones,
            // with this service as both connection callback and failure listener.
            if (null == mGoogleApiClient) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .build();
            }
            // blockingConnect waits up to 30 seconds; WearableListenerService delivers messages on
            // a background thread, so the wait does not block the UI. On failure the method
            // returns without writing config, but mPeerId has already been updated.
            if (!mGoogleApiClient.isConnected()) {
                ConnectionResult connectionResult =
                        mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    return;
                }
            }

            // Only feature messages overwrite config keys; a PATH_W3W_RESULT message ends after
            // the peer id, decoding and connection steps above.
            if (messageEvent.getPath().equals(Utils.PATH_WITH_FEATURE))
            {
                WatchFaceUtil.overwriteKeysInConfigDataMap(mGoogleApiClient, dataMap);
                Log.d(TAG,"(((((((((((( Overwriting config key "+dataMap);
            }

        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "WFConfigListener onConnected: " + connectionHint);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "WFConfigListener onConnectionSuspended: " + cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "WFConfigListener onConnectionFailed: " + result);
        }
    }
}
