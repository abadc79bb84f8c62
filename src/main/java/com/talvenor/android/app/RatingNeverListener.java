package com.talvenor.android.app;

import android.content.SharedPreferences;
import android.view.View;

public final class RatingNeverListener implements View.OnClickListener {
	final SharedPreferences preferences;
	
	public RatingNeverListener(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Writes -1 under "ratingReminder" like RatingRateListener, but does not open the store page.
	 */
	public final void onClick(final View v) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("ratingReminder", -1);
		editor.commit();
	}
}
