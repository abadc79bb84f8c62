/*
 * Click handler for the file browser's new-folder control: it asks for a name in a small dialog,
 * then creates that folder inside the browser's current path. On success the browser moves into
 * the new folder and reloads its list, label and adapter through FileBrowserDialog's public
 * fields. Otherwise a short toast reports the failure. Cancel closes the prompt and changes
 * nothing.
 */
package com.talvenor.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public final class FileBrowserNewFolderListener implements View.OnClickListener {
    
	final FileBrowserDialog browser;
	
	public FileBrowserNewFolderListener(FileBrowserDialog browser){
		this.browser = browser;
	}
	
    public final void onClick(View item) {
        final EditText input = new EditText(browser.context);
        new AlertDialog.Builder(browser.context)
                .setTitle("New folder name")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog,
                            final int which) {
                        final String fileName = input.getText().toString();
                        // The name is joined with "/", so "/sdcard/Music" and "Live" give
                        // "/sdcard/Music/Live".
                        final String newDir = browser.currentPath + "/"
                                + fileName;
                        File newDirAsFile = new File(newDir);
                        boolean success = false;
                        // An existing path leaves success false. An empty name, which points at
                        // the current folder, or a name already taken shows the failure toast.
                        // mkdir creates only the last level, so "a/b" fails when "a" is missing.
                        if (!newDirAsFile.exists()) {
                            success = newDirAsFile.mkdir();
                        }
                        if (success) {
                            browser.currentPath = browser.currentPath + "/" + fileName;
                            browser.entries.clear();
                            browser.entries.addAll(browser.listDirectory(browser.currentPath));
                            browser.pathLabel
                                    .setText(browser.currentPath);
                            browser.adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(
                                    browser.context,
                                    "Failed to create '" + fileName
                                            + "' folder",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
    }
}
