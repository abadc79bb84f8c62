// Stand-in for Google Fit's Field: a field of a data type and its value format (1 = INT32).
package com.google.android.gms.fitness.data;

public final class Field {
    /** The activity number and the duration in milliseconds. */
    public static final Field a = new Field(1), f = new Field(1);

    final int format;

    private Field(int format) {
        this.format = format;
    }
}
