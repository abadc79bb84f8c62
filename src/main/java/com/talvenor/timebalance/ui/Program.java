/*
 * Runs once when the process starts and fills the static fields that the UI classes read, such as
 * Program.preferences in PreferencesActivity. These fields are null until onCreate has run. It
 * also writes default values for the backup folder and the reminder time when they are absent.
 */
package com.talvenor.timebalance.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.splunk.mint.Mint;

import java.util.Calendar;

public class Program extends Application {
	public static SharedPreferences preferences;
	public static TimeBalanceDatabase dataStore;
	public static Context appContext;
	
	public static boolean enabled = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		dataStore = new TimeBalanceDatabase(getApplicationContext());
		appContext = getApplicationContext();
		
		// A missing or empty backup folder becomes "backup" under external storage, for example
		// "/storage/emulated/0/backup".
		if (AndroidUtils.isNullOrEmpty(preferences.getString("backupFolder", null))) {
			String defaultBackupPath = Environment.getExternalStorageDirectory().getPath() + "/backup";
			
			SharedPreferences.Editor editor = Program.preferences.edit();
			editor.putString("backupFolder", defaultBackupPath);
			editor.commit();
		}
		
		// The reminder time is read in the locale's time format, so its 12:00 default is stored in it.
		if (!preferences.contains("reminderTime")) {
			// Noon is set on today's date, but only its time is formatted; a 12-hour locale stores
			// "12:00 PM".
			Calendar noon = Calendar.getInstance();
			noon.set(Calendar.HOUR_OF_DAY, 12);
			noon.set(Calendar.MINUTE, 0);
			preferences.edit().putString("reminderTime", DateFormat.getTimeFormat(this).format(noon.getTime())).commit();
		}
	}
}
