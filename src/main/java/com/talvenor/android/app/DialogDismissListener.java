/*
 * Button handler that only closes the dialog it is attached to.
 */
package com.talvenor.android.app;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
	public void onClick(DialogInterface dialog,
			int which) {
		dialog.dismiss();
	}
}
