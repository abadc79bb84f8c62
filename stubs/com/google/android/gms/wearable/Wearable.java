// Stand-in for Google Play services' Wearable API (the watch is a device: plain). Its state is static so a
// test can read and set it: the connected nodes (none until a test adds one), the messages sent and the
// data items put.
package com.google.android.gms.wearable;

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
}
