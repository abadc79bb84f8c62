// Stand-in for Google Play services' precondition helpers: each throws when its condition is false.
package com.google.android.gms.common.internal;

public final class c {
    /** Argument checks: IllegalArgumentException. */
    public static void a(boolean ok, Object message) {
        if (!ok) throw new IllegalArgumentException(String.valueOf(message));
    }

    public static void a(boolean ok, String format, Object... args) {
        if (!ok) throw new IllegalArgumentException(String.format(format, args));
    }

    /** Null check: NullPointerException. */
    public static <T> T a(T value, Object message) {
        if (value == null) throw new NullPointerException(String.valueOf(message));
        return value;
    }

    /** State checks: IllegalStateException. */
    public static void b(boolean ok, Object message) {
        if (!ok) throw new IllegalStateException(String.valueOf(message));
    }

    public static void b(boolean ok, String format, Object... args) {
        if (!ok) throw new IllegalStateException(String.format(format, args));
    }
}
