/*
 * Robolectric tests of the plugin side. EditLocaleActivity is reached as the EDIT_SETTING handler
 * and its setting is fired by broadcast; the app's own START/STOP broadcasts run the Tasker tasks
 * picked in EditTaskActivity; ShowHtmlActivity is also tested. setUp empties the task table before
 * each test. send broadcasts and idles the main looper so receivers run before asserts, and
 * taskerRuns reads back every ACTION_TASK broadcast the app sent.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.*;

import java.util.Arrays;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.model.Task;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Prefixes joined with suffixes such as "action.EDIT_SETTING", "extra.BUNDLE" or "ACTION_TASK"
     * to form the plugin hosts' action and extra names.
     */
    static final String LOCALE = "com.twofortyfouram.locale.intent.", TASKER = "net.dinglisch.android.tasker.";
    final Application app = RuntimeEnvironment.getApplication();

    @Before // the framework's clock (DateUtils.isToday) starts in 1970 under Robolectric; no default activities
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Cursor c = Program.dataStore.queryTasks(false, 0);
        while (c.moveToNext())
            Program.dataStore.deleteTask(c.getInt(c.getColumnIndex("_id")));
        c.close();
    }

    /**
     * Callers rely on insertTask filling t.id.
     */
    static Task task(String name, boolean enabled) {
        Task t = new Task();
        t.name = name;
        t.enabled = enabled;
        Program.dataStore.insertTask(t);
        return t;
    }

    /**
     * Resolves the implicit intent through the package manager, then builds EditLocaleActivity
     * with that explicit component, so the test also proves the manifest registers the action.
     */
    EditLocaleActivity editLocale(Intent edit) {
        ActivityInfo host = app.getPackageManager().resolveActivity(edit, 0).activityInfo;
        return Robolectric.buildActivity(EditLocaleActivity.class, edit.setClassName(host.packageName, host.name)).setup().get();
    }

    void send(String action, int taskId) {
        app.sendBroadcast(new Intent("com.talvenor.timebalance.action." + action).putExtra("taskId", taskId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the task_name extra of each ACTION_TASK broadcast in send order, with ';' after each,
     * so two runs read "A;B;" and none reads "".
     */
    String taskerRuns() {
        String runs = "";
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((TASKER + "ACTION_TASK").equals(i.getAction()))
                runs += i.getStringExtra("task_name") + ";";
        return runs;
    }

    @Test // Locale host: nothing to pick, Cancel; then edit the saved setting (preselected, enabled only), OK, and fire start/stop/toggle; both inside the host's bundle extra
    public void localeEditsAndFiresSetting() {
        // Only a disabled task exists, so the spinner is empty: OK shows a toast and keeps the
        // editor open.
        task("Hidden", false);
        EditLocaleActivity edit = editLocale(new Intent(LOCALE + "action.EDIT_SETTING"));
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals("No activities found.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.btnCancel).performClick();
        assertTrue(edit.isFinishing());
        // Cancel finishes without any result intent.
        assertNull(shadowOf(edit).getResultIntent());

        task("Read", true);
        Task walk = task("Walk", true);
        Bundle saved = new Bundle();
        saved.putString("action", "stop");
        saved.putInt("taskId", walk.id);
        // The host's saved bundle preselects Walk with action stop; the spinner lists only the two
        // enabled tasks.
        edit = editLocale(new Intent(LOCALE + "action.EDIT_SETTING").putExtra(LOCALE + "extra.BUNDLE", saved));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spTask)).getCount());
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        Bundle setting = result.getBundleExtra(LOCALE + "extra.BUNDLE");
        assertEquals(walk.id, setting.getInt("taskId"));
        // The blurb joins the preselected action and the task name.
        assertEquals("Stop Walk", result.getStringExtra(LOCALE + "extra.BLURB"));

        String states = "";
        // The returned bundle is reused with a new action for each fire: start runs Walk, stop
        // ends it, and the two toggles turn it on and then off, giving "R-R-".
        for (String action : new String[] { "start", "stop", "toggle", "toggle" }) {
            setting.putString("action", action);
            app.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(LOCALE + "extra.BUNDLE", setting));
            shadowOf(Looper.getMainLooper()).idle();
            states += Program.dataStore.getTask(walk.id).isRunning() ? "R" : "-";
        }
        assertEquals("R-R-", states);
    }

    @Test // the app asks for Tasker's permission to run tasks; no Tasker: boxes off, nothing runs; Tasker not taking tasks: nothing runs; then tasks picked in EditTaskActivity run
    public void taskerTasksPickedAndRun() throws Exception {
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(TASKER + "PERMISSION_RUN_TASKS"));
        Task walk = task("Walk", true);
        walk.taskerStartAction = "Old";
        Program.dataStore.updateTask(walk);
        Intent editWalk = new Intent(app, EditTaskActivity.class).putExtra("taskId", walk.id);
        EditTaskActivity edit = Robolectric.buildActivity(EditTaskActivity.class, editWalk).setup().get();
        // Tasker is not installed yet, so both boxes are disabled, and the START below must send
        // no ACTION_TASK even though Walk has start action "Old".
        assertFalse(edit.findViewById(R.id.chkExtTaskStart).isEnabled() || edit.findViewById(R.id.chkExtTaskStop).isEnabled());
        send("START_ACTIVITY", walk.id);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        packages.installPackage(tasker);
        ComponentName receiver = new ComponentName(tasker.packageName, "Runner");
        // The package and a receiver without an intent filter are in place, but nothing takes
        // ACTION_TASK yet, so the stop and start below must still send nothing.
        packages.addReceiverIfNotPresent(receiver);
        send("STOP_ACTIVITY", walk.id);
        send("START_ACTIVITY", walk.id);
        assertEquals("", taskerRuns());

        packages.addIntentFilterForReceiver(receiver, new IntentFilter(TASKER + "ACTION_TASK"));
        // The editor is rebuilt once a receiver takes ACTION_TASK, so the boxes come up enabled.
        edit = Robolectric.buildActivity(EditTaskActivity.class, editWalk).setup().get();
        // Each pair holds a checkbox id and the request code its picker must use: 9 for start, 10
        // for stop.
        int[][] boxes = { { R.id.chkExtTaskStart, 9 }, { R.id.chkExtTaskStop, 10 } };
        for (int[] box : boxes) {
            CheckBox check = edit.findViewById(box[0]);
            // The start box is already ticked from "Old"; it is cleared first so the next click
            // ticks it again and opens the picker.
            if (check.isChecked())
                check.performClick();
            check.performClick();
            ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
            assertEquals(TASKER + "ACTION_TASK_SELECT", picker.intent.getAction());
            assertEquals(box[1], picker.requestCode);
            shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("Lamp " + box[1])));
        }
        edit.findViewById(R.id.btnSave).performClick();
        send("STOP_ACTIVITY", walk.id);
        send("START_ACTIVITY", walk.id);
        // Stop ran "Lamp 10" and then start ran "Lamp 9"; "Old" did not run, because the picker
        // replaced it.
        assertEquals("Lamp 10;Lamp 9;", taskerRuns());
    }

    @Test // the url extra wins over html, else html is shown; Up on the toolbar goes to MainActivity
    public void showHtml() {
        Intent show = new Intent(app, ShowHtmlActivity.class).putExtra("html", "<b>Help</b>");
        // Both extras are given; the url one is loaded.
        ShowHtmlActivity page = Robolectric.buildActivity(ShowHtmlActivity.class, new Intent(show).putExtra("url", "https://example.com/")).setup().get();
        assertEquals("https://example.com/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page = Robolectric.buildActivity(ShowHtmlActivity.class, show).setup().get();
        assertEquals("<b>Help</b>", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadData().data);

        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // The Up arrow is the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
