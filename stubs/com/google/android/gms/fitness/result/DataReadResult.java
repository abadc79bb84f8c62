// Stand-in for Google Fit's DataReadResult: the buckets read (c_3).
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public final class DataReadResult {
    public final List<Bucket> c_3;

    public DataReadResult(List<Bucket> c_3) {
        this.c_3 = c_3;
    }
}
