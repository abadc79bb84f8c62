// Stand-in for Google Fit's DataDeleteRequest: what to delete from the history, and when.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class DataDeleteRequest {
    public final a q;

    public DataDeleteRequest(a builder, byte unused) {
        q = builder;
    }

    /**
     * Builder: time range a..b (milliseconds), data sources c, data types d, sessions e, delete all data f,
     * delete all sessions g.
     */
    public static final class a {
        public long a, b;
        public final List<DataSource> c = new ArrayList<>();
        public final List<DataType> d = new ArrayList<>();
        public final List<Session> e = new ArrayList<>();
        public boolean f, g;
    }
}
