/*
 * Robolectric tests of the backup paths: cloud transfers go through CloudBackupActivity, driven by
 * intents that carry an action, provider extra 1 and a file path, and are checked by result code,
 * latest toast and file contents. Local backups go through DatabaseBackup, checked by category
 * counts before and after a restore. A MainActivity start with the autoBackup preference set must
 * write the folder backup and start an upload intent. All tests share Program.preferences,
 * Program.dataStore and the external storage directory.
 */
package com.talvenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.talvenor.android.cloudbackup.CloudBackupActivity;
import com.talvenor.android.db.DatabaseBackup;
import com.talvenor.timebalance.model.TaskItem;
import com.talvenor.timebalance.ui.MainActivity;
import com.talvenor.timebalance.ui.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Root for every local file the tests create.
     */
    private final File ext = Environment.getExternalStorageDirectory();

    /**
     * Builds the activity intent; filePath is put even when the file is null, so the extra then
     * exists with a null value.
     */
    private int run(String action, File file) {
        return run(new Intent(Program.appContext, CloudBackupActivity.class).setAction(action).putExtra("provider", 1)
                .putExtra("filePath", file == null ? null : file.getPath()));
    }

    private int run(Intent intent) {
        // Runs AsyncTask work inline on the calling thread, so the transfer has finished and the
        // result is set before the assertions below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(CloudBackupActivity.class, intent).setup().get();
        // Runs callbacks the activity posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();
        // Success and failure alike must end the activity; only then is its result code
        // meaningful.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    /**
     * Counts categories through a fresh cursor and closes it so repeated calls do not leak
     * cursors.
     */
    private static int categories() {
        Cursor cursor = Program.dataStore.queryCategories();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Cloud: login, a real file up into the stand-in's Dropbox folder and down into new folders, failures (the local file kept), unknown action.
    @Test
    public void cloudBackup() throws Exception {
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action_BACKUP_AUTH", null));
        assertEquals("Authentication successful.", ShadowToast.getTextOfLatestToast());
        // Sign-in stores the provider name and a flag in the cloudBackupToken preference.
        assertEquals("dropbox:true", Program.preferences.getString("cloudBackupToken", null));

        File local = new File(ext, "data.bak");
        Files.write(local.toPath(), "backup data".getBytes());
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action.BACKUP_UPLOAD", local));
        assertEquals("File uploaded.", ShadowToast.getTextOfLatestToast());
        // An upload lands under the app's files directory in cloud/dropbox/, keeping the local
        // file name.
        assertEquals("backup data", new String(Files.readAllBytes(new File(Program.appContext.getFilesDir(), "cloud/dropbox/data.bak").toPath())));
        // The target folders down/new do not exist yet, so the download must create them.
        File restored = new File(ext, "down/new/data.bak");
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action_BACKUP_DOWNLOAD", restored));
        assertEquals("File downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("backup data", new String(Files.readAllBytes(restored.toPath())));
        // A transfer leaves the stored token as it was.
        assertEquals("dropbox:true", Program.preferences.getString("cloudBackupToken", null));

        File missing = new File(ext, "gone.bak");
        // Uploading a file that does not exist cancels, and the toast starts with the local path.
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action.BACKUP_UPLOAD", missing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed: " + missing));
        // Creates the local file so the next step can show that a failed download does not
        // overwrite it.
        Files.write(missing.toPath(), "kept".getBytes());
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action_BACKUP_DOWNLOAD", missing));
        // The error names the remote path "/gone.bak", which has no cloud copy.
        assertEquals("Download failed: File not found: /gone.bak", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", new String(Files.readAllBytes(missing.toPath())));
        // Clears toasts so the null check applies only to the unknown action.
        ShadowToast.reset();
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action.OTHER", null));
        assertNull(ShadowToast.getLatestToast());
    }

    // Local: zipped into <folder>/timebalance.bak, restored after a change; with no backup file nothing changes.
    @Test
    public void databaseBackupAndRestore() {
        File folder = new File(ext, "local/bk");
        int before = categories();
        // backup returns the path of timebalance.bak inside the given folder.
        assertEquals(new File(folder, "timebalance.bak").getPath(), DatabaseBackup.backup(Program.dataStore, folder.getPath()));
        Program.dataStore.insertCategory(new TaskItem("Added later"));
        // ext holds no timebalance.bak, so restore returns false and the added category stays.
        assertFalse(DatabaseBackup.restore(Program.dataStore, ext.getPath()));
        assertEquals(before + 1, categories());
        assertTrue(DatabaseBackup.restore(Program.dataStore, folder.getPath()));
        // Restoring from the folder drops the category added after the backup.
        assertEquals(before, categories());
    }

    // Automatic backup at app start: off writes nothing; on, the folder's backup holds the data and goes up to the signed-in provider.
    @Test
    public void autoBackupAtStart() throws Exception {
        // Where the upload of the automatic backup is expected to land.
        File folder = new File(ext, "auto"), cloud = new File(Program.appContext.getFilesDir(), "cloud/dropbox/timebalance.bak");
        // Token and provider are preset so the start needs no sign-in step.
        Program.preferences.edit().putString("backupFolder", folder.getPath()).putString("backupProvider", "1")
                .putString("cloudBackupToken", "dropbox:true").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With autoBackup unset, starting the app creates no backup folder.
        assertFalse(folder.exists());
        int before = categories();
        Program.preferences.edit().putBoolean("autoBackup", true).commit();
        // The second start, now with autoBackup on, must start the upload activity as its next
        // activity.
        Intent upload = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals("com.talvenor.action.BACKUP_UPLOAD", upload.getAction());
        assertEquals(Activity.RESULT_OK, run(upload));
        File backup = new File(folder, "timebalance.bak");
        // The cloud copy must be byte-for-byte the folder backup.
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(cloud.toPath()));
        Program.dataStore.insertCategory(new TaskItem("Added later"));
        assertTrue(DatabaseBackup.restore(Program.dataStore, folder.getPath()));
        assertEquals(before, categories());
        // Guards against the restore check passing trivially on an empty category table.
        assertTrue(before > 0);
    }
}
