/*
 * Button handler for a dialog that carries a checkbox: it closes the dialog and saves whether the
 * box is ticked as a boolean under the given key in the default shared preferences.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

public final class DontShowAgainListener implements
DialogInterface.OnClickListener {

	final String key; 
	final Activity activity;
	final CheckBox checkBox;
	final View.OnClickListener listener = null;
	
	public DontShowAgainListener(final String key, final Activity activity, CheckBox checkBox){
		this.key = key; 
		this.activity = activity;
		this.checkBox = checkBox;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (listener != null)
			listener.onClick(null);
		
		// With a null key the dialog is still dismissed, but nothing is saved.
		if (key == null)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, checkBox.isChecked());
		editor.commit();
	}

}
