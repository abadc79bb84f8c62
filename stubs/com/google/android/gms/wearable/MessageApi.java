// Stand-in for Google Play services' Wearable MessageApi: records each message in Wearable.messages.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class MessageApi {
    public PendingResult<Status> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Wearable.messages.add(new MessageEvent(path, data, nodeId));
        return new PendingResult<>(new Status(true));
    }
}
