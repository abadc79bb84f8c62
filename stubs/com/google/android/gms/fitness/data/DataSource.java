// Stand-in for Google Fit's DataSource: where data comes from, with its data type (b) and identifier (i).
package com.google.android.gms.fitness.data;

public final class DataSource {
    public final DataType b;
    public final String i;

    private DataSource(DataType b, String i) {
        this.b = b;
        this.i = i;
    }

    @Override
    public String toString() {
        return i;
    }

    /** Builder: type a, source type b (0 = raw), name c_3, application e. */
    public static final class a {
        public DataType a;
        public int b;
        public String c_3;
        public zzb e;

        public DataSource a() {
            return new DataSource(a, b + ":" + a + ":" + (e == null ? "" : e.packageName) + ":" + c_3);
        }
    }
}
