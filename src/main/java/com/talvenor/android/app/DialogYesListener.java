/*
 * Positive-button handler used by Dialogs.showThreeButtonDialog: it closes the dialog and then
 * calls the caller's yes listener, skipping that call when the listener is null.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class DialogYesListener implements DialogInterface.OnClickListener {
	final View.OnClickListener listener;
	final String key;
	final Activity activity;
	
	DialogYesListener(final View.OnClickListener yesListener, Activity activity){
		this.listener = yesListener;
		this.key = null;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Passing null as the view lets a View.OnClickListener serve a dialog button, so handlers
		// should ignore the argument.
		if (listener != null)
			listener.onClick(null);

		if (key == null)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		// 1 marks the positive button; DialogNoListener writes 2 and DialogNeutralListener writes 3
		// under the same key.
		editor.putInt(key, 1);
		editor.commit();
	}
}
