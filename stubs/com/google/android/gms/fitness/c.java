// Stand-in for Google Play services' Fitness entry point under its obfuscated name: the API token (h) and
// the History API (i, an in-memory history).
package com.google.android.gms.fitness;

public final class c {
    public static final Object h = Fitness.h;
    public static final History i = new History();
}
