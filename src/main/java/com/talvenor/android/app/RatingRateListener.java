package com.talvenor.android.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.talvenor.android.text.AndroidUtils;

public final class RatingRateListener implements View.OnClickListener {
	final Activity activity;
	final String packageName;
	final SharedPreferences preferences;
	
	public RatingRateListener(Activity activity, String packageName, SharedPreferences preferences) {
		this.activity = activity;
		this.packageName = packageName; 
		this.preferences = preferences;
	}
	
	/**
	 * Opens the store page first, then writes -1 under "ratingReminder", the same value
	 * RatingNeverListener writes.
	 */
	public final void onClick(final View v) {
        AndroidUtils.openMarketPage(activity, packageName);
        SharedPreferences.Editor editor = preferences.edit();
        // -1 cannot collide with the timestamps RatingLaterListener stores, which are positive for
        // any date after 1970.
        editor.putLong("ratingReminder", -1);
        editor.commit();
    }
}
