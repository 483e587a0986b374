// Stand-in for the message delivery inside Google Play services: a message sent to any node reaches
// this device (one device runs both sides). On one worker thread, in order, it finds the
// WearableListenerService that the manifest declares for MESSAGE_RECEIVED and the message's
// wear://<node>/<path> URI, starts it as the system would (new instance, application as base
// context, onCreate), hands it the message and destroys it again.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class LocalMessageApi implements MessageApi {
    private static final String TAG = "LocalMessageApi";
    private static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private final Executor mWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WearableListenerService");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Context app = client.getContext();
        mWorker.execute(() -> deliver(app, path, data));
        return new PendingResult<SendMessageResult>(() -> Status.RESULT_SUCCESS);
    }

    private static void deliver(Context app, final String path, final byte[] data) {
        Uri uri = new Uri.Builder().scheme("wear").authority(Wearable.LOCAL_NODE).path(path).build();
        Intent intent = new Intent(MESSAGE_RECEIVED, uri).setPackage(app.getPackageName());
        MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return Wearable.LOCAL_NODE;
            }
        };
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent, 0)) {
            WearableListenerService service;
            try {
                service = (WearableListenerService) Class.forName(found.serviceInfo.name, true, app.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot start " + found.serviceInfo.name, e);
                continue;
            }
            service.start(app);
            service.onMessageReceived(event);
            service.onDestroy();
        }
    }
}
