/*
 * Accepts the folder currently shown in the file browser as the choice. It reports currentPath to
 * the browser's listener only when the folder is both readable and writable. Otherwise it shows a
 * long toast naming the failing check, with read tested before write.
 */
package com.talvenor.android.app;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

public final class FileBrowserSelectListener implements
        DialogInterface.OnClickListener {
	
	final FileBrowserDialog browser;
	
	public FileBrowserSelectListener(FileBrowserDialog browser){
		this.browser = browser;
	}
	
    public final void onClick(final DialogInterface dialog, final int which) {
        // Without a listener the click does nothing.
        if (browser.listener != null) {
            if (!new File(browser.currentPath).canRead()) {
                Toast.makeText(browser.context,
                        "Cannot read from selected folder.",
                        Toast.LENGTH_LONG).show();
            } else if (!new File(browser.currentPath).canWrite()) {
                Toast.makeText(browser.context,
                        "Cannot write on selected folder.",
                        Toast.LENGTH_LONG).show();
            } else {
                browser.listener.onFileSelected(browser.currentPath);
                dialog.dismiss();
            }
        }
    }
}
