/*
 * Robolectric tests for the TaskWidget home-screen widget. Each test creates a widget in the
 * shadow AppWidgetManager, stores its id in w, sends broadcasts aimed at TaskWidget, and reads the
 * views rendered for that id. task inserts tasks into Program.dataStore along with logged minutes,
 * which fixes what the widget shows and in which colour. refreshAlarm picks out the repeating
 * alarm whose PendingIntent targets TaskWidget, so tests can check that enabling schedules it and
 * disabling removes it.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.*;
import android.content.*;
import android.graphics.Color;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.TimersTest;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.*;
import com.talvenor.timebalance.ui.widget.TaskWidget;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    final Context app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * This is the widget id from createWidget. view and broadcast both use it, so each test must
     * set it first.
     */
    int w;

    @Before // the framework's clock (DateUtils.isToday) starts in 1970 under Robolectric; no default activities
    public void setUp() {
        new PluginsTest().setUp();
    }

    /**
     * It returns the id the data store assigned on insert. A non-null check-in date marks the task
     * as running since then. days lists the weekdays it is active, as Calendar DAY_OF_WEEK digits.
     */
    static int task(String name, int min, int max, int offset, int logged, Date in, String days) {
        Task t = new Task();
        t.name = name;
        t.minMinutes = min;
        t.maxMinutes = max;
        t.startOffsetMinutes = offset;
        t.checkInDate = in;
        t.activeDays = days;
        Program.dataStore.insertTask(t);
        TimersTest.log(t, new Date(), logged);
        return t.id;
    }

    View view(int id) {
        // The shadow inflates the latest RemoteViews sent for w, so reads reflect the last update
        // the widget made.
        return shadowOf(widgets).getViewFor(w).findViewById(id);
    }

    String name() {
        return ((TextView) view(R.id.tvName)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void broadcast(String action, int taskId) {
        Intent i = new Intent(action).setComponent(new ComponentName(app, TaskWidget.class));
        // A taskId of 0 sends no extra, which leaves the widget to choose the task itself.
        if (taskId != 0)
            i.putExtra("taskId", taskId);
        app.sendBroadcast(i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { w }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    ScheduledAlarm refreshAlarm() {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(TaskWidget.class.getName()))
                return a;
        // It returns null when no alarm targets TaskWidget, which is how the disable step is
        // checked.
        return null;
    }

    @Test // enable alarm, stored activity, next/previous wrapping, start/stop via ServiceReceiver, keyguard, unlisted stored activity, empty, disable
    public void widgetShowsStepsTogglesAndRefreshes() {
        // Removing today's DAY_OF_WEEK digit, for example 3 on a Tuesday, gives "124567", so
        // "Absent" is not active today and is never shown.
        String all = "1234567", notToday = all.replace("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "");
        int a = task("A", 0, 0, 0, 0, null, all), b = task("B", 0, 0, 0, 0, null, all), c = task("C", 0, 0, 0, 0, null, all);
        task("Absent", 0, 0, 0, 0, null, notToday);
        Program.preferences.edit().putInt("widgetTaskId", b).commit();

        w = shadowOf(widgets).createWidget(TaskWidget.class, R.layout.widget_home);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 0);
        ScheduledAlarm alarm = refreshAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(60000, alarm.interval);

        String shown = name();
        // Starting on the stored B, the steps go next C, next A (wrapping round), previous C
        // (wrapping round), previous B, previous A, which spells "BCACBA".
        for (int step : new int[] { R.id.imgNext, R.id.imgNext, R.id.imgPrevious, R.id.imgPrevious, R.id.imgPrevious }) {
            click(step);
            shown += name();
        }
        assertEquals("BCACBA", shown);

        click(R.id.imgStartStop);
        assertTrue(Program.dataStore.getTask(a).isRunning());
        assertEquals("A", name());
        ImageView startStop = (ImageView) view(R.id.imgStartStop);
        assertEquals(R.drawable.ic_widget_stop, shadowOf(startStop.getDrawable()).getCreatedFromResId());
        click(R.id.imgStartStop);
        assertFalse(Program.dataStore.getTask(a).isRunning());
        assertEquals(R.drawable.ic_widget_start, shadowOf(startStop.getDrawable()).getCreatedFromResId());

        float homeSize = ((TextView) view(R.id.tvName)).getTextSize();
        Bundle keyguard = new Bundle();
        keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        widgets.updateAppWidgetOptions(w, keyguard);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0);
        // On the keyguard the name is scaled by 20/14, for example from 14px to 20px, with half a
        // pixel of slack for rounding.
        assertEquals(homeSize * 20 / 14, ((TextView) view(R.id.tvName)).getTextSize(), 0.5f);

        click(R.id.imgNext);
        // Id 999 matches no task, so the next update falls back to the first listed task, A.
        Program.preferences.edit().putInt("widgetTaskId", 999).commit();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0);
        assertEquals("A", name());
        click(R.id.imgStartStop);
        assertTrue(Program.dataStore.getTask(a).isRunning());

        for (int id : new int[] { a, b, c })
            Program.dataStore.deleteTask(id);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 0);
        // Only "Absent" is left, and it is not active today, so the empty view is shown.
        assertEquals(View.VISIBLE, view(R.id.tvEmpty).getVisibility());

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
        assertNull(refreshAlarm());
    }

    @Test // running minutes and offset in the time; red out of limits, amber running, grey zero, white otherwise
    public void timeAndColourRules() {
        Calendar in = Calendar.getInstance();
        in.set(Calendar.SECOND, 0);
        in.set(Calendar.MILLISECOND, 0);
        // Check-in is moved back 45 minutes, but never to before midnight, so that it stays today.
        // For example, at 00:20 it moves back only 20 minutes.
        in.add(Calendar.MINUTE, -Math.min(45, in.get(Calendar.HOUR_OF_DAY) * 60 + in.get(Calendar.MINUTE)));
        w = shadowOf(widgets).createWidget(TaskWidget.class, R.layout.widget_home);
        // Each row holds a task id and its expected colour. Over (30 logged, at most 20) and Under
        // (30 logged, at least 60) are red even though Over is running, so the out-of-limits rule
        // wins over the running colour.
        int[][] cases = {
            { task("Run", 0, 0, 10, 30, in.getTime(), "1234567"), Color.parseColor("#ffcc00") },
            { task("Over", 0, 20, 0, 30, in.getTime(), "1234567"), Color.RED },
            { task("Under", 60, 0, 0, 30, null, "1234567"), Color.RED },
            { task("Zero", 0, 0, 10, 0, null, "1234567"), Color.parseColor("#AAAAAA") },
            { task("Within", 10, 60, -5, 30, null, "1234567"), Color.WHITE },
        };
        String times = "";
        for (int[] c : cases) {
            // Passing the task id makes the widget show that task.
            broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, c[0]);
            TextView time = (TextView) view(R.id.tvTime);
            assertEquals(name(), c[1], time.getCurrentTextColor());
            times += time.getText() + " ";
        }
        // Shown time = 30 logged + minutes running + the 10-minute offset. For example, 45 minutes
        // running gives 85. The widget renders before this line, so if a minute boundary is
        // crossed in between, the widget shows one minute fewer, which is why minutes - 1 is also
        // accepted.
        int minutes = 30 + (int) ((System.currentTimeMillis() - in.getTimeInMillis()) / 60000) + 10;
        assertTrue(times, times.startsWith(TimeFormat.formatDuration(minutes, true) + " ")
                || times.startsWith(TimeFormat.formatDuration(minutes - 1, true) + " "));
        // The last three are Under 30m, Zero 0m (its offset of 10 is not added with nothing
        // logged), and Within 30 - 5 = 25m.
        assertTrue(times, times.endsWith(" 30m 0m 25m "));
    }
}
