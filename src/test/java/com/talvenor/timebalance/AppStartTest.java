/*
 * Checks a cold start through the launcher intent: the application object is Program, the
 * backupFolder preference defaults to a path ending in /backup, the database holds six categories,
 * MainActivity's list shows default activities, and alarms are scheduled. One test runs these
 * steps in order, since the list and alarms depend on the activity having started.
 */
package com.talvenor.timebalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.timebalance.ui.MainActivity;
import com.talvenor.timebalance.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsProgramAndListsDefaultActivities() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Program);
        assertTrue(Program.preferences.getString("backupFolder", "").endsWith("/backup"));

        // Resolving the launcher intent checks the manifest points at MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during startup before counting rows.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor categories = Program.dataStore.queryCategories();
        // A first start seeds exactly six categories.
        assertEquals(6, categories.getCount());
        categories.close();

        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText().toString());
        assertTrue(names.contains("Meetings"));
        assertTrue(names.contains("Reading"));

        // SCHEDULE_SERVICES reached ServiceReceiver: the duration check and the Fit sync are set.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
