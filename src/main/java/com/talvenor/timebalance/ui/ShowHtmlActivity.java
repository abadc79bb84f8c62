/*
 * Displays either a URL or an HTML string passed in the Intent extras, shown in a WebView under an
 * AppCompat toolbar. The toolbar's up arrow returns to MainActivity, and the WebView is destroyed
 * in onDestroy.
 */
package com.talvenor.timebalance.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talvenor.android.app.ActivityLauncher;
import com.talvenor.timebalance.R;

public class ShowHtmlActivity extends AppCompatActivity {
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_view);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		webView = (WebView) findViewById(R.id.webview);
		
		try {
			Intent intent = getIntent();
			// "url" wins when both extras are present. With neither extra, the view stays blank.
			if (intent.hasExtra("url")) {
				String url = intent.getStringExtra("url");
				webView.loadUrl(url);
			} else if (intent.hasExtra("html")) {
				String html = intent.getStringExtra("html");
				// A null "html" extra is skipped. Any exception while loading is swallowed, so the
				// activity still opens.
				if (html != null)
					webView.loadData(html, "text/html", null);
			}
		} catch (Exception ex) {
			
		}
	}
	
	@Override
	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy, and the field is cleared so the
		// destroyed view is not kept.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	      boolean result;

	      switch (item.getItemId()) {
	      case android.R.id.home:
	    	  // Up relaunches MainActivity with launchClearTop, the same way as in
	    	  // PreferencesActivity.
	    	  ActivityLauncher.launchClearTop(this, MainActivity.class);
		      result = true;
	          break;
	      default:
	         result = super.onOptionsItemSelected(item);
	         break;
	      }

	      return result;
	   }
}
