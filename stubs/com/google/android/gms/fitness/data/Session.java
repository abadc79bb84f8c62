// Stand-in for Google Fit's Session: start (b_3) and end (c) times in milliseconds.
package com.google.android.gms.fitness.data;

public final class Session {
    public long b_3, c;
}
