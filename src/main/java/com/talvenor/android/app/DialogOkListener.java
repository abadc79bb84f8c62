/*
 * Handles the OK button of the input dialog from Dialogs.showInputDialog by passing the EditText
 * to the caller's listener, which reads the typed text from it.
 */
package com.talvenor.android.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class DialogOkListener implements DialogInterface.OnClickListener {
	
	final View.OnClickListener listener;
	final EditText text;
	DialogOkListener(final View.OnClickListener listener, EditText text){
		this.listener = listener;
		this.text = text;
	}
	
	public final void onClick(DialogInterface dialog, int whichButton) {
		if (listener != null)
			listener.onClick(text);
	}
}
