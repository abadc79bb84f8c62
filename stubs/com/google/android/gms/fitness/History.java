// Stand-in for Google Fit's History API (a server): a small in-memory history. It stores inserted data
// points, deletes points by data type and time range, and reads them back bucketed by activity type.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public final class History {
    /** The stored points (times in nanoseconds); static so a test can seed and read them. */
    public static final List<DataPoint> points = new CopyOnWriteArrayList<>();

    /** Deletes the points of the request's data types that lie inside its time range. */
    public PendingResult<Status> a(com.google.android.gms.common.api.c client, DataDeleteRequest request) {
        DataDeleteRequest.a r = request.q;
        points.removeIf(p -> r.d.contains(p.b_3.b) && NANOSECONDS.toMillis(p.d) >= r.a && NANOSECONDS.toMillis(p.c_3) <= r.b);
        return new PendingResult<>(new Status(true));
    }

    /** Stores the data set's points. */
    public PendingResult<Status> a(com.google.android.gms.common.api.c client, DataSet dataSet) {
        points.addAll(dataSet.c_3);
        return new PendingResult<>(new Status(true));
    }

    /**
     * Reads the points of the request's aggregated types, one bucket per activity type in order of its first
     * segment. Each segment is clipped to the request's time range; segments shorter than its minimum duration
     * are left out. Each bucket holds one data set of the aggregate type whose point carries the activity
     * (Field.a) and the summed duration of its segments in milliseconds (Field.f).
     */
    public PendingResult<DataReadResult> a(com.google.android.gms.common.api.c client, DataReadRequest request) {
        DataReadRequest.a r = request.q;
        List<DataPoint> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingLong(p -> p.d));
        Map<Integer, DataPoint> sums = new LinkedHashMap<>();
        for (DataPoint p : sorted) {
            long start = Math.max(NANOSECONDS.toMillis(p.d), r.f), end = Math.min(NANOSECONDS.toMillis(p.c_3), r.g);
            if (!r.c.contains(p.b_3.b) || end <= start || end - start < r.i) continue;
            int activity = p.a(Field.a).a();
            DataPoint sum = sums.get(activity);
            if (sum == null) {
                sum = point(DataType.a(p.b_3.b).get(0), "aggregated", start, end);
                set(sum.a(Field.a), activity);
                sums.put(activity, sum);
            }
            sum.c_3 = MILLISECONDS.toNanos(end);
            set(sum.a(Field.f), sum.a(Field.f).a() + (int) (end - start));
        }
        List<Bucket> buckets = new ArrayList<>();
        for (DataPoint sum : sums.values()) {
            DataSet set = DataSet.a(sum.b_3);
            set.a(sum);
            buckets.add(new Bucket(Collections.singletonList(set)));
        }
        return new PendingResult<>(new DataReadResult(buckets));
    }

    /** Test helper: stores an activity segment of the activity number from start to end (milliseconds). */
    public static DataPoint add(int activity, long startMillis, long endMillis) {
        DataPoint p = point(DataType.e, "test", startMillis, endMillis);
        set(p.a(Field.a), activity);
        points.add(p);
        return p;
    }

    private static DataPoint point(DataType type, String name, long startMillis, long endMillis) {
        DataSource.a source = new DataSource.a();
        source.a = type;
        source.c_3 = name;
        DataPoint p = DataPoint.a(source.a());
        p.d = MILLISECONDS.toNanos(startMillis);
        p.c_3 = MILLISECONDS.toNanos(endMillis);
        return p;
    }

    private static void set(Value v, int value) {
        v.c_3 = true;
        v.d = Float.intBitsToFloat(value);
    }
}
