/*
 * Opens another activity and finishes the calling one, using clear-top so an existing instance of
 * the target in the task is brought forward.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

	public static void launchClearTop(final Activity thisActivity, final Class nextActivityClass){
		Intent intent = new Intent(thisActivity, nextActivityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		thisActivity.startActivity(intent);
		thisActivity.finish();
	}
	
}
