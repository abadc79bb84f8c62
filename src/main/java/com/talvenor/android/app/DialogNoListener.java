/*
 * Negative-button handler for dialogs from Dialogs.showThreeButtonDialog and showYesNoDialog: it
 * closes the dialog, then runs the caller's no listener when one was given.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class DialogNoListener implements DialogInterface.OnClickListener {
	
	final View.OnClickListener listener;
	final String key;
	final Activity activity;
	DialogNoListener(final View.OnClickListener noListener, Activity activity){
		this.listener = noListener;
		this.key = null;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The callback receives a null view, since the click came from a dialog button rather than
		// from a View.
		if (listener != null)
			listener.onClick(null);

		if (key == null)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		// 2 marks the negative button; DialogYesListener writes 1 and DialogNeutralListener writes 3
		// under the same key.
		editor.putInt(key, 2);
		editor.commit();
	}
}
