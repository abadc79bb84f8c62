/*
 * A settings screen for a Locale plug-in that picks an action (start, stop or toggle) and one
 * task. OK returns the pair in Locale's bundle extra along with a short text blurb. Cancel returns
 * RESULT_CANCELED. When Locale reopens a saved setting, its bundle is merged into the intent so
 * both spinners come up showing the saved values.
 */
package com.talvenor.timebalance.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvenor.android.app.SelectableItem;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;

/**
 * This is the Locale Plug-in {@code Activity} for Time Balance.
 *
 */
public class EditLocaleActivity extends Activity {

    /**
     * action to perform: start, stop or toggle
     */
    Spinner actionSpinner;

    /**
     * Time Balance task to act on.
     */
    Spinner taskSpinner;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_locale);
        actionSpinner = findViewById(R.id.spAction);
        taskSpinner = findViewById(R.id.spTask);

        // fill task spinner
        final Cursor c = Program.dataStore.queryTasks(true, 0);
        // The query's "name" column becomes the label and "_id" the value of each item. The cursor
        // is closed once the spinner has been filled.
        AndroidUtils.fillSpinner(this, taskSpinner, c, "name", "_id", null, 0);
        c.close();

        final Button okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@SuppressWarnings("unused") final View view) {
                // With no tasks there is nothing to select. The screen then stays open and shows a
                // message instead of returning a result.
                if (taskSpinner.getSelectedItem() == null) {
                    Toast.makeText(EditLocaleActivity.this, "No activities found.", Toast.LENGTH_LONG).show();
                    return;
                }

                final String action = (String) actionSpinner.getSelectedItem();
                // The spinner was filled with "_id" as the item value, so value holds the task
                // id, not a list index.
                final int taskId = ((SelectableItem) taskSpinner.getSelectedItem()).value;
                final String taskName = ((SelectableItem) taskSpinner.getSelectedItem()).label;
                final Intent resultIntent = new Intent();
                final Bundle resultBundle = new Bundle();

                resultBundle.putString("action", action);
                resultBundle.putInt("taskId", taskId);
                // Only the action and the task id are saved. The task name is used only in the
                // blurb.
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                // The blurb is the action followed by the task name, for example "start Reading".
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", action + " " + taskName);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        final Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@SuppressWarnings("unused") final View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Locale hands a saved setting back inside its bundle extra.
        final Bundle setting = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Copies the saved "action" and "taskId" into the top-level intent extras, so the lookups
        // below read them for both new and saved settings.
        if (setting != null)
            getIntent().putExtras(setting);

        final String action = getIntent().getStringExtra("action");
        // Matching ignores case. Positions 0, 1 and 2 are used for start, stop and toggle. An
        // unknown or missing action leaves the spinner on its default.
        if ("start".equalsIgnoreCase(action)) {
            actionSpinner.setSelection(0);
        } else if ("stop".equalsIgnoreCase(action)) {
            actionSpinner.setSelection(1);
        } else if ("toggle".equalsIgnoreCase(action)) {
            actionSpinner.setSelection(2);
        }

        // A missing taskId becomes 0 and is passed as the value to select.
        final int taskId = getIntent().getIntExtra("taskId", 0);
        AndroidUtils.selectSpinnerItemByValue(taskSpinner, taskId);
    }

}
