// Stand-in for Google Fit's DataReadRequest: what to read from the history, and how to bucket it.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class DataReadRequest {
    public final a q;

    public DataReadRequest(a builder, byte unused) {
        q = builder;
    }

    /**
     * Builder: detailed types a and sources b, aggregated types c and sources d, time range f..g
     * (milliseconds), bucketing h (3 = by activity type), minimum segment duration i (milliseconds).
     */
    public static final class a {
        public final List<DataType> a = new ArrayList<>(), c = new ArrayList<>();
        public final List<DataSource> b = new ArrayList<>(), d = new ArrayList<>();
        public long f, g, i;
        public int h;
    }
}
