// Stand-in for Google Play services' Fit activity names: maps names and numbers both ways using the app's
// R.array.fitActivities ("Name,number" entries, split at the first comma as EditTaskActivity does).
package com.google.android.gms.fitness;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.ui.Program;

public final class i {
    private static String[] entries() {
        return Program.appContext.getResources().getStringArray(R.array.fitActivities);
    }

    /** Name of the activity number; null when the array has none. */
    public static String a(int number) {
        for (String s : entries())
            if (Integer.parseInt(s.substring(s.indexOf(',') + 1)) == number) return s.substring(0, s.indexOf(','));
        return null;
    }

    /** Number of the activity name; -1 when the array has none. */
    public static int a(String name) {
        for (String s : entries())
            if (s.substring(0, s.indexOf(',')).equals(name)) return Integer.parseInt(s.substring(s.indexOf(',') + 1));
        return -1;
    }
}
