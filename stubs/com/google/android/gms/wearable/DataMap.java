// Stand-in for Google Play services' Wearable DataMap: keyed values (a map, so a test can read them).
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;

public class DataMap extends HashMap<String, Object> {
    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        put(key, value);
    }
}
