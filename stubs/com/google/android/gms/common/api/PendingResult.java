// Stand-in for Google Play services' PendingResult: the call is done when made, so waiting returns at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public R a() {
        return result;
    }

    public R a(TimeUnit unit) {
        return result;
    }
}
