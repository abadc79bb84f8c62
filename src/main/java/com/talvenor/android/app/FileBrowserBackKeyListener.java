/*
 * Makes the back key in the file browser dialog go up one folder instead of closing it, reloading
 * the FileBrowserDialog's shared entry list, path label and adapter.
 */
package com.talvenor.android.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

public final class FileBrowserBackKeyListener implements DialogInterface.OnKeyListener {

	final FileBrowserDialog browser;
	
    public FileBrowserBackKeyListener(FileBrowserDialog browser){
		this.browser = browser;
	}
    
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only key-down acts, so one press climbs one level. At "/" false is returned and the
			// dialog handles back itself.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (!browser.currentPath.equals("/")) {
					browser.currentPath = new File(browser.currentPath)
							.getParent();
					browser.entries.clear();
					browser.entries.addAll(browser.listDirectory(browser.currentPath));
					browser.pathLabel.setText(browser.currentPath);
					browser.adapter.notifyDataSetChanged();
					result = true;
				}
			}
		}
		return result;
	}
}
