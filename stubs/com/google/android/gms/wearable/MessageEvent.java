// Stand-in for Google Play services' Wearable MessageEvent: a message's path, bytes and node (the sender
// for a received message, the target for one in Wearable.messages).
package com.google.android.gms.wearable;

public final class MessageEvent {
    public final String path, nodeId;
    public final byte[] data;

    public MessageEvent(String path, byte[] data, String nodeId) {
        this.path = path;
        this.data = data;
        this.nodeId = nodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
