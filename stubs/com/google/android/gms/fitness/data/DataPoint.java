// Stand-in for Google Fit's DataPoint: a source, start (d) and end (c_3) times in nanoseconds, and one value
// per field of the source's data type.
package com.google.android.gms.fitness.data;

public final class DataPoint {
    public final DataSource b_3;
    public long c_3, d;
    final Value[] e;

    private DataPoint(DataSource source) {
        b_3 = source;
        e = new Value[source.b.fields.size()];
        for (int k = 0; k < e.length; k++) e[k] = new Value(source.b.fields.get(k).format);
    }

    public static DataPoint a(DataSource source) {
        return new DataPoint(source);
    }

    /** The value of the field. */
    public Value a(Field field) {
        return e[b_3.b.fields.indexOf(field)];
    }

    @Override
    public String toString() {
        return b_3 + " [" + d + ", " + c_3 + "]";
    }
}
