/*
 * Robolectric tests of MainActivity's task list, of its add and long-tap routes into
 * EditTaskActivity, and of its navigation drawer. task finds an activity already present in the
 * store by name, rewrites its offset and check-in/out dates, and logs minutes for today through
 * TimersTest.log. rows renders every adapter row as "name time", with a trailing * when its icon
 * is the stop drawable. Timing asserts allow a minute boundary to pass between reading the clock
 * and rendering.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.TimersTest;
import com.talvenor.timebalance.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.time.*;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * Scans until column 1 equals name and uses column 0 as the id; the name must exist, or the
     * cursor ends past the last row and getInt fails.
     */
    private static Task task(String name, int offset, int logged, Date in, Date out) {
        Cursor c = Program.dataStore.queryTasks(false, 0);
        while (c.moveToNext() && !name.equals(c.getString(1))) {}
        Task t = Program.dataStore.getTask(c.getInt(0));
        c.close();
        t.startOffsetMinutes = offset;
        t.checkInDate = in;
        t.checkOutDate = out;
        Program.dataStore.updateTask(t);
        TimersTest.log(t, new Date(), logged);
        return t;
    }

    /**
     * A trailing * marks rows whose icon was created from ic_widget_stop, that is, running timers;
     * "Sleep 25m*," means Sleep runs with 25 minutes today.
     */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            b.append(((TextView) r.findViewById(R.id.tvName)).getText()).append(' ').append(((TextView) r.findViewById(R.id.tvTime)).getText())
                    .append(shadowOf(((ImageView) r.findViewById(R.id.imgStartStop)).getDrawable()).getCreatedFromResId() == R.drawable.ic_widget_stop ? "*," : ",");
        }
        return b.toString();
    }

    // Today's minutes (logged + running + offset) in the listOrder order; a tap starts one (stopping the running one), a second stops it.
    @Test
    public void listShowsTodaysMinutesAndTapTogglesTimer() {
        // Aligns the SystemClock with System.currentTimeMillis, which this test uses to work out
        // expected minutes.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Sleep's check-in is 20 minutes before the current whole minute, clamped so it is never
        // before local midnight; at 00:10 it becomes 00:00, so the running time stays within
        // today.
        long sleepIn = Math.max(System.currentTimeMillis() / 60000 * 60000 - 20 * 60000, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // Reading shows 30 logged + 15 offset = 45m. Sleep shows 10 logged − 5 offset + minutes
        // since check-in, which is the elapsed time + 5.
        Task reading = task("Reading", 15, 30, null, null);
        task("Sleep", -5, 10, new Date(sleepIn), null);
        // Music checks in and out at the same instant, so it is not running.
        task("Music", 30, 0, new Date(sleepIn + 1000), new Date(sleepIn + 1000));
        // The changed order and the edited tasks only show after the pause/resume makes the list
        // reload.
        Program.preferences.edit().putString("listOrder", "1").commit();
        controller.pause().resume();

        ListView list = controller.get().findViewById(android.R.id.list);
        // Elapsed minutes are taken before and after rendering and either value is accepted, since
        // a minute may tick over while the rows are built.
        long before = (System.currentTimeMillis() - sleepIn) / 60000;
        String rows = rows(list);
        long after = (System.currentTimeMillis() - sleepIn) / 60000;
        assertTrue(rows, rows.startsWith("Music 0m,Sleep " + (before + 5) + "m*,") || rows.startsWith("Music 0m,Sleep " + (after + 5) + "m*,"));
        assertTrue(rows, rows.contains(",Reading 45m,"));

        // The row is found by its id, because the order may place Reading at any position.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == reading.id) list.performItemClick(null, i, reading.id);
        shadowOf(Looper.getMainLooper()).idle();
        String started = rows(list);
        // Reading moves to the top and runs at 45 or 46 minutes, and Sleep loses its *, because
        // starting one timer stopped the other.
        assertTrue(started, started.matches("Reading 4[56]m\\*,Music 0m,Sleep \\d+m,.*"));
        // Position 0 now holds Reading, so this second click stops it.
        list.performItemClick(null, 0, reading.id);
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = rows(list);
        assertTrue(stopped, stopped.matches("Reading 4[56]m,.*"));
        assertFalse(Program.dataStore.getTask(reading.id).isRunning());
    }

    // The add button opens EditTaskActivity for a new activity, the list shows it after Save, and a long tap edits it.
    @Test
    public void addOpensEditorAndListShowsSavedActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.fabAdd).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The list is paused and stopped as if the editor covered it, then restarted and resumed
        // below, which makes it reload.
        controller.pause().stop();
        EditTaskActivity edit = Robolectric.buildActivity(EditTaskActivity.class, started).setup().get();
        ((TextView) edit.findViewById(R.id.edName)).setText("Yoga");
        edit.findViewById(R.id.btnSave).performClick();
        int id = shadowOf(edit).getResultIntent().getIntExtra("taskId", 0);
        // The editor's result is handed back explicitly with receiveResult, paired with the intent
        // MainActivity started it with.
        shadowOf(activity).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.restart().resume();

        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(rows(list).contains(",Yoga 0m,"));
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) list.getOnItemLongClickListener().onItemLongClick(list, null, i, id);
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditTaskActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("taskId", 0));
    }

    // The drawer reaches categories, report and settings (its own item does nothing); Up, or the report's drawer, returns to the list.
    @Test
    public void drawerReachesScreensAndUpReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawerList);
        // Item 0 is the list itself; clicking it must neither start a screen nor finish this one.
        drawer.performItemClick(null, 0, 0);
        assertFalse(shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        Class<?>[] screens = { CategoryActivity.class, CategoryStatsActivity.class, PreferencesActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Drawer positions 1 to 3 open the three screens in the order of screens.
            drawer.performItemClick(null, i + 1, i + 1);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            // The report screen (index 1) has its own drawer, whose item 0 leads back; the other
            // screens use the toolbar's ImageButton, the Up arrow.
            if (i == 1)
                ((ListView) screen.findViewById(R.id.drawerList)).performItemClick(null, 0, 0);
            else
                for (View v : screen.findViewById(R.id.toolbar).getTouchables())
                    if (v instanceof ImageButton) v.performClick();
            intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screen.isFinishing());
        }
    }
}
