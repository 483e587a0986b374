// Stand-in for Google Play services' WearableListenerService: the app's service that receives
// messages. LocalMessageApi starts it as the system starts a service that isn't running, and calls
// onMessageReceived off the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** Messages come through start(); nothing binds here. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void start(Context base) {
        attachBaseContext(base);
        onCreate();
    }
}
