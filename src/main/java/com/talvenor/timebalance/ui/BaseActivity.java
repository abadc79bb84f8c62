package com.talvenor.timebalance.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.talvenor.timebalance.R;

/**
 * An edit screen with a toolbar and the Save and Cancel buttons of the edit_buttons layout.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTask();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	protected AppCompatDelegate getToolbarHelper() {
		return getDelegate();
	}

	/**
	 * Ends the screen with RESULT_OK and its own intent, which subclasses fill before calling.
	 */
	protected void saveTask() {
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
