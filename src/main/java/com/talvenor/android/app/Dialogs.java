/*
 * Builds and shows alert dialogs for an activity: a text input with OK and Cancel, and an HTML
 * message with two or three buttons. Each button gets one of the package's click handlers, which
 * forward to the caller's View.OnClickListener. Nothing is shown when the activity is null or
 * finishing.
 */
package com.talvenor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenor.android.ResourceIds;

public final class Dialogs {

    public static void showInputDialog(final Activity activity,
			final String title, final String defaultText, final View.OnClickListener listener) {
		final EditText input = new EditText(activity);
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).create();

		if (defaultText != null)
			input.setText(defaultText);

		dialog.setTitle(title);
		dialog.setMessage(null);
		// The four numbers are pixel spacing on the left, top, right and bottom around the text
		// field.
		dialog.setView(input, 10, 0, 10, 10);
		dialog.setButton("OK", new DialogOkListener(listener, input));

		dialog.setButton2("Cancel", new DialogCancelListener());

		dialog.show();
	}

	public static void showYesNoDialog(final Activity activity, final String title,
			final String text, final String yesLabel, final String noLabel,
			final View.OnClickListener listener) {
		// A null neutral label means no neutral button is added, and a null no listener means No
		// only closes the dialog.
		showThreeButtonDialog(activity, title, text, yesLabel, noLabel, null,
				listener, null, null);
	}

    public static void showThreeButtonDialog(final Activity activity, final String title,
			final String text, final String yesLabel, final String noLabel,
			final String neutralLabel, final View.OnClickListener yesListener,
			final View.OnClickListener noListener, final View.OnClickListener neutralListener) {
    	if (activity == null || activity.isFinishing())
			return;
    	
		LayoutInflater factory = activity.getLayoutInflater();
		final View v = factory.inflate(ResourceIds.LayoutIds.text_dialog, null);
		TextView textView = (TextView) v.findViewById(ResourceIds.ViewIds.textView);
		// The text is parsed as HTML, so tags like <b> format it and a literal < or & must be
		// escaped.
		textView.setText(Html.fromHtml(text));

		// Null labels fall back to Yes and No.
		final String positiveLabel = yesLabel == null ? "Yes" : yesLabel;
		final String negativeLabel = noLabel == null ? "No" : noLabel;

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle(title)
		.setView(v)
		.setInverseBackgroundForced(true)
		.setPositiveButton(positiveLabel, new DialogYesListener(yesListener, activity))
		.setNegativeButton(negativeLabel, new DialogNoListener(noListener, activity));

		if (neutralLabel != null) {
			dialog.setNeutralButton(neutralLabel, new DialogNeutralListener(neutralListener, activity));
		}
		dialog.show();
	}
}
