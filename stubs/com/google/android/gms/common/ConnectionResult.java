// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a client.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    /** Error code (0 is success) and the resolution to start, if any. */
    public final int c;
    public final PendingIntent d;

    public ConnectionResult(int c, PendingIntent d) {
        this.c = c;
        this.d = d;
    }

    /** True when the failure has a resolution. */
    public boolean a() {
        return d != null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{code=" + c + ", resolution=" + d + "}";
    }
}
