// Stand-in for Google Play services' Fitness entry point: the API token FitAuthActivity adds to its client.
package com.google.android.gms.fitness;

public final class Fitness {
    public static final Object h = "Fitness.API";
}
