/*
 * Time picker in 24-hour mode used to pick a duration, with a title that shows the chosen hours
 * and minutes and is refreshed on every change.
 */
package com.talvenor.android.app;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public final class DurationPickerDialog extends TimePickerDialog {
	
	public DurationPickerDialog(final Context context, final OnTimeSetListener listener, final int h, final int m) {
		super(context, listener, h, m, true);
		updateTitle(h, m);
	}
	
	private void updateTitle(int h, int m) {
		// Minutes are zero-padded but hours are not: 1 and 5 give "Duration: 1h05m", and 12 and 30
		// give "Duration: 12h30m".
		final String title = "Duration: " + h + "h" +
				((m < 10 ? "0" : "") + m) + "m";
		setTitle(title);
	}
	
	@Override
	public final void onTimeChanged(final TimePicker view, final int h, final int m) {
		super.onTimeChanged(view, h, m);
		updateTitle(h, m);
	}
	
}
