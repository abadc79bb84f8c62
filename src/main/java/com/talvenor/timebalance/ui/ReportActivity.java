package com.talvenor.timebalance.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvenor.timebalance.R;

/**
 * A report screen: the spCategory spinner above a WebView that shows the page written by
 * {@link #buildReport()}. Links tapped in the page go to {@link #openLink(String)}.
 */
public abstract class ReportActivity extends NavigationDrawerActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opened from the drawer (no extras) it is top-level; a report opened from a report gets Up.
		inflateContent(R.layout.report, getIntent().getExtras() == null);
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLink(url);
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Writes the report page; returns its path, or null when it failed. Runs off the main thread. */
	protected abstract String buildReport();

	/** Handles a link tapped in the report page. */
	protected abstract void openLink(String link);

	/** Builds the report in the background, then shows the written page. */
	protected class BuildReportTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return buildReport();
		}

		@Override
		protected void onPostExecute(String path) {
			if (path != null)
				webView.loadUrl("file://" + path);
		}
	}
}
