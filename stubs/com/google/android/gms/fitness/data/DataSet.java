// Stand-in for Google Fit's DataSet: data points from one source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    public final DataSource b_3;
    public final List<DataPoint> c_3 = new ArrayList<>();

    private DataSet(DataSource source) {
        b_3 = source;
    }

    public static DataSet a(DataSource source) {
        return new DataSet(source);
    }

    public void a(DataPoint point) {
        c_3.add(point);
    }

    /** Throws when a value of the point is not set. */
    public static void b(DataPoint point) {
        for (Value v : point.e)
            if (!v.c_3) throw new IllegalArgumentException("Data point has a value not set: " + point);
    }
}
