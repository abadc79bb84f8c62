/*
 * Shows a full-screen alarm for the task whose id arrives in the "taskId" extra, waking the device
 * and appearing over the lock screen while the alarm sound plays. The "alertType" extra decides
 * whether the action button starts (types 0 and 1) or stops (type 2) the task, and whether
 * postponing is offered. The action and postpone buttons send a broadcast carrying the task id to
 * ServiceReceiver and close the screen; another button opens MainActivity instead. The ringtone
 * field is shared by every button listener and by onDestroy, so each way out stops the sound.
 */
package com.talvenor.timebalance.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.receiver.ServiceReceiver;

public class AlarmActivity extends Activity {

	/**
	 * Assigned only at the end of onCreate, and stays null when the id is invalid or no ringtone
	 * can be resolved, which is why every use checks for null.
	 */
	Ringtone ringtone = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 0 is both the default for a missing extra and the value treated as invalid, so an intent
		// without a task id closes at once.
		final int taskId = getIntent().getIntExtra("taskId", 0);
		if (taskId == 0) {
			// invalid -- exiting
			finish();
		}
		else {
			// Together these flags let the alarm switch the screen on, keep it on and show over
			// the keyguard.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(R.layout.alarm);
			
			// The task is looked up by id; its name fills the title and its iconId selects the
			// icon.
			final Task task = Program.dataStore.getTask(taskId);
			final String message = this.getIntent().getStringExtra("message");
			final int alertType = this.getIntent().getIntExtra("alertType", 0);
			
			((TextView) findViewById(R.id.tvTitle)).setText(task.name);
			((TextView) findViewById(R.id.tvMessage)).setText(message);
			
			ImageView iconView = (ImageView) findViewById(R.id.imgIcon);
			final Bitmap bitmap = IconLoader.loadIcon(this, task.iconId);
			iconView.setImageDrawable(new BitmapDrawable(bitmap));
			
			Button btnAction = (Button) findViewById(R.id.btnAction);
			String text = null;
			// Types 0 and 1 share the "Start" label and type 2 gets "Stop", matching the command
			// mapping in the click listener below.
			switch (alertType) {
				case 0:
				case 1:
					text = "Start";
					break;
				case 2:
					text = "Stop";
					break;
			}
			btnAction.setText(text);
			btnAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every button stops playback first; closing the screen otherwise, as
					// with Back, stops it in onDestroy.
					if (ringtone != null && ringtone.isPlaying()) {
						ringtone.stop();
					}
					
					String command = null;
					switch (alertType) {
						case 0:
						case 1:
							command = "com.talvenor.timebalance.action.START_ACTIVITY";
							break;
						case 2:
							command = "com.talvenor.timebalance.action.STOP_ACTIVITY";
							break;
					}
					// Explicit intent to ServiceReceiver; for example, alertType 2 with taskId 7
					// broadcasts STOP_ACTIVITY with taskId 7.
					Intent intent = new Intent(AlarmActivity.this, ServiceReceiver.class);
					intent.setAction(command);
					intent.putExtra("taskId", taskId);
					sendBroadcast(intent);
					finish();
				}				
			});
			
			// "Open Application" button
			Button btnOpenApp = (Button) findViewById(R.id.btnOpenApp);
			btnOpenApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ringtone != null && ringtone.isPlaying()) {
						ringtone.stop();
					}
					
					Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
			
			Button btnPostpone = (Button) findViewById(R.id.btnPostpone);
			// Only types 0 and 1 get a postpone listener; every other type hides the button.
			switch (alertType) {
				case 0:
				case 1:
					btnPostpone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (ringtone != null && ringtone.isPlaying()) {
								ringtone.stop();
							}
							
							String command = "com.talvenor.timebalance.action.POSTPONE_TASK_REMINDER";
							Intent intent = new Intent(AlarmActivity.this, ServiceReceiver.class);
							intent.setAction(command);
							intent.putExtra("taskId", taskId);
							sendBroadcast(intent);
							finish();
						}				
					});
					break;					
				default:
					// other alert types cannot be postponed
					btnPostpone.setVisibility(View.GONE);
			}
				
			Button btnDismiss = (Button) findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ringtone != null && ringtone.isPlaying()) {
						ringtone.stop();
					}
					
					finish();
				}				
			});
			
			// alarm sound settings are retrieved from user-preference file
			Uri soundUri = null;
			// A stored string is parsed as the sound URI; when the key is absent the system
			// default alarm sound is used.
			String uri = Program.preferences.getString("alarmSound", null);
			if (uri != null) {
				soundUri = Uri.parse(uri);
			}
			else {
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
			this.ringtone = RingtoneManager.getRingtone(this, soundUri);
			// Playback starts only if RingtoneManager could resolve the URI to a ringtone.
			if (this.ringtone != null) {
				this.ringtone.play();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Covers exits that bypass the buttons, such as Back or the system finishing the activity.
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		super.onDestroy();
	}
}
