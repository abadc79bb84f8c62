package com.talvenor.android.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.talvenor.android.text.AndroidUtils;

public final class RatingReminder$1 implements View.OnClickListener {
	final Activity activity;
	final String packageName;
	final SharedPreferences preferences;
	
	public RatingReminder$1(Activity activity, String packageName, SharedPreferences preferences) {
		this.activity = activity;
		this.packageName = packageName; 
		this.preferences = preferences;
	}
	
	/**
	 * Opens the store page first, then writes -1 under "ratingReminder", the same value
	 * RatingReminder$3 writes.
	 */
	public final void onClick(final View v) {
        AndroidUtils.openMarketPage(activity, packageName);
        SharedPreferences.Editor editor = preferences.edit();
        // -1 cannot collide with the timestamps RatingReminder$2 stores, which are positive for
        // any date after 1970.
        editor.putLong("ratingReminder", -1);
        editor.commit();
    }
}
