// Stand-in for Google Fit's Value: one field's value, an int kept as the bit pattern of the float d.
package com.google.android.gms.fitness.data;

public final class Value {
    /** Format (1 = INT32), whether set, and the value. */
    public final int b_3;
    public boolean c_3;
    public float d;

    Value(int format) {
        b_3 = format;
    }

    public int a() {
        return Float.floatToRawIntBits(d);
    }
}
