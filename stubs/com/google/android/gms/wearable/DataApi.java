// Stand-in for Google Play services' Wearable DataApi: records each data item in Wearable.dataItems.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DataApi {
    public PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Wearable.dataItems.add(request);
        return new PendingResult<>(new Status(true));
    }
}
