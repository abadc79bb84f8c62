package com.talvenor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Positive-button handler: dismisses first, then calls the listener with a null View.
 */
final class Dialogs$5 implements DialogInterface.OnClickListener {
	final View.OnClickListener listener;
	final String key;
	final Activity activity;
	
	Dialogs$5(final View.OnClickListener yesListener, Activity activity){
		this.listener = yesListener;
		this.key = null;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (listener != null)
			listener.onClick(null);

		if (key == null)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		// 1 marks the positive button; Dialogs$4 writes 2 and Dialogs$6 writes 3 under the same
		// key.
		editor.putInt(key, 1);
		editor.commit();
	}
}
