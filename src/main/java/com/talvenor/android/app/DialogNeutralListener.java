/*
 * Closes a dialog when its neutral button is pressed, then calls the listener passed in by
 * Dialogs.showThreeButtonDialog, if there is one.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class DialogNeutralListener implements DialogInterface.OnClickListener {
	final View.OnClickListener listener;
	final String key;
	final Activity activity;
    DialogNeutralListener(final View.OnClickListener neutralListener, Activity activity){
		this.listener = neutralListener;
		this.key = null;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before the listener runs, and the listener gets null instead of
		// a view, so it must not use its argument.
		dialog.dismiss();
		if (listener != null)
			listener.onClick(null);

		if (key == null)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		// 3 marks the neutral button; DialogYesListener writes 1 and DialogNoListener writes 2
		// under the same key.
		editor.putInt(key, 3);
		editor.commit();
	}
}
