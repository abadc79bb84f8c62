// Stand-in for Google Fit's Bucket: the data sets (f) read for one bucket.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {
    public final List<DataSet> f;

    public Bucket(List<DataSet> f) {
        this.f = f;
    }
}
