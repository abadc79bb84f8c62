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
    private final File ext = Environment.getExternalStorageDirectory();

    private int run(String action, File file) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Program.appContext, CloudBackupActivity.class).setAction(action).putExtra("provider", 1)
                .putExtra("filePath", file == null ? null : file.getPath());
        Activity activity = Robolectric.buildActivity(CloudBackupActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    private static int categories() {
        Cursor cursor = Program.dataStore.queryCategories();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Cloud: login, a real file up into the stand-in's Dropbox folder and down into new folders, failures, unknown action.
    @Test
    public void cloudBackup() throws Exception {
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action_BACKUP_AUTH", null));
        assertEquals("Authentication successful.", ShadowToast.getTextOfLatestToast());
        assertEquals("dropbox:true", Program.preferences.getString("cloudBackupToken", null));

        File local = new File(ext, "data.bak");
        Files.write(local.toPath(), "backup data".getBytes());
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action.BACKUP_UPLOAD", local));
        assertEquals("File uploaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("backup data", new String(Files.readAllBytes(new File(Program.appContext.getFilesDir(), "cloud/dropbox/data.bak").toPath())));
        File restored = new File(ext, "down/new/data.bak");
        assertEquals(Activity.RESULT_OK, run("com.talvenor.action_BACKUP_DOWNLOAD", restored));
        assertEquals("File downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("backup data", new String(Files.readAllBytes(restored.toPath())));
        assertEquals("dropbox:true", Program.preferences.getString("cloudBackupToken", null));

        File missing = new File(ext, "gone.bak");
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action.BACKUP_UPLOAD", missing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed: " + missing));
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action_BACKUP_DOWNLOAD", missing));
        assertEquals("Download failed: File not found: /gone.bak", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(Activity.RESULT_CANCELED, run("com.talvenor.action.OTHER", null));
        assertNull(ShadowToast.getLatestToast());
    }

    // Local: zipped into <folder>/timebalance.bak, restored after a change; with no backup file nothing changes.
    @Test
    public void databaseBackupAndRestore() {
        File folder = new File(ext, "local/bk");
        int before = categories();
        assertEquals(new File(folder, "timebalance.bak").getPath(), DatabaseBackup.backup(Program.dataStore, folder.getPath()));
        Program.dataStore.insertCategory(new TaskItem("Added later"));
        assertFalse(DatabaseBackup.restore(Program.dataStore, ext.getPath()));
        assertEquals(before + 1, categories());
        assertTrue(DatabaseBackup.restore(Program.dataStore, folder.getPath()));
        assertEquals(before, categories());
    }
}
