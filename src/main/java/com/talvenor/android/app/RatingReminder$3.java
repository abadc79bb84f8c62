package com.talvenor.android.app;

import android.content.SharedPreferences;
import android.view.View;

public final class RatingReminder$3 implements View.OnClickListener {
	final SharedPreferences preferences;
	
	public RatingReminder$3(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Writes -1 under "ratingReminder" like RatingReminder$1, but does not open the store page.
	 */
	public final void onClick(final View v) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("ratingReminder", -1);
		editor.commit();
	}
}
