/*
 * Creates or edits one task: onCreate builds the form, fills it from the stored task when the
 * "taskId" intent extra is non-zero, and saveTask checks the form, writes a Task through
 * Program.dataStore and broadcasts a reminder request. Durations and the start offset live as
 * whole minutes in fields that the H:M picker dialogs update, with pickerMode telling the shared
 * Set code which field to write. The icon button's tag, the external-task checkboxes' tags and the
 * spinners' SelectableItem values hold the rest of the state that saveTask reads back. Picks of
 * external tasks come back through onActivityResult under request codes 9 (start) and 10 (stop).
 */
package com.talvenor.timebalance.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talvenor.android.ResourceIds.LayoutIds;
import com.talvenor.android.ResourceIds.ViewIds;
import com.talvenor.android.app.DontShowAgainListener;
import com.talvenor.android.app.SelectableItem;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.receiver.ServiceReceiver;
import com.talvenor.timebalance.utils.tasker.TaskerIntent;

import java.io.IOException;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class EditTaskActivity extends BaseActivity {

    /**
     * Id of the task being edited, read from the "taskId" intent extra; 0 means a new task, which
     * makes saveTask insert rather than update and skips loading in onCreate.
     */
    private int taskId;
    private EditText nameEdit;
    ImageButton iconButton;
    EditText minTimeEdit;
    EditText maxTimeEdit;
    EditText offsetEdit;
    /**
     * Signed start offset in minutes: positive when offsetSpinner is at position 1, negative at
     * position 2, and 0 at position 0, where the offset field is hidden.
     */
    int timeOffset;
    private ImageButton clearMinButton;
    private ImageButton clearMaxButton;
    EditText reminderTimeEdit;
    private CheckBox reminderCheck;
    Spinner offsetSpinner;
    private Spinner categorySpinner;
    private Spinner nextSpinner;
    private Spinner fitSpinner;
    private CheckBox extTaskStartBox;
    private CheckBox extTaskStopBox;
    private CheckBox beepCheck;
    private CheckBox vibrateCheck;
    private ToggleButton enabledToggle;
    private Spinner intervalSpinner;

    /**
     * Minimum duration in minutes; 0 means no limit, shows as an empty field, and is ignored by
     * the min-greater-than-max check in saveTask.
     */
    int minDuration;
    /**
     * Maximum duration in minutes, with the same 0-means-unset rule as minDuration.
     */
    int maxDuration;
    /**
     * Read only by the pickerMode 2 branch of the picker dialogs.
     */
    private int defaultDuration;
    /**
     * Which minutes field the open H:M dialog edits: 0 minimum, 1 maximum, 2 default, 3 offset.
     * Each touch handler sets it before building its dialog, and the dialog's Set handler reads it
     * again when pressed.
     */
    int pickerMode;
    /**
     * Reminder time as a 24-hour "HH:mm" string; the reminder touch handler parses the hour from
     * characters 0-1 and the minute from character 3 on, so the format must stay fixed at two
     * digits, a colon and two digits.
     */
    String reminderTime = "08:00";


    @Override
    protected final void saveTask()
    {
        if (nameEdit.getText().length() == 0)
        {
            Toast.makeText(this, "Please enter a name for this activity.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only checked when both limits are set, e.g. min 90 and max 60 fails, while min 90 and
        // max 0 passes because 0 means no maximum.
        if (minDuration != 0 && maxDuration != 0 && minDuration > maxDuration)
        {
            Toast.makeText(this, "Minimum duration cannot be greater than Max duration.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Task task = (taskId != 0) ? Program.dataStore.getTask(taskId) : new Task();
        task.name = nameEdit.getText().toString();
        // The tag is set only when an icon was picked or a saved task was loaded; a new task with
        // no pick has a null tag and stores icon id 0.
        task.iconId = (iconButton.getTag() == null) ? 0 : (Integer)iconButton.getTag();
        task.minMinutes = minDuration;
        task.maxMinutes = maxDuration;
        task.startOffsetMinutes = timeOffset;
        // An unchecked reminder box stores null, which later also sends a null time in the
        // reminder broadcast.
        task.reminderTime = reminderCheck.isChecked() ? reminderTime : null;
        task.beep = beepCheck.isChecked();
        task.vibrate = vibrateCheck.isChecked();

        CheckBox chkSun = (CheckBox)findViewById(R.id.btnSun);
        CheckBox chkMon = (CheckBox)findViewById(R.id.btnMon);
        CheckBox chkTue = (CheckBox)findViewById(R.id.btnTue);
        CheckBox chkWed = (CheckBox)findViewById(R.id.btnWed);
        CheckBox chkThu = (CheckBox)findViewById(R.id.btnThu);
        CheckBox chkFri = (CheckBox)findViewById(R.id.btnFri);
        CheckBox chkSat = (CheckBox)findViewById(R.id.btnSat);
        // Days are encoded as digits with Sunday as 1 through Saturday as 7, in that order; e.g.
        // Monday, Wednesday and Friday give "246". onCreate decodes the same string with
        // contains().
        String daysOfWeek = "";
        if (chkSun.isChecked()) daysOfWeek += "1";
        if (chkMon.isChecked()) daysOfWeek += "2";
        if (chkTue.isChecked()) daysOfWeek += "3";
        if (chkWed.isChecked()) daysOfWeek += "4";
        if (chkThu.isChecked()) daysOfWeek += "5";
        if (chkFri.isChecked()) daysOfWeek += "6";
        if (chkSat.isChecked()) daysOfWeek += "7";
        task.activeDays = daysOfWeek;
        // The days string is already assigned to the task here, but returning still stops before
        // the update or insert, so nothing is stored.
        if (daysOfWeek.length() == 0)
        {
            Toast.makeText(this, "At least one day of the week must be assigned to this activity.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        SelectableItem selectedItem = (SelectableItem)categorySpinner.getSelectedItem();
        // categoryId keeps the value of the selected category. Anything not above 0, including
        // "(none)", is stored as 0.
        task.categoryId = (selectedItem != null && selectedItem.value > 0) ? selectedItem.value : 0;
        task.enabled = enabledToggle.isChecked();

        // Turning off a task that reports itself running stamps checkOutDate with the current time
        // as part of the same save.
        if (!task.enabled && task.isRunning())
        {
            task.checkOutDate = new Date();
        }

        selectedItem = (SelectableItem)nextSpinner.getSelectedItem();
        // Stores 0 for "(none)", -1 for "(previous)", or the id of the chosen task, matching the
        // items onCreate adds to nextSpinner.
        task.followUpTaskId = (selectedItem != null) ? selectedItem.value : 0;

        task.fitActivityId = ((SelectableItem)fitSpinner.getSelectedItem()).value;

        // interval holds the interval spinner position, the same position that sets the hour
        // limit in the duration pickers.
        task.interval = intervalSpinner.getSelectedItemPosition();

        // The tag holds the external task name set by setTaskerActionCheck; an unchecked box
        // stores null.
        task.taskerStartAction = extTaskStartBox.isChecked() ? (String)extTaskStartBox.getTag() : null;
        task.taskerStopAction = extTaskStopBox.isChecked() ? (String)extTaskStopBox.getTag() : null;

        if (taskId != 0)
        {
            Program.dataStore.updateTask(task);
        }
        else
        {
            Program.dataStore.insertTask(task);
        }

        // A reminder time is sent only for an enabled task that has one; every other case sends
        // null so the receiver gets the task id with no time.
        if (task.enabled && task.reminderTime != null)
        {
            scheduleReminder(task.id, task.reminderTime);
        }
        else
        {
            scheduleReminder(task.id, null);
        }

        // task.id is read after the update or insert and put on this activity's own intent under
        // "taskId" before the base class save runs.
        getIntent().putExtra("taskId", task.id);
        super.saveTask();
    }

    /**
     * Grid adapter over the files in the "icons" asset folder; each file name starts with its
     * numeric icon id followed by a dot, and that id is what the grid passes as the item id on
     * click.
     */
    public final class IconAdapter extends BaseAdapter {

        String[] iconFiles;

        public IconAdapter()
        {
            try {
                // The list is read once per adapter, and each icon dialog opening creates a new
                // adapter.
                iconFiles = getAssets().list("icons");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final int getCount() {
            return iconFiles.length;
        }

        @Override
        public final Object getItem(int index) {
            // Turns the position into its icon id and loads the bitmap for that id, so the bitmap
            // is fetched on every call rather than cached.
            int iconId = (int)getItemId(index);
            return IconLoader.loadIcon(EditTaskActivity.this, iconId);
        }

        @Override
        public final long getItemId(int index) {
            // Takes the text before the first dot as the id, e.g. "12.png" gives 12; a name
            // without a dot or with a non-numeric prefix throws here.
            String fileName = iconFiles[index];
            String iconId = fileName.substring(0, fileName.indexOf('.'));
            return Integer.parseInt(iconId);
        }

        @Override
        public final View getView(int index, View view, ViewGroup parent) {
            Bitmap bmp = (Bitmap)getItem(index);
            ImageView imageView = new ImageView(EditTaskActivity.this);
            imageView.setLayoutParams(new AbsListView.LayoutParams(60, 60));
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            return imageView;
        }
    }

    /**
     * Sends the scheduling request as a broadcast to ServiceReceiver with the task id and the
     * "HH:mm" time, or a null time when saveTask found no active reminder.
     */
    private void scheduleReminder(int taskId, String reminderTime)
    {
        Intent intent = new Intent(this, ServiceReceiver.class);
        intent.setAction("com.talvenor.timebalance.action.SCHEDULE_TASK_REMINDER");
        intent.putExtra("taskId", taskId);
        intent.putExtra("reminderTime", reminderTime);
        sendBroadcast(intent);
    }

    /**
     * Keeps checkbox, tag and label in step: checked exactly when value is non-null, tag holding
     * the value saveTask reads, and label such as "On start: (none)". Calling setChecked also
     * fires any change listener already attached to the box.
     */
    private static void setTaskerActionCheck(CheckBox chk, String eventName, String value)
    {
        chk.setChecked(value != null);
        chk.setTag(value);
        chk.setText("On " + eventName + ": " + (value == null ? "(none)" : value));
    }

    /**
     * Fills fitSpinner with "(none)" first and then one item per entry of the fitActivities string
     * array.
     */
    private void loadFitActivities()
    {
        ArrayAdapter<SelectableItem> adapter = new ArrayAdapter<SelectableItem>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] items = getResources().getStringArray(R.array.fitActivities);
        // "(none)" carries -1, and that is what fitActivityId stores when it is chosen.
        adapter.add(new SelectableItem("(none)", -1));
        for (String item : items)
        {
            // Each array entry is split at its first comma into a label and an integer value, e.g.
            // "Name,12" gives label "Name" and value 12; an entry without a comma or with a
            // non-numeric value throws.
            adapter.add(new SelectableItem(item.substring(0, item.indexOf(",")), Integer.parseInt(item.substring(item.indexOf(",") + 1))));
        }
        fitSpinner.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String selectedTask = (data != null) ? data.getDataString() : null;

        switch (requestCode) {

            case 9:
                setTaskerActionCheck(extTaskStartBox, "start", selectedTask);
                break;

            case 10:
                setTaskerActionCheck(extTaskStopBox, "stop", selectedTask);
                break;
        }
    }

    /**
     * Order matters here: all views are found and given listeners first, then spinners are filled,
     * then a saved task (if any) is loaded into them, and only after that are the external-task
     * listeners attached so loading does not open the picker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_edit);
        setToolbar((Toolbar)findViewById(R.id.toolbar));
        getToolbarHelper().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        taskId = getIntent().getIntExtra("taskId", 0);
        nameEdit = (EditText)findViewById(R.id.edName);
        iconButton = (ImageButton)findViewById(R.id.imgIcon);

        // Opens a title-less dialog with a grid of every asset icon; picking one shows its bitmap
        // on the button and stores the icon id in the button's tag, which saveTask reads.
        iconButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                final EditTaskActivity activity = EditTaskActivity.this;

                // Skips opening a dialog once the activity is finishing, since the dialog would be
                // attached to a closing window.
                if (activity.isFinishing()) return;

                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setOwnerActivity(activity);
                dialog.setContentView(R.layout.img_selector);
                GridView gridview = (GridView)dialog.findViewById(R.id.gdIcons);
                gridview.setAdapter(new IconAdapter());

                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public final void onItemClick(AdapterView<?> parent, View view, int position, long iconId) {
                        Bitmap bmp = IconLoader.loadIcon(activity, (int)iconId);
                        activity.iconButton.setImageBitmap(bmp);
                        activity.iconButton.setTag((int)iconId);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
        );

        minTimeEdit = (EditText)findViewById(R.id.edMinTime);
        // Opens the H:M picker for the minimum duration when the finger lifts. Other touch actions
        // return true, consuming them so the field's own touch handling does not see the press;
        // the lift returns false after the dialog is shown.
        minTimeEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent me)
            {
                if (me.getAction() == MotionEvent.ACTION_UP)
                {
                    // Set before the dialog is built; the Set handler below checks pickerMode
                    // again when pressed, so a value of 0 routes the result to minDuration.
                    pickerMode = 0;
                    final EditTaskActivity activity = EditTaskActivity.this;
                    int intervalIndex = intervalSpinner.getSelectedItemPosition();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View dialogView = getLayoutInflater().inflate(R.layout.time_picker, null);
                    int limit = 0;
                    String title = null;

                    int minutes = 0;

                    switch (pickerMode)
                    {
                        case 0:
                            minutes = minDuration;
                            title = "Min duration";
                            break;

                        case 1:
                            minutes = maxDuration;
                            title = "Max duration";
                            break;

                        case 2:
                            minutes = defaultDuration;
                            title = "Default duration";
                            break;

                        case 3:
                            minutes = timeOffset;
                            title = "Time Offset";
                            break;
                    }

                    builder.setTitle(title);

                    // The hour picker's top value follows the interval spinner: position 1 allows
                    // 168, 2 allows 720, 3 allows 8640, and any other position allows 23.
                    switch (intervalIndex) {

                        case 1:
                            limit = 168;
                            break;

                        case 2:
                            limit = 720;
                            break;

                        case 3:
                            limit = 8640;
                            break;

                        default:
                            limit = 23;
                            break;
                    }

                    final NumberPicker hourPicker = (NumberPicker)dialogView.findViewById(R.id.picker1);
                    hourPicker.setMaxValue(limit);
                    hourPicker.setMinValue(0);
                    // Splits the stored minutes into the two pickers, e.g. 95 minutes starts at 1
                    // hour and 35 minutes.
                    hourPicker.setValue(minutes / 60);
                    hourPicker.setFocusable(true);
                    hourPicker.setFocusableInTouchMode(true);
                    final NumberPicker minPicker = (NumberPicker)dialogView.findViewById(R.id.picker2);
                    minPicker.setMaxValue(59);
                    minPicker.setMinValue(0);
                    minPicker.setValue(minutes % 60);
                    minPicker.setFocusable(true);
                    minPicker.setFocusableInTouchMode(true);
                    builder.setTitle(title + " (H:M)")
                        .setView(dialogView)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                int hours = hourPicker.getValue();
                                // Joins the pickers back into minutes, e.g. 2 hours and 15 minutes
                                // gives 135; a result of 0 blanks the field so it reads as unset.
                                int minutes = hours * 60 + minPicker.getValue();

                                if (pickerMode == 0)
                                {
                                    minDuration = minutes;
                                    minTimeEdit.setText((minDuration == 0) ? "" : TimeFormat.formatDuration(minDuration, false));
                                }
                                else if (pickerMode == 1)
                                {
                                    maxDuration = minutes;
                                    maxTimeEdit.setText((maxDuration == 0) ? "" : TimeFormat.formatDuration(maxDuration, false));
                                }
                                else if (pickerMode == 3)
                                {
                                    // The offset's sign comes from offsetSpinner at the moment Set
                                    // is pressed: position 2 makes it negative, any other position
                                    // positive.
                                    timeOffset = (offsetSpinner.getSelectedItemPosition() == 2 ? -1 : 1) * minutes;
                                    offsetEdit.setText((timeOffset == 0) ? "" : TimeFormat.formatDuration(Math.abs(timeOffset), false));
                                }

                                dialog.dismiss();
                            }
                        }
                    )
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    return false;
                }

                return true;
            }
        });

        maxTimeEdit = (EditText)findViewById(R.id.edMaxTime);
        // Same dialog as for the minimum, with pickerMode 1 so the picked minutes go to
        // maxDuration and maxTimeEdit.
        maxTimeEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent me)
            {
                if (me.getAction() == MotionEvent.ACTION_UP)
                {
                    pickerMode = 1;
                    final EditTaskActivity activity = EditTaskActivity.this;
                    int intervalIndex = intervalSpinner.getSelectedItemPosition();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View dialogView = getLayoutInflater().inflate(R.layout.time_picker, null);
                    int limit = 0;
                    String title = null;

                    int minutes = 0;

                    switch (pickerMode)
                    {
                        case 0:
                            minutes = minDuration;
                            title = "Min duration";
                            break;

                        case 1:
                            minutes = maxDuration;
                            title = "Max duration";
                            break;

                        case 2:
                            minutes = defaultDuration;
                            title = "Default duration";
                            break;

                        case 3:
                            minutes = timeOffset;
                            title = "Time Offset";
                            break;
                    }

                    builder.setTitle(title);

                    switch (intervalIndex) {

                        case 1:
                            limit = 168;
                            break;

                        case 2:
                            limit = 720;
                            break;

                        case 3:
                            limit = 8640;
                            break;

                        default:
                            limit = 23;
                            break;
                    }

                    final NumberPicker hourPicker = (NumberPicker)dialogView.findViewById(R.id.picker1);
                    hourPicker.setMaxValue(limit);
                    hourPicker.setMinValue(0);
                    // Starts from the current maximum, e.g. 0 when unset, so both pickers open at
                    // zero.
                    hourPicker.setValue(minutes / 60);
                    hourPicker.setFocusable(true);
                    hourPicker.setFocusableInTouchMode(true);
                    final NumberPicker minPicker = (NumberPicker)dialogView.findViewById(R.id.picker2);
                    minPicker.setMaxValue(59);
                    minPicker.setMinValue(0);
                    minPicker.setValue(minutes % 60);
                    minPicker.setFocusable(true);
                    minPicker.setFocusableInTouchMode(true);
                    builder.setTitle(title + " (H:M)")
                            .setView(dialogView)
                            .setPositiveButton("Set", new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick(DialogInterface dialog, int id)
                                        {
                                            int hours = hourPicker.getValue();
                                            int minutes = hours * 60 + minPicker.getValue();

                                            if (pickerMode == 0)
                                            {
                                                minDuration = minutes;
                                                minTimeEdit.setText((minDuration == 0) ? "" : TimeFormat.formatDuration(minDuration, false));
                                            }
                                            else if (pickerMode == 1)
                                            {
                                                maxDuration = minutes;
                                                maxTimeEdit.setText((maxDuration == 0) ? "" : TimeFormat.formatDuration(maxDuration, false));
                                            }
                                            else if (pickerMode == 3)
                                            {
                                                timeOffset = (offsetSpinner.getSelectedItemPosition() == 2 ? -1 : 1) * minutes;
                                                offsetEdit.setText((timeOffset == 0) ? "" : TimeFormat.formatDuration(Math.abs(timeOffset), false));
                                            }

                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                public final void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                    return false;
                }

                return true;
            }
        });

        offsetEdit = (EditText)findViewById(R.id.edOffset);
        // Offset version of the picker: it starts from the offset's size without its sign and
        // applies the sign from offsetSpinner on Set.
        offsetEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent me)
            {
                if (me.getAction() == MotionEvent.ACTION_UP)
                {
                    pickerMode = 3;
                    final EditTaskActivity activity = EditTaskActivity.this;
                    // Fixed at 0, so the hour picker for the offset always tops out at 23 whatever
                    // the interval spinner shows.
                    int intervalIndex = 0;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View dialogView = getLayoutInflater().inflate(R.layout.time_picker, null);
                    int limit = 0;
                    String title = null;

                    int minutes = 0;

                    switch (pickerMode)
                    {
                        case 0:
                            minutes = minDuration;
                            title = "Min duration";
                            break;

                        case 1:
                            minutes = maxDuration;
                            title = "Max duration";
                            break;

                        case 2:
                            minutes = defaultDuration;
                            title = "Default duration";
                            break;

                        case 3:
                            // Uses the size of the offset, e.g. -90 opens the pickers at 1 hour 30
                            // minutes.
                            minutes = Math.abs(timeOffset);
                            title = "Time Offset";
                            break;
                    }

                    builder.setTitle(title);

                    switch (intervalIndex) {

                        case 1:
                            limit = 168;
                            break;

                        case 2:
                            limit = 720;
                            break;

                        case 3:
                            limit = 8640;
                            break;

                        default:
                            limit = 23;
                            break;
                    }

                    final NumberPicker hourPicker = (NumberPicker)dialogView.findViewById(R.id.picker1);
                    hourPicker.setMaxValue(limit);
                    hourPicker.setMinValue(0);
                    hourPicker.setValue(minutes / 60);
                    hourPicker.setFocusable(true);
                    hourPicker.setFocusableInTouchMode(true);
                    final NumberPicker minPicker = (NumberPicker)dialogView.findViewById(R.id.picker2);
                    minPicker.setMaxValue(59);
                    minPicker.setMinValue(0);
                    minPicker.setValue(minutes % 60);
                    minPicker.setFocusable(true);
                    minPicker.setFocusableInTouchMode(true);
                    builder.setTitle(title + " (H:M)")
                            .setView(dialogView)
                            .setPositiveButton("Set", new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick(DialogInterface dialog, int id)
                                        {
                                            int hours = hourPicker.getValue();
                                            int minutes = hours * 60 + minPicker.getValue();

                                            if (pickerMode == 0)
                                            {
                                                minDuration = minutes;
                                                minTimeEdit.setText((minDuration == 0) ? "" : TimeFormat.formatDuration(minDuration, false));
                                            }
                                            else if (pickerMode == 1)
                                            {
                                                maxDuration = minutes;
                                                maxTimeEdit.setText((maxDuration == 0) ? "" : TimeFormat.formatDuration(maxDuration, false));
                                            }
                                            else if (pickerMode == 3)
                                            {
                                                // E.g. with offsetSpinner at position 2, picking
                                                // 1:30 stores -90 and shows the formatted 90 minutes
                                                // in the field.
                                                timeOffset = (offsetSpinner.getSelectedItemPosition() == 2 ? -1 : 1) * minutes;
                                                offsetEdit.setText((timeOffset == 0) ? "" : TimeFormat.formatDuration(Math.abs(timeOffset), false));
                                            }

                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                public final void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                    return false;
                }

                return true;
            }
        });

        clearMinButton = (ImageButton)findViewById(R.id.btnClearMin);
        // Clearing puts the minimum back to 0, the unset value, and blanks its field.
        clearMinButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                minTimeEdit.setText("");
                minDuration = 0;
            }
        }
        );

        clearMaxButton = (ImageButton)findViewById(R.id.btnClearMax);
        // Clearing puts the maximum back to 0 and blanks its field, so saveTask skips the
        // min-against-max check.
        clearMaxButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                maxTimeEdit.setText("");
                maxDuration = 0;
            }
        }
        );

        reminderCheck = (CheckBox)findViewById(R.id.chkReminder);
        // Shows the reminder time field only while the reminder box is checked; the listener
        // reaches reminderTimeEdit, which is assigned just below, before any change can fire it.
        reminderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    reminderTimeEdit.setVisibility(View.VISIBLE);
                }
                else
                {
                    reminderTimeEdit.setVisibility(View.GONE);
                }
            }
        });

        reminderTimeEdit = (EditText)findViewById(R.id.edReminderTime);
        // Starts the field with the default time; loading a saved task with a reminder replaces it
        // further down.
        reminderTimeEdit.setText(reminderTime);
        reminderTimeEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent me)
            {
                if (me.getAction() == MotionEvent.ACTION_UP)
                {
                    final EditTaskActivity activity = EditTaskActivity.this;
                    // Parses the current "HH:mm" value into the picker's start time, with midnight
                    // used when the time is null.
                    int hours = activity.reminderTime == null ? 0 : Integer.parseInt(activity.reminderTime.substring(0, 2));
                    int minutes = activity.reminderTime == null ? 0 : Integer.parseInt(activity.reminderTime.substring(3));

                    TimePickerDialog timePicker;

                    timePicker = new TimePickerDialog(activity,
                            new TimePickerDialog.OnTimeSetListener() {

                                public final void onTimeSet(TimePicker view, int hour, int minute) {
                                    // Formats the picked time as two-digit hour and minute, e.g. 7
                                    // and 5 give "07:05", and midnight gives "00:00".
                                    activity.reminderTime = (hour <= 0 && minute <= 0) ? "00:00" : String.format("%02d:%02d", hour, minute);
                                    activity.reminderTimeEdit.setText(activity.reminderTime);
                                }
                            }
                            , hours, minutes // initial time
                            , true // 24-hour view
                    );

                    timePicker.setTitle("Reminder Time");
                    timePicker.show();
                    return false;
                }
                return true;
            }
        });

        categorySpinner = (Spinner)findViewById(R.id.spCategory);
        // The category list is filled from the queried cursor with "(none)" added, and the cursor
        // is closed right after filling.
        Cursor cursor = Program.dataStore.queryCategories();
        AndroidUtils.fillSpinner(this, categorySpinner,
                cursor, "name", "_id", new String[]{"(none)"}, 0);
        cursor.close();
        int categoryId = getIntent().getIntExtra("categoryId", 0);
        // A positive "categoryId" extra preselects that category; when a saved task is loaded
        // later, its own category replaces this choice.
        if (categoryId > 0) AndroidUtils.selectSpinnerItemByValue(categorySpinner, categoryId);

        nextSpinner = (Spinner)findViewById(R.id.spNext);
        // The edited task is left out of its own follow-up list.
        int exceptId = taskId;
        cursor = Program.dataStore.queryTasks(false, 0);
        ArrayAdapter<SelectableItem> adapter = new ArrayAdapter<SelectableItem>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // These two fixed entries carry 0 and -1, the values saveTask stores for no follow-up and
        // for "(previous)".
        adapter.add(new SelectableItem("(none)", 0));
        adapter.add(new SelectableItem("(previous)", -1));

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            if (id == exceptId) continue;

            String name = cursor.getString(cursor.getColumnIndex("name"));
            adapter.add(new SelectableItem(name, id));
        }
        nextSpinner.setAdapter(adapter);
        cursor.close();

        fitSpinner = (Spinner)findViewById(R.id.spFit);
        loadFitActivities();
        intervalSpinner = (Spinner)findViewById(R.id.spInterval);
        offsetSpinner = (Spinner)findViewById(R.id.spOffset);
        // Keeps timeOffset in step with the spinner: position 0 hides the field and zeroes the
        // offset, any other position shows it and starts at 60 minutes if it was 0, then the sign
        // is set from the position, e.g. 45 becomes -45 at position 2.
        offsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0)
                {
                    offsetEdit.setVisibility(View.INVISIBLE);
                    timeOffset = 0;
                }
                else
                {
                    offsetEdit.setVisibility(View.VISIBLE);

                    if (timeOffset == 0) timeOffset = 60;
                }

                timeOffset = Math.abs(timeOffset) * ((offsetSpinner.getSelectedItemPosition() == 2) ? -1 : 1);
                offsetEdit.setText((timeOffset == 0) ? "" : TimeFormat.formatDuration(Math.abs(timeOffset), false));
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        beepCheck = (CheckBox)findViewById(R.id.chkBeepEnabled);
        vibrateCheck = (CheckBox)findViewById(R.id.chkVibrate);
        enabledToggle = (ToggleButton)findViewById(R.id.chkEnabled);
        extTaskStartBox = (CheckBox)findViewById(R.id.chkExtTaskStart);
        extTaskStopBox = (CheckBox)findViewById(R.id.chkExtTaskStop);
        // Captured for the external-task listeners below, which show their dialogs against this
        // activity.
        final EditTaskActivity activity = this;

        // Without the external app installed, both external-task boxes stay disabled so their
        // listeners cannot open the picker.
        if (!TaskerIntent.isTaskerInstalled(getApplicationContext())) {
            extTaskStartBox.setEnabled(false);
            extTaskStopBox.setEnabled(false);
        }

        // Loads the saved task into the form; the minute fields are set before the spinners so the
        // offset spinner's listener sees the stored offset rather than 0.
        if (taskId != 0)
        {
            Task task = Program.dataStore.getTask(taskId);
            minDuration = task.minMinutes;
            maxDuration = task.maxMinutes;
            timeOffset = task.startOffsetMinutes;
            nameEdit.setText(task.name);
            Bitmap bmp = IconLoader.loadIcon(this, task.iconId);
            iconButton.setImageBitmap(bmp);
            iconButton.setTag(task.iconId);
            minTimeEdit.setText((minDuration == 0) ? "" : TimeFormat.formatDuration(minDuration, false));
            maxTimeEdit.setText((maxDuration == 0) ? "" : TimeFormat.formatDuration(maxDuration, false));
            // Picks the spinner position from the offset's sign: positive gives 1, negative 2,
            // zero 0.
            offsetSpinner.setSelection(timeOffset > 0 ? 1 : timeOffset < 0 ? 2 : 0);

            // Without a stored reminder, the box stays unchecked and the field keeps the "08:00"
            // default.
            if (task.reminderTime != null)
            {
                reminderTime = task.reminderTime;
                reminderTimeEdit.setText(reminderTime);
                reminderCheck.setChecked(true);
            }

            beepCheck.setChecked(task.beep);
            vibrateCheck.setChecked(task.vibrate);
            enabledToggle.setChecked(task.enabled);

            CheckBox chkSun = (CheckBox)findViewById(R.id.btnSun);
            CheckBox chkMon = (CheckBox)findViewById(R.id.btnMon);
            CheckBox chkTue = (CheckBox)findViewById(R.id.btnTue);
            CheckBox chkWed = (CheckBox)findViewById(R.id.btnWed);
            CheckBox chkThu = (CheckBox)findViewById(R.id.btnThu);
            CheckBox chkFri = (CheckBox)findViewById(R.id.btnFri);
            CheckBox chkSat = (CheckBox)findViewById(R.id.btnSat);

            // Decodes the days string written by saveTask, e.g. "246" checks Monday, Wednesday and
            // Friday.
            chkSun.setChecked(task.activeDays.contains("1"));
            chkMon.setChecked(task.activeDays.contains("2"));
            chkTue.setChecked(task.activeDays.contains("3"));
            chkWed.setChecked(task.activeDays.contains("4"));
            chkThu.setChecked(task.activeDays.contains("5"));
            chkFri.setChecked(task.activeDays.contains("6"));
            chkSat.setChecked(task.activeDays.contains("7"));

            intervalSpinner.setSelection(task.interval);
            AndroidUtils.selectSpinnerItemByValue(categorySpinner, task.categoryId);
            // Selects by stored value, so 0 picks "(none)" and -1 picks "(previous)".
            AndroidUtils.selectSpinnerItemByValue(nextSpinner, task.followUpTaskId);
            AndroidUtils.selectSpinnerItemByValue(fitSpinner, task.fitActivityId);
            // Runs before the change listeners are attached, so setting the boxes checked here
            // only fills their labels and tags.
            setTaskerActionCheck(extTaskStartBox, "start", task.taskerStartAction);
            setTaskerActionCheck(extTaskStopBox, "stop", task.taskerStopAction);
            setTitle("Edit Activity");
        }
        else
        {
            // A new task shows the bitmap for icon 0 and keeps a null tag, which saveTask stores
            // as icon id 0.
            Bitmap bmp = IconLoader.loadIcon(this, 0);
            iconButton.setImageBitmap(bmp);
            iconButton.setTag(null);
        }

        // These listeners are attached only after a saved task has been loaded, so the
        // setChecked(true) calls that setTaskerActionCheck makes while loading do not open the Tasker
        // picker.
        extTaskStartBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                // Checking the box shows a one-time notice about external access (unless the
                // "dlgTasker" preference is already true) and then always launches the external
                // task picker with request code 9. Unchecking clears the tag and label.
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                {
                    if (activity != null && !activity.isFinishing())
                    {
                        final String PREFS_ID = "dlgTasker";
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(LayoutIds.text_dialog, null);
                        CheckBox chkDontShow = (CheckBox)layout.findViewById(ViewIds.checkBox);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                        // The notice's "Do not show again" box starts checked; the preference key
                        // and that box go to DontShowAgainListener, which the OK button triggers.
                        boolean dontShowAgain = prefs.getBoolean(PREFS_ID, false);
                        if (!dontShowAgain)
                        {
                            chkDontShow.setText("Do not show again");
                            chkDontShow.setChecked(true);
                            chkDontShow.setVisibility(View.VISIBLE);
                            String extraText = "Please ensure that setting 'Allow External Access' is enabled in Tasker.";
                            TextView txtText = (TextView)layout.findViewById(ViewIds.textView);
                            txtText.setText(Html.fromHtml(extraText));
                            new AlertDialog.Builder(activity)
                                    .setTitle("Tasker Access")
                                    .setView(layout)
                                    .setInverseBackgroundForced(true)
                                    .setPositiveButton("OK",
                                            new DontShowAgainListener(PREFS_ID, activity, chkDontShow))
                                    .show();
                        }
                    }

                    // Launched whether or not the notice was shown; the notice dialog and the
                    // picker open together.
                    EditTaskActivity.this.startActivityForResult(TaskerIntent.getTaskSelectIntent(), 9);
                }
                else
                {
                    setTaskerActionCheck(extTaskStartBox, "Start", null);
                }
            }
        });

        extTaskStopBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Same flow as the start box, launching the picker with request code 10 so
            // onActivityResult routes the pick to the stop action.
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                {
                    if (activity != null && !activity.isFinishing())
                    {
                        final String PREFS_ID = "dlgTasker";
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(LayoutIds.text_dialog, null);
                        CheckBox chkDontShow = (CheckBox)layout.findViewById(ViewIds.checkBox);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                        boolean dontShowAgain = prefs.getBoolean(PREFS_ID, false);
                        if (!dontShowAgain)
                        {
                            chkDontShow.setText("Do not show again");
                            chkDontShow.setChecked(true);
                            chkDontShow.setVisibility(View.VISIBLE);
                            String extraText = "Please ensure that setting 'Allow External Access' is enabled in Tasker.";
                            TextView txtText = (TextView)layout.findViewById(ViewIds.textView);
                            txtText.setText(Html.fromHtml(extraText));
                            new AlertDialog.Builder(activity)
                                    .setTitle("Tasker Access")
                                    .setView(layout)
                                    .setInverseBackgroundForced(true)
                                    .setPositiveButton("OK",
                                            new DontShowAgainListener(PREFS_ID, activity, chkDontShow))
                                    .show();
                        }
                    }

                    EditTaskActivity.this.startActivityForResult(TaskerIntent.getTaskSelectIntent(), 10);
                }
                else
                {
                    setTaskerActionCheck(extTaskStopBox, "Stop", null);
                }
            }
        });

        // Puts the cursor in the name field, the first value saveTask requires.
        nameEdit.requestFocus();
    }

}
