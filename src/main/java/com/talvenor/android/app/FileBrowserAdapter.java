/*
 * List adapter for the file browser's entry names, drawing each row with the platform's
 * select_dialog_item layout and its text1 view.
 */
package com.talvenor.android.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class FileBrowserAdapter extends ArrayAdapter<String> {
	
	final FileBrowserDialog browser;
	
	public FileBrowserAdapter(FileBrowserDialog browser, Context context, List<String> entries){
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, entries);
		this.browser = browser;
	}
	
    /**
     * The row comes from the base adapter. Wrap-content height and no ellipsize keep a long name
     * from being cut off with an ellipsis and let the row grow with its text.
     */
    public final View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // Creates view
        final View view = super.getView(position, convertView, parent);
        // The check guards the cast, and a row that is not a TextView is returned unchanged.
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            // Sets height
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Shows long names in full instead of ellipsizing them
            textView.setEllipsize(null);
        }
        return view;
    }
}
