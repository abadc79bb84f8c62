// Stand-in for Google Play services' WearableListenerService: a plain Service. Play services hands each
// message from the watch to the listener service that the app's manifest declares for
// BIND_LISTENER_INTENT_ACTION; Wearable.receive plays that part.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
