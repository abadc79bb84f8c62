package com.talvenor.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fields are public because the FileBrowser listener and adapter classes read and change
 * currentPath, entries, pathLabel and adapter directly.
 */
public final class FileBrowserDialog {
	public String currentPath = "";
	public List<String> entries = null;
	public boolean selectable = true;
	public TextView pathLabel = null;
	public ArrayAdapter<String> adapter = null;
	public final Context context;
	public boolean foldersOnly = true;
	public interface FileSelectedListener {
		void onFileSelected(String file);
	}
	FileSelectedListener listener = null;
	public String rootPath = "";

	public FileBrowserDialog(Context context, FileSelectedListener listener) {
		this.context = context;
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		this.listener = listener;
		try {
			// If canonicalization throws, rootPath keeps the absolute external storage path.
			rootPath = new File(rootPath).getCanonicalPath();
		} catch (IOException e) {
		}
	}

	private String extensionFilter;

	/**
	 * The parent entry "../" is added for every path except "/"; a missing or non-directory path
	 * yields only that entry.
	 */
	public final List<String> listDirectory(final String path) {
		final List<String> dirs = new ArrayList<String>();
		if (!path.equals("/"))
			dirs.add("../");
		try {
			final File f = new File(path);
			if (!f.exists() || !f.isDirectory()) {
				return dirs;
			}
			final File[] files = f.listFiles();

			for (final File file : files) {
				if (file.isDirectory()) {
					dirs.add(file.getName());
				} else if (!foldersOnly) {
					// with foldersOnly set only folders are listed; otherwise
					// files matching the extension filter, if any, are added
					if (extensionFilter == null
							|| file.getAbsolutePath().toLowerCase()
									.endsWith(extensionFilter)) {
						dirs.add(file.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(dirs, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// The parent entry stays first, where the click listener looks for it.
		if (dirs.remove("../"))
			dirs.add(0, "../");
		return dirs;
	}

	public final class EntryClickListener implements
			DialogInterface.OnClickListener {
		public final void onClick(DialogInterface dialog, int which) {
			// Position 0 is the parent entry, which "/" does not have.
			if (which == 0 && !currentPath.equals("/")) {
				currentPath = new File(currentPath).getParent();
				entries.clear();
				entries.addAll(listDirectory(currentPath));
				pathLabel.setText(currentPath);
				adapter.notifyDataSetChanged();
			} else {
				// Adds a separator only when missing: "/sdcard/" plus "Music" gives
				// "/sdcard/Music".
				if (!currentPath.endsWith("/"))
					currentPath += "/";
				currentPath += ((AlertDialog) dialog).getListView()
						.getAdapter().getItem(which);
				// if currentPath is a directory, get contents of this directory
				if (new File(currentPath).isDirectory()) {
					entries.clear();
					entries.addAll(listDirectory(currentPath));
					pathLabel.setText(currentPath);
					adapter.notifyDataSetChanged();
				}
				// currentPath is a file, return its path
				else {
					// A file is reported, and the dialog closed, only when a listener is set.
					if (listener != null) {
						listener.onFileSelected(currentPath);
						dialog.dismiss();
					}
				}
			}
		}
	}
}
