/*
 * Dialog button handler that cancels the dialog, so its cancel listeners run before it is
 * dismissed.
 */
package com.talvenor.android.app;

import android.content.DialogInterface;
import android.view.View;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	final View.OnClickListener cancelListener = null;
	
	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
		if (cancelListener != null)
			cancelListener.onClick(null);
	}

}
