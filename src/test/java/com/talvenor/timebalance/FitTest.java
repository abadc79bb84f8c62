/*
 * Tests the Google Fit link: switching enableFit in the preferences starts FitAuthActivity, and a
 * successful result turns the switch on. Sync runs the real path: ServiceReceiver schedules
 * alarms, the hourly one starts FitSyncService, and the helper waits for its threads. Mode 1
 * copies today's History segments into today's logs of tasks linked by fitActivityId; mode 2
 * writes linked tasks' minutes as segments and replaces today's. History.points is static and
 * cleared before every test.
 */
package com.talvenor.timebalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.google.android.gms.fitness.History;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.talvenor.timebalance.model.*;
import com.talvenor.timebalance.receiver.ServiceReceiver;
import com.talvenor.timebalance.service.FitSyncService;
import com.talvenor.timebalance.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FitTest {
    /**
     * Milliseconds per minute.
     */
    private static final long MIN = 60000;
    private final Context app = RuntimeEnvironment.getApplication();
    private long midnight;

    @Before // the framework's clock (DateUtils.isToday) starts in 1970 under Robolectric
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        History.points.clear();
        Calendar c = Calendar.getInstance();
        // Local midnight of today, the start of the day both sync modes work from.
        midnight = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).getTimeInMillis();
    }

    private static Task task(int fitId, int minutes, Date checkOut) {
        Task t = new Task();
        t.name = "T";
        t.fitActivityId = fitId;
        t.checkOutDate = checkOut;
        Program.dataStore.insertTask(t);
        // Gives the task a log for today with the given minutes.
        TimersTest.log(t, new Date(), minutes);
        return t;
    }

    private static int minutes(Task t) {
        DailyLog log = Program.dataStore.getLog(t.id, new Date());
        return log == null ? 0 : log.minutes;
    }

    // Fires ServiceReceiver's hourly alarm, runs the service it starts and waits for the sync thread.
    private void sync(String action) throws Exception {
        app.sendBroadcast(new Intent("com.talvenor.timebalance.action.SCHEDULE_SERVICES").setClass(app, ServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Fires only the hourly alarm's PendingIntent, which is expected to start the sync
        // service.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.interval == AlarmManager.INTERVAL_HOUR) a.operation.send();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FitSyncService.class.getName(), service.getComponent().getClassName());
        // Lets a test send an action other than the default one.
        if (action != null) service.setAction(action);
        // Snapshot so only threads started by the service are waited for below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Robolectric.buildService(FitSyncService.class, service).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().isAlive() && l.getThread().getName().startsWith("IntentService")) shadowOf(l).idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && !(t instanceof HandlerThread)) t.join(10000);
    }

    @Test
    public void authorisingTurnsFitOn() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SwitchPreference fit = (SwitchPreference) prefs.findPreference("enableFit");
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == fit) list.performItemClick(null, i, i);
        // The switch stays off until authorisation returns.
        assertFalse(fit.isChecked());
        Intent auth = shadowOf(prefs).getNextStartedActivityForResult().intent;
        FitAuthActivity activity = Robolectric.buildActivity(FitAuthActivity.class, auth).setup().get();
        assertTrue(ShadowToast.showedToast("Connecting to Google Fit."));
        assertEquals("Authentication successful.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Delivering RESULT_OK to the preferences screen turns the switch and the preference on.
        shadowOf(prefs).receiveResult(auth, Activity.RESULT_OK, null);
        assertTrue(fit.isChecked());
        assertTrue(Program.preferences.getBoolean("enableFit", false));
    }

    @Test // Running segments sum, one from before midnight counted from midnight; a 40 s Walking segment is too short
    public void mode1ReadsTodaysSegmentsIntoLinkedActivities() throws Exception {
        // Waits until four minutes past midnight so every segment below has ended.
        long wait = midnight + 4 * MIN - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        Program.preferences.edit().putBoolean("enableFit", true).putString("fitSyncMode", "1").commit();
        // a and b link type 8, walk type 7, free is unlinked, off is linked but disabled.
        Task a = task(8, 99, null), b = task(8, 0, null), walk = task(7, 5, null), free = task(-1, 10, null), off = task(8, 0, null);
        off.enabled = false;
        Program.dataStore.updateTask(off);
        History.add(8, midnight - 10 * MIN, midnight + 2 * MIN);
        History.add(7, midnight + 2 * MIN, midnight + 2 * MIN + 40000);
        // Type 8 counts 2 minutes from midnight plus 1, so 3; the 40 s type-7 segment is under a
        // minute.
        History.add(8, midnight + 3 * MIN, midnight + 4 * MIN);

        // Neither another action nor enableFit off writes anything, so a keeps 99.
        sync("com.talvenor.timebalance.action.OTHER");
        Program.preferences.edit().putBoolean("enableFit", false).commit();
        sync(null);
        assertEquals(99, minutes(a));

        Program.preferences.edit().putBoolean("enableFit", true).commit();
        long start = System.currentTimeMillis() / MIN * MIN;
        sync(null);
        // Both type-8 tasks get 3, a's 99 replaced; walk, free and the disabled task keep their
        // minutes.
        assertEquals(Arrays.asList(3, 3, 5, 10, 0), Arrays.asList(minutes(a), minutes(b), minutes(walk), minutes(free), minutes(off)));
        long out = Program.dataStore.getTask(a.id).checkOutDate.getTime();
        // a's check-out is set to the sync time, between start floored to the minute and now.
        assertTrue(out >= start && out <= System.currentTimeMillis());
    }

    @Test // today's segment (from midnight) goes, yesterday's stays; unlinked or minute-less activities write nothing
    public void mode2ReplacesTodaysSegmentsWithLinkedMinutes() throws Exception {
        Program.preferences.edit().putBoolean("enableFit", true).putString("fitSyncMode", "2").commit();
        long now = System.currentTimeMillis();
        // Halfway between midnight and now, floored to a whole minute.
        Date out = new Date((midnight + (now - midnight) / 2) / MIN * MIN);
        task(8, 30, out);
        task(7, 20, new Date(midnight - 60 * MIN));
        task(-1, 15, null);
        task(9, 0, null);
        History.add(1, midnight - 120 * MIN, midnight - 60 * MIN);
        // Two type-1 segments: the one from yesterday must stay, today's must go.
        History.add(1, midnight, midnight + (now - midnight) / 4);

        sync(null);
        long end = System.currentTimeMillis();
        Map<Integer, DataPoint> points = new HashMap<>();
        for (DataPoint p : History.points) points.put(p.a(Field.a).a(), p);
        // Three points stay: yesterday's, one for type 8 and one for type 7; the unlinked and
        // zero-minute tasks add none.
        assertEquals(3, History.points.size());
        // Times here are milliseconds multiplied by 1,000,000.
        assertEquals((midnight - 60 * MIN) * 1000000, points.get(1).c_3);
        // The type-8 point spans the 30 minutes ending at the task's check-out.
        assertEquals(Arrays.asList(out.getTime() - 30 * MIN, out.getTime()), Arrays.asList(points.get(8).d / 1000000, points.get(8).c_3 / 1000000));
        DataPoint walk = points.get(7);
        // Type 7's check-out was yesterday, so its 20 minutes end at sync time instead.
        assertTrue(walk.c_3 >= now * 1000000 && walk.c_3 <= end * 1000000 && walk.c_3 - walk.d == 20 * MIN * 1000000);
    }
}
