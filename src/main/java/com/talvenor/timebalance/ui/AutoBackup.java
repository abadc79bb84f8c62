package com.talvenor.timebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvenor.android.cloudbackup.CloudBackupActivity;
import com.talvenor.android.db.DatabaseBackup;

import java.io.File;

/**
 * Automatic backups go to the backup folder, and on to the cloud provider when one is signed in. They
 * need a folder that can be written.
 */
public class AutoBackup {

	/**
	 * True when the backupFolder setting names a folder that exists or can be made, and can be
	 * written.
	 */
	public static boolean canEnable(Context context) {
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString("backupFolder", null);
		if (path == null || path.length() == 0)
			return false;
		File folder = new File(path);
		return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
	}

	/**
	 * While the autoBackup setting is on, backs the database up into the backupFolder and hands the file
	 * to CloudBackupActivity for upload when a provider is signed in.
	 */
	public static void backup(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.getBoolean("autoBackup", false))
			return;
		String file = DatabaseBackup.backup(Program.dataStore, preferences.getString("backupFolder", null));
		int provider = Integer.parseInt(preferences.getString("backupProvider", "0"));
		if (file != null && provider > 0 && CloudBackupActivity.isLoggedIn(context))
			context.startActivity(cloudIntent(context, "com.talvenor.action.BACKUP_UPLOAD", provider).putExtra("filePath", file));
	}

	/**
	 * The CloudBackupActivity action for the provider, with its keys. Provider 2 passes a client ID and
	 * no secret.
	 */
	static Intent cloudIntent(Context context, String action, int provider) {
		Intent intent = new Intent(context, CloudBackupActivity.class);
		intent.setAction(action);
		intent.putExtra("provider", provider);
		intent.putExtra("cloudRailKey", "YOUR_CLOUDRAIL_KEY");
		intent.putExtra("appKey", (provider == 2) ? "YOUR_GOOGLE_CLIENT_ID" : "YOUR_APP_KEY");
		intent.putExtra("appSecret", (provider == 2) ? null : "YOUR_APP_SECRET");
		return intent;
	}
}
