// Stand-in for Splunk MINT crash reporting (a remote service): sessions and exceptions go to the log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started for " + context.getPackageName());
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "Exception logged", exception);
    }
}
