// Stand-in for Google Fit's application descriptor of a data source (obfuscated name): a package name.
package com.google.android.gms.fitness.data;

public final class zzb {
    final String packageName;

    private zzb(String packageName) {
        this.packageName = packageName;
    }

    public static zzb a(String packageName) {
        return new zzb(packageName);
    }
}
