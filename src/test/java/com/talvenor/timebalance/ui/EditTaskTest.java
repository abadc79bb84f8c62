/*
 * Robolectric tests of EditTaskActivity that fill the form through real clicks, spinners,
 * number-picker and time-picker dialogs, press Save and compare the stored Task field by field.
 * open builds the screen for a new or an existing activity. The other helpers each drive one
 * control and idle the main looper so listeners and dialogs settle. fields flattens a Task into
 * one comparable string, and reminderSet searches the shadow AlarmManager for an alarm whose
 * intent data names the task.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.*;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.model.TaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {

    /**
     * A taskId of 0 means a new activity, so no extra is sent at all.
     */
    private static EditTaskActivity open(int taskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class);
        return Robolectric.buildActivity(EditTaskActivity.class, taskId == 0 ? intent : intent.putExtra("taskId", taskId)).setup().get();
    }

    /**
     * Returns the taskId from the result intent when Save finished the screen, and 0 when
     * validation kept it open; 0 thus means nothing was saved, and callers read the reason from
     * the latest toast.
     */
    private static int save(Activity a) {
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a.isFinishing() ? shadowOf(a).getResultIntent().getIntExtra("taskId", 0) : 0;
    }

    /**
     * Opens a duration dialog with a raw ACTION_UP touch, not performClick. It then checks the
     * hour picker's maximum: 168 once the interval is per week, 23 with the default. It returns
     * the values the pickers opened with as "h:m", sets the new ones and confirms.
     */
    private static String pick(Activity a, int field, int hourLimit, int hours, int minutes) {
        a.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker h = d.findViewById(R.id.picker1), m = d.findViewById(R.id.picker2);
        assertEquals(hourLimit, h.getMaxValue());
        String opened = h.getValue() + ":" + m.getValue();
        h.setValue(hours);
        m.setValue(minutes);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /**
     * Selects the entry whose toString equals label; if several match, the last wins, and with no
     * match the spinner is left as it was.
     */
    private static void select(Activity a, int spinnerId, String label) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the fields in a fixed order so one string comparison covers every stored value;
     * List.toString gives "[a, b, ...]" and prints null as null.
     */
    private static String fields(Task t) {
        return Arrays.asList(t.name, t.iconId, t.minMinutes, t.maxMinutes, t.startOffsetMinutes, t.reminderTime, t.activeDays, t.categoryId,
                t.followUpTaskId, t.fitActivityId, t.interval, t.beep, t.vibrate, t.enabled, t.taskerStartAction, t.taskerStopAction).toString();
    }

    /**
     * Matches alarms by the data string "taskId:<id>", so only alarms set with that URI for this
     * task count.
     */
    private static boolean reminderSet(int taskId) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (("taskId:" + taskId).equals(shadowOf(a.operation).getSavedIntent().getDataString())) return true;
        return false;
    }

    // A new activity with every field set through its controls is stored as shown, reminder scheduled; reopened it saves back
    // the same (not its own follow-up), and disabling it while running checks it out and cancels the reminder.
    @Test
    public void newAndExistingActivitySaveEveryField() {
        // Without this package installed, both external-task checkboxes stay disabled, as
        // saveRefusesInvalidInput checks.
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tasker);
        int health = Program.dataStore.insertCategory(new TaskItem("Health"));
        EditTaskActivity edit = open(0);
        ((TextView) edit.findViewById(R.id.edName)).setText("Yoga");
        edit.findViewById(R.id.imgIcon).performClick();
        Dialog icons = ShadowDialog.getLatestDialog();
        GridView grid = icons.findViewById(R.id.gdIcons);
        for (int i = 0; i < grid.getCount(); i++)
            if (grid.getItemIdAtPosition(i) == 12) grid.performItemClick(null, i, 12);
        assertFalse(icons.isShowing());
        select(edit, R.id.spInterval, "per week");
        // With per week, 100h30m is stored as minMinutes 6030 (100 × 60 + 30) and 120h as
        // maxMinutes 7200.
        pick(edit, R.id.edMinTime, 168, 100, 30);
        pick(edit, R.id.edMaxTime, 168, 120, 0);
        // Choosing Subtract shows a default offset of 1h and the picker opens at 1:0; picking 0:45
        // under Subtract is stored as startOffsetMinutes -45.
        select(edit, R.id.spOffset, "Subtract");
        assertEquals("1h", ((TextView) edit.findViewById(R.id.edOffset)).getText().toString());
        assertEquals("1:0", pick(edit, R.id.edOffset, 23, 0, 45));
        edit.findViewById(R.id.chkReminder).performClick();
        edit.findViewById(R.id.edReminderTime).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // All seven days start selected, so these clicks deselect Sunday and Saturday, leaving
        // activeDays 23456 (Monday is 2, as the second test shows). The remaining clicks turn on
        // beep, vibrate and the start-task box, which launches the task picker checked below.
        for (int id : new int[] { R.id.btnSun, R.id.btnSat, R.id.chkBeepEnabled, R.id.chkVibrate, R.id.chkExtTaskStart })
            edit.findViewById(id).performClick();
        select(edit, R.id.spCategory, "Health");
        // These two choices are stored as followUpTaskId -1 and fitActivityId 8 in stored.
        select(edit, R.id.spNext, "(previous)");
        select(edit, R.id.spFit, "Running");
        // Ticking the start box started the picker for a result; answering it with data "Lights"
        // sets taskerStartAction, while the stop action stays null.
        Intent taskPicker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK_SELECT", taskPicker.getAction());
        shadowOf(edit).receiveResult(taskPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("Lights")));
        int id = save(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // In fields() order, the per-week interval is stored as 1 and the reminder as 07:05.
        String stored = "[Yoga, 12, 6030, 7200, -45, 07:05, 23456, " + health + ", -1, 8, 1, true, true, true, Lights, null]";
        assertEquals(stored, fields(Program.dataStore.getTask(id)));
        assertTrue(reminderSet(id));

        // A check-in date makes isRunning true, so disabling the task below must also check it
        // out.
        Task t = Program.dataStore.getTask(id);
        t.checkInDate = new Date();
        Program.dataStore.updateTask(t);
        edit = open(id);
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spNext)).getCount());
        // The offset picker reopens at 0:45, the magnitude of the stored -45, and the same value
        // is set again.
        assertEquals("0:45", pick(edit, R.id.edOffset, 23, 0, 45));
        edit.findViewById(R.id.chkEnabled).performClick();
        assertEquals(id, save(edit));
        t = Program.dataStore.getTask(id);
        // Only enabled changes; it is the field just before the start action, which is what the
        // replace targets.
        assertEquals(stored.replace("true, Lights", "false, Lights"), fields(t));
        assertFalse(t.isRunning());
        assertFalse(reminderSet(id));
    }

    // Save refuses an empty name, a minimum above a set maximum and no weekday, storing nothing; the clear button unsets the maximum.
    @Test
    public void saveRefusesInvalidInput() {
        EditTaskActivity edit = open(0);
        // No Tasker package is installed here, so both external-task boxes start disabled.
        assertFalse(edit.findViewById(R.id.chkExtTaskStart).isEnabled() || edit.findViewById(R.id.chkExtTaskStop).isEnabled());
        assertEquals(0, save(edit));
        assertEquals("Please enter a name for this activity.", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.edName)).setText("Nap");
        // With the default interval the hour picker tops out at 23; a 2h minimum above a 1h
        // maximum triggers the refusal.
        pick(edit, R.id.edMinTime, 23, 2, 0);
        pick(edit, R.id.edMaxTime, 23, 1, 0);
        assertEquals(0, save(edit));
        assertEquals("Minimum duration cannot be greater than Max duration.", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.btnClearMax).performClick();
        for (int id : new int[] { R.id.btnSun, R.id.btnMon, R.id.btnTue, R.id.btnWed, R.id.btnThu, R.id.btnFri, R.id.btnSat })
            edit.findViewById(id).performClick();
        assertEquals(0, save(edit));
        assertEquals("At least one day of the week must be assigned to this activity.", ShadowToast.getTextOfLatestToast());
        // None of the three refused saves left a row in this query.
        assertEquals(0, Program.dataStore.queryTasks(false, 0).getCount());
        edit.findViewById(R.id.btnMon).performClick();
        // Once the maximum is cleared and only Monday is kept, the task stores 120 minimum
        // minutes, 0 maximum, activeDays 2, and enabled true by default.
        assertEquals("[Nap, 0, 120, 0, 0, null, 2, 0, 0, -1, 0, false, false, true, null, null]", fields(Program.dataStore.getTask(save(edit))));
    }
}
