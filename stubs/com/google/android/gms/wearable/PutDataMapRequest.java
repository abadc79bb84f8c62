// Stand-in for Google Play services' Wearable PutDataMapRequest: a path and the DataMap to put there.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return map;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, map);
    }
}
