/*
 * Stores the time of the Date given at construction, as epoch milliseconds, under
 * "ratingReminder". The rate and never listeners write -1 to that key instead.
 */
package com.talvenor.android.app;

import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

public final class RatingLaterListener implements View.OnClickListener {
	final SharedPreferences preferences;
	final Date date;

	public RatingLaterListener(SharedPreferences preferences, Date date) {
		this.preferences = preferences;
		this.date = date;
	}
	
	public final void onClick(final View v) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("ratingReminder", date.getTime());
		editor.commit();
	}
}
