package com.talvenor.timebalance.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Automatic backups need a folder that can be written.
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
}
