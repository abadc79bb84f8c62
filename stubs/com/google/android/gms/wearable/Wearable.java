// Stand-in for Google Play services' Wearable API (the watch is a device: plain). Its state is static so a
// test can read and set it: the connected nodes (none until a test adds one), the messages sent and the
// data items put. receive delivers a message from the watch the way Play services does.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wearable {
    public static final Object API = "Wearable.API";
    public static final NodeApi NodeApi = new NodeApi();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();

    public static final List<Node> nodes = new CopyOnWriteArrayList<>();
    /** Sent messages; each one's nodeId is the node it was sent to. */
    public static final List<MessageEvent> messages = new CopyOnWriteArrayList<>();
    public static final List<PutDataRequest> dataItems = new CopyOnWriteArrayList<>();

    /**
     * Delivers a message from the watch: to each listener service that the app's manifest declares for
     * BIND_LISTENER_INTENT_ACTION, created for the message and destroyed after it.
     */
    public static void receive(Context context, MessageEvent event) throws ReflectiveOperationException {
        Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(bind, 0)) {
            WearableListenerService service = (WearableListenerService) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attach(context.getApplicationContext());
            service.onCreate();
            service.onMessageReceived(event);
            service.onDestroy();
        }
    }
}
