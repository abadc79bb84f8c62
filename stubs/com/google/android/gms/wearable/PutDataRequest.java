// Stand-in for Google Play services' Wearable PutDataRequest: a data item's path and DataMap.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    public final String path;
    public final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
