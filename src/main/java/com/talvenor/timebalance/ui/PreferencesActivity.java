/*
 * Shows the app's settings from R.xml.preferences and inserts a toolbar into the view tree, with a
 * separate layout trick for each API level. onCreate registers this activity as listener for six
 * keys, and onPreferenceChange and onPreferenceClick dispatch by key. Request code 7 (the
 * text-to-speech data check) and request code 12 (FitAuthActivity) come back through
 * onActivityResult. The reminder-time and backup-folder dialogs write straight to
 * Program.preferences. onResume resets the backup provider to index 0 whenever the cloud account
 * is not logged in.
 */
package com.talvenor.timebalance.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvenor.android.app.ActivityLauncher;
import com.talvenor.android.app.FileBrowserDialog;
import com.talvenor.android.app.FileBrowserSelectListener;
import com.talvenor.android.app.FileBrowserBackKeyListener;
import com.talvenor.android.app.FileBrowserNewFolderListener;
import com.talvenor.android.app.FileBrowserAdapter;
import com.talvenor.android.audio.SoundPlayer;
import com.talvenor.android.audio.Speaker;
import com.talvenor.android.cloudbackup.CloudBackupActivity;
import com.talvenor.timebalance.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PreferencesActivity extends DelegatePreferenceActivity implements TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 7 comes from speakStatus(false). If voice data passes the check, a sample sentence
		// is spoken; otherwise the system TTS installer is opened.
		case 7:
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
				this.speakStatus(true);
			else {
				Intent installIntent = new Intent();
				installIntent.setAction(
						TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		// Code 12 comes from the enableFit branch of onPreferenceChange. Only RESULT_OK checks the
		// switch, so a cancelled sign-in leaves it off.
		case 12:
			if (resultCode == RESULT_OK) {
				((SwitchPreference)this.findPreference("enableFit")).setChecked(resultCode == RESULT_OK);
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Toolbar toolbar;
		// On Ice Cream Sandwich and later, the toolbar is inserted at index 0 of the list's
		// great-grandparent. This relies on that exact nesting depth of the framework layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
			root.addView(toolbar, 0);
		} else {
			// On older versions, the ListView is taken out and added back with the toolbar after
			// it, so the toolbar is drawn on top. The top padding keeps the first rows from hiding
			// under the toolbar.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);
			root.removeAllViews();
	
			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
			
			int height;
			TypedValue tv = new TypedValue();
			// The theme's actionBarSize is converted to pixels; for example, 56dp at density 2.0
			// gives 112px.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}else{
				height = toolbar.getHeight();
			}
			
			content.setPadding(0, height, 0, 0);
			
			root.addView(content);
			root.addView(toolbar);
		}
		
		// The toolbar becomes the support action bar through the delegate. Its up arrow arrives as
		// android.R.id.home in onOptionsItemSelected.
		super.getDelegate().setSupportActionBar(toolbar);
		super.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// This must run before the findPreference calls below, or they find no preferences to
		// attach listeners to.
		addPreferencesFromResource(R.xml.preferences);

		this.findPreference("reminderTime").setOnPreferenceClickListener(this);

		this.findPreference("audioType").setOnPreferenceChangeListener(this);

		this.findPreference("backupFolder").setOnPreferenceClickListener(this);
		this.findPreference("autoBackup").setOnPreferenceChangeListener(this);
		this.findPreference("backupProvider").setOnPreferenceChangeListener(this);
		this.findPreference("enableFit").setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	      boolean result;

	      switch (item.getItemId()) {
	      case android.R.id.home:
	    	  // Up relaunches MainActivity with launchClearTop instead of just finishing this
	    	  // activity.
	    	  ActivityLauncher.launchClearTop(this, MainActivity.class);
		      result = true;
	          break;
	      default:
	         result = super.onOptionsItemSelected(item);
	         break;
	      }

	      return result;
	   }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("audioType".equals(preference.getKey())) {
			// The value is parsed as an int. Type 0 beeps, type 1 speaks, and type 2 does both;
			// for example, "2" plays the beep and also starts the voice-data check.
			int type = Integer.parseInt(newValue.toString());
			
			if (type == 0 || type == 2)
				SoundPlayer.play(this, R.raw.beep_sound);
			
			if (type == 1 || type == 2)
				this.speakStatus(false);
			
			return true;
		}
		
		if ("backupProvider".equals(preference.getKey())) {
			int index = Integer.parseInt(String.valueOf(newValue));
			
			// A positive index starts cloud authorization for that provider, and index 0 clears
			// the stored token. Returning true saves the choice either way, but onResume sets it
			// back to 0 if no login results.
			if (index > 0) {
				this.startActivity(AutoBackup.cloudIntent(this, "com.talvenor.action_BACKUP_AUTH", index));
			} else {
				CloudBackupActivity.clearToken(this);
			}
			
			return true;
		}
		 
		if ("enableFit".equals(preference.getKey())) {
			// Turning the switch on returns false, so nothing is saved until FitAuthActivity
			// reports RESULT_OK under code 12. Turning it off is saved at once.
			if (Boolean.TRUE.equals(newValue)) {
				// The switch is checked once authorization succeeds
				this.startActivityForResult(
						new Intent(this, FitAuthActivity.class),
						12);
				return false;
			}
			return true;
		}
		
		if ("autoBackup".equals(preference.getKey())) {
			// Switching auto backup on is refused when AutoBackup.canEnable returns false;
			// switching it off is always accepted.
			if (Boolean.TRUE.equals(newValue) && !AutoBackup.canEnable(this))
				return false;
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("reminderTime".equals(preference.getKey())) {
			DateFormat fmt = android.text.format.DateFormat.getTimeFormat(this);
			Date time;
			try {
				// The stored time uses the locale's time format, the same format onTimeSet writes.
				// The "12:00" default applies only when the key is missing, and a parse failure
				// falls back to the current time.
				time = fmt.parse(Program.preferences.getString("reminderTime", "12:00"));
			} catch (ParseException e) {
				time = new Date();
			}
			
			Calendar cal = Calendar.getInstance();
			// Only the time-of-day fields of the parsed Date are read. For example, "3:45 PM"
			// gives hour 15 and minute 45 for the picker.
			cal.setTime(time);
			
			// This activity is the OnTimeSetListener, so the chosen time is saved by onTimeSet.
			Dialog dialog = new TimePickerDialog(this,
				this,
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				android.text.format.DateFormat.is24HourFormat(this));
			
			dialog.setTitle("Start time");
			dialog.show();
			
			return true;
		}

		if ("backupFolder".equals(preference.getKey())) {
			// The selection listener commits the chosen path under "backupFolder".
			FileBrowserDialog fb = new FileBrowserDialog(this,
					new FileBrowserDialog.FileSelectedListener() {
						@Override
						public void onFileSelected(String selection) {
							SharedPreferences.Editor editor = Program.preferences.edit();
							editor.putString("backupFolder", selection);
							editor.commit();
						}
					});
			
			fb.selectable = true;
			fb.foldersOnly = true;
			
			// The start folder is the saved path, or fb.rootPath when none is saved. A path that
			// is not a directory is replaced by its parent, and a parent that doesn't exist falls
			// back to rootPath. For example, a missing "/sdcard/backup" opens "/sdcard".
			String path = Program.preferences.getString("backupFolder", null);
			if (path == null)
				path = fb.rootPath;
			
			File file = new File(path);
			if (!file.isDirectory()) {
				file = new File(file.getParent());
			}
			
			String root = (file.exists() && file.isDirectory()) ? file.getPath() : fb.rootPath;
			
			String canonicalPath;
			try {
				// The canonical form resolves links and "..". If it fails, no dialog is shown, but
				// the click still counts as handled.
				canonicalPath = new File(root).getCanonicalPath();
			} catch (IOException e) {
				return true;
			}
			
			// These fields are set before the adapter and listeners are built, because those read
			// the browser's current path and entries.
			fb.currentPath = canonicalPath;
			fb.entries = fb.listDirectory(canonicalPath);
			List<String> entries = fb.entries;
			FileBrowserDialog.EntryClickListener itemListener = fb.new EntryClickListener();
			
			// Title: current path above a "New folder" button
			AlertDialog.Builder builder = new AlertDialog.Builder(fb.context);
			// The custom title stacks the current-path label above a "New folder" button.
			LinearLayout titleLayout = new LinearLayout(fb.context);
			titleLayout.setOrientation(LinearLayout.VERTICAL);
			
			fb.pathLabel = new TextView(fb.context);
			fb.pathLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			fb.pathLabel.setTextAppearance(fb.context, android.R.style.TextAppearance_Large);
			// On API 10 and below, the path text is forced to white.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				fb.pathLabel.setTextColor(fb.context.getResources().getColor(android.R.color.white));
			}
			fb.pathLabel.setGravity(Gravity.CENTER);
			fb.pathLabel.setText(canonicalPath);
			
			Button newFolderButton = new Button(fb.context);
			newFolderButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			newFolderButton.setText("New folder");
			newFolderButton.setOnClickListener(new FileBrowserNewFolderListener(fb));
			// selectable was set to true above, so the button is shown here.
			if (!fb.selectable) {
				newFolderButton.setVisibility(View.GONE);
			}
			
			titleLayout.addView(fb.pathLabel);
			titleLayout.addView(newFolderButton);
			builder.setCustomTitle(titleLayout);
			
			fb.adapter = new FileBrowserAdapter(fb, fb.context, entries);
			// -1 starts the list with no item checked; taps go to the browser's
			// EntryClickListener.
			builder.setSingleChoiceItems(fb.adapter, -1, itemListener);
			// The dialog cannot be cancelled by touching outside it. It closes through Select,
			// Cancel, or the back-key listener.
			builder.setCancelable(false);
			builder.setPositiveButton("Select", new FileBrowserSelectListener(fb)).setNegativeButton("Cancel", null);
			
			AlertDialog browserDialog = builder.create();
			browserDialog.setOnKeyListener(new FileBrowserBackKeyListener(fb));
			browserDialog.show();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// A nested PreferenceScreen opens in its own Dialog without a toolbar, so a toolbar is
		// injected there as well. On Nougat and later, the first child of the content view's first
		// child is re-added after the toolbar.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			PreferenceScreen nestedScreen = (PreferenceScreen) preference;
			final Dialog dialog = nestedScreen.getDialog();
	
			ViewGroup toolbar;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
				ViewGroup preferences = (ViewGroup) root.getChildAt(0);
				ViewGroup content = (ViewGroup) preferences.getChildAt(0);
				preferences.removeAllViews();
				
				toolbar = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.toolbar, preferences, false);
				preferences.addView(toolbar);
				preferences.addView(content);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.list).getParent();
				toolbar = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
				root.addView(toolbar, 0);
			} else {
				ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
				ListView content = (ListView) root.getChildAt(0);
				root.removeAllViews();
	
				toolbar = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
				
				int height;
				TypedValue tv = new TypedValue();
				if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				{
				    // Use the action bar size for padding
				    height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				} else {
					height = toolbar.getHeight();
				}
				
				content.setPadding(0, height, 0, 0);
				
				root.addView(content);
				root.addView(toolbar);
			}

			// The inflated layout contains the Toolbar with id toolbar. Its title is the nested
			// screen's title, and its navigation button dismisses only that nested dialog.
			Toolbar appbar = (Toolbar)toolbar.findViewById(R.id.toolbar);
			appbar.setTitle(nestedScreen.getTitle());
			appbar.setNavigationOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			        dialog.dismiss();
			    }
			});
		}
		// The result is false whether or not a toolbar was added.
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// setValueIndex(0) stores index 0, so no provider stays selected without a login. This
		// runs on every resume, including when the authorization activity returns.
		Preference preference = this.findPreference("backupProvider");
		boolean logged = CloudBackupActivity.isLoggedIn(getApplicationContext());
		
		if (!logged)
			((ListPreference) preference).setValueIndex(0);
	}
	
	/**
	 * speakStatus(true) speaks a fixed sample with a new Speaker. speakStatus(false) first starts
	 * the voice-data check under code 7, which calls speakStatus(true) when the check passes.
	 */
	private void speakStatus(boolean speak) {
		if (speak) {
			Speaker speaker = new Speaker(getApplicationContext());
			ArrayList<String> list = new ArrayList<String>(1);
			list.add("Activity Exercises is running for 1 hour and 10 minutes.");
			speaker.speakAll(list);
		} else {
			Intent checkIntent = new Intent();
			checkIntent.setAction(
			TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, 7);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Today's date is combined with the chosen hour and minute, and only the time is
		// formatted. For example, 15:45 becomes "3:45 PM" in a 12-hour locale, which
		// onPreferenceClick can parse back.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minute);
		
		DateFormat fmt = android.text.format.DateFormat.getTimeFormat(this);
		SharedPreferences.Editor editor = Program.preferences.edit();
		editor.putString("reminderTime", fmt.format(time.getTime()));
		editor.commit();
	}
}
