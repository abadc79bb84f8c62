/*
 * Robolectric tests that drive PreferencesActivity the way a user would, through its preference
 * list and the dialogs it opens, and then check what lands in Program.preferences, in started
 * intents, in toasts and on disk. A test calls open first, then click to press a preference row by
 * its key and get back the dialog that row showed. tap, ok and newFolder then act on that dialog.
 * browser reads the folder dialog as one string so that a single assert covers both its title and
 * its rows. Every helper idles the main looper after acting, so that work posted by a click has
 * run before the next assert.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.*;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.talvenor.android.cloudbackup.CloudBackupActivity;
import com.talvenor.timebalance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller. click reads
     * this controller's activity, so open must run before any click.
     */
    private final ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class);

    private static void idle() {
        // Robolectric's paused looper runs nothing until asked, so without this call dialogs,
        // toasts and preference writes posted to the main thread would not be visible yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferencesActivity open() {
        screen.setup();
        idle();
        return screen.get();
    }

    /**
     * It scans every row and clicks each one whose key matches. If no row matches, nothing is
     * clicked and the result is whatever dialog was shown last. Switch preferences show no dialog,
     * so tests ignore the result for them.
     */
    private AlertDialog click(String key) {
        ListView list = screen.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, i);
        idle();
        // A TimePickerDialog is an AlertDialog too, so the same cast serves both kinds of dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(AlertDialog d, int row) {
        // Passing the row as both position and id makes the click look like a touch on that row.
        d.getListView().performItemClick(null, row, row);
        idle();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * It gives, for example, "/sdcard/browse [../, -a, b]": the text of the title's first child,
     * then the rows in list order.
     */
    private static String browser(AlertDialog d) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++)
            rows.add((String) d.getListView().getItemAtPosition(i));
        return ((TextView) ((ViewGroup) shadowOf(d).getCustomTitleView()).getChildAt(0)).getText() + " " + rows;
    }

    private static void newFolder(AlertDialog d, String name) {
        // The title's second child is the new-folder button, and it must be showing before the
        // test presses it.
        View button = ((ViewGroup) shadowOf(d).getCustomTitleView()).getChildAt(1);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The newest dialog is now the name prompt, and its custom view is the text box the name
        // is typed into.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ok(ask);
    }

    // Screen: every key with the code's default, reminder time in the locale's format, toolbar Up to MainActivity.
    @Test
    public void screenDefaultsReminderTimeAndUp() {
        PreferencesActivity a = open();
        // Each entry is key=expected. String.valueOf turns a stored Boolean into "true" or
        // "false", while list values are stored as strings such as "0". A key that is missing
        // reads as "null" and fails, with the whole pair as the message.
        for (String d : new String[] {"startNotification=true", "multipleTimers=false", "listOrder=0", "enableAlerts=true",
                "intervalRelative=true", "enableAlarms=false", "audioType=0", "showDisabledReport=true", "reportOrder=0",
                "enableFit=false", "fitSyncMode=1", "autoBackup=false", "backupProvider=0"})
            assertEquals(d, d.split("=")[1], String.valueOf(Program.preferences.getAll().get(d.split("=")[0])));

        TimePickerDialog picker = (TimePickerDialog) click("reminderTime");
        picker.updateTime(7, 45);
        ok(picker);
        // The expected text is 7:45 on a fixed day put through the locale's time format, so the
        // test passes under both 12-hour and 24-hour locales.
        assertEquals(android.text.format.DateFormat.getTimeFormat(a).format(new GregorianCalendar(2020, 0, 1, 7, 45).getTime()),
                Program.preferences.getString("reminderTime", null));
        ShadowTimePickerDialog again = shadowOf((TimePickerDialog) click("reminderTime"));
        // Reopening must parse the stored text back into the picker. Comparing 7*60+45 = 465
        // against hour*60+minute checks both fields in one assert.
        assertEquals(7 * 60 + 45, again.getHourOfDay() * 60 + again.getMinute());

        Toolbar bar = a.findViewById(R.id.toolbar);
        // The Up button is reached by clicking each child of the toolbar rather than by looking it
        // up by id.
        for (int i = 0; i < bar.getChildCount(); i++)
            bar.getChildAt(i).performClick();
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up has to bring back the existing MainActivity (CLEAR_TOP) and also close this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && a.isFinishing());
    }

    // Audio type: beep and speech play the beep and check voice data, then speak or offer the installer.
    @Test
    public void audioTypePlaysBeepAndChecksSpeech() {
        // It collects the shadow of each MediaPlayer in the order the players are created, so
        // players.get(0) is the first sound played.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The shadow player needs media info for each source it is given; this provider supplies
        // default info for any source so that prepare and start succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PreferencesActivity a = open();
        // Row 2 (beep and speech) is stored as "2" and plays the beep at once, then starts the
        // voice-data check for a result.
        tap(click("audioType"), 2);
        assertEquals("2", Program.preferences.getString("audioType", null));
        assertEquals(R.raw.beep_sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech is spoken only after the engine reports that it started successfully, which
        // is simulated here.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getLastSpokenText().startsWith("Activity Exercises is running for 1 hour and 10 minutes."));

        tap(click("audioType"), 1);
        // Choosing row 1 creates no new player, so the count stays at the one from the first
        // choice.
        assertEquals(1, players.size());
        check = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        // A failed voice-data check leads to the installer being started instead of any speech.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(a).getNextStartedActivity().getAction());
    }

    // Folder browser: open (../ first, before "-a"), ../, Back, New folder and its failure, a vanished folder refused, Select stores;
    // a stored file opens its folder; "/" has no ../, so its first row is a folder.
    @Test
    public void backupFolderBrowser() throws Exception {
        // The canonical path is used because the browser's title shows canonical paths, and the
        // asserts compare against it as text.
        File root = new File(Environment.getExternalStorageDirectory(), "browse").getCanonicalFile();
        assertTrue(new File(root, "-a/deep").mkdirs() && new File(root, "b").mkdirs() && new File(root, "f.txt").createNewFile());
        Program.preferences.edit().putString("backupFolder", root.getPath()).commit();
        open();
        AlertDialog d = click("backupFolder");
        // "../" comes first, then only folders in name order, so "-a" sorts before "b" and the
        // file f.txt is not listed.
        assertEquals(root + " [../, -a, b]", browser(d));
        tap(d, 1);
        assertEquals(root + "/-a [../, deep]", browser(d));
        tap(d, 0);
        assertEquals(root + " [../, -a, b]", browser(d));
        tap(d, 1);
        // Back is handled (true) by going up one folder rather than closing the dialog.
        assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(root + " [../, -a, b]", browser(d));

        newFolder(d, "c");
        assertTrue(new File(root, "c").isDirectory());
        // Creating a folder also opens it, so the new, empty folder shows only "../".
        assertEquals(root + "/c [../]", browser(d));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        newFolder(d, "-a");
        assertEquals("Failed to create '-a' folder", ShadowToast.getTextOfLatestToast());
        // A name that already exists fails with a toast and leaves the browser on the parent,
        // whose list now includes c.
        assertEquals(root + " [../, -a, b, c]", browser(d));

        // Row 2 is "b". Deleting it after it is opened makes Select refuse it and leaves the
        // stored folder unchanged.
        tap(d, 2);
        assertTrue(new File(root, "b").delete());
        ok(d);
        assertEquals("Cannot read from selected folder.", ShadowToast.getTextOfLatestToast());
        assertEquals(root.getPath(), Program.preferences.getString("backupFolder", null));
        d = click("backupFolder");
        // With b gone, the rows are [../, -a, c], so row 2 is now c.
        tap(d, 2);
        ok(d);
        assertEquals(root + "/c", Program.preferences.getString("backupFolder", null));

        Program.preferences.edit().putString("backupFolder", root + "/f.txt").commit();
        // When the stored path names a file, the browser opens the folder that contains it.
        assertEquals(root + " [../, -a, c]", browser(click("backupFolder")));
        Program.preferences.edit().putString("backupFolder", "/").commit();
        d = click("backupFolder");
        String first = (String) d.getListView().getItemAtPosition(0);
        tap(d, 0);
        // At "/" there is no "../" row, so row 0 is a real folder, and opening it shows "/<that
        // name>" with "../" first.
        assertTrue(browser(d).startsWith("/" + first + " [../"));
    }

    // autoBackup needs a folder it can make; Fit is on only after FitAuthActivity answers RESULT_OK.
    @Test
    public void autoBackupAndFitSwitchesNeedTheirCondition() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "plain.txt");
        assertTrue(file.createNewFile());
        // A folder under a plain file can't be made, so switching autoBackup on must fail and
        // leave the switch off.
        Program.preferences.edit().putString("backupFolder", file + "/sub").commit();
        PreferencesActivity a = open();
        TwoStatePreference auto = (TwoStatePreference) a.findPreference("autoBackup");
        click("autoBackup");
        assertFalse(auto.isChecked());
        Program.preferences.edit().putString("backupFolder", file.getParent() + "/new/sub").commit();
        click("autoBackup");
        // A path that doesn't exist yet but can be made is created by switching autoBackup on,
        // nested levels included.
        assertTrue(auto.isChecked() && new File(file.getParent(), "new/sub").isDirectory());

        TwoStatePreference fit = (TwoStatePreference) a.findPreference("enableFit");
        click("enableFit");
        IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FitAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        // A cancelled authorisation leaves Fit off.
        shadowOf(a).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertFalse(fit.isChecked());
        // FitAuthActivity is actually run so that its own result code, rather than a fixed one, is
        // fed back. The expected outcome is Fit on and stored.
        Activity fitAuth = Robolectric.buildActivity(FitAuthActivity.class, auth.intent).setup().get();
        shadowOf(a).receiveResult(auth.intent, shadowOf(fitAuth).getResultCode(), null);
        assertTrue(fit.isChecked() && Program.preferences.getBoolean("enableFit", false));
        click("enableFit");
        // Turning Fit off needs no authorisation; clicking again simply unchecks it.
        assertFalse(fit.isChecked());
    }

    // Cloud provider: starts the login, shows none again without one, None clears it.
    @Test
    public void backupProviderStartsLoginAndNoneClearsIt() {
        // AsyncTask work runs inline on the calling thread, so anything started by the login flow
        // is already finished by the time the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferencesActivity a = open();
        ListPreference provider = (ListPreference) a.findPreference("backupProvider");
        tap(click("backupProvider"), 1);
        Intent auth = shadowOf(a).getNextStartedActivity();
        // The intent's class name, action and provider extra are joined into one string so that a
        // single assert checks all three.
        assertEquals(CloudBackupActivity.class.getName() + " com.talvenor.action_BACKUP_AUTH 1",
                auth.getComponent().getClassName() + " " + auth.getAction() + " " + auth.getIntExtra("provider", 0));
        screen.pause().resume();
        // Returning to the screen without a finished login puts the provider back to "0" (none).
        assertEquals("0", provider.getValue());

        tap(click("backupProvider"), 2);
        // Running CloudBackupActivity with the intent it was given completes the login, since this
        // build's cloud library signs in at once.
        Robolectric.buildActivity(CloudBackupActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        idle();
        screen.pause().resume();
        assertEquals("2", provider.getValue());
        // The token is the login state the cloud service saved as text, "<service>:<logged in>".
        assertEquals("googledrive:true", Program.preferences.getString("cloudBackupToken", null));
        tap(click("backupProvider"), 0);
        // Choosing None starts no activity and removes the saved token.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(Program.preferences.getString("cloudBackupToken", null));
    }
}
