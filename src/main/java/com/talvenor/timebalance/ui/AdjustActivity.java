/*
 * Lets the user change a whole-minute time for a named task and hand it back to the activity that
 * started it. The task name and starting time arrive as intent extras. Holding the add or subtract
 * button sets a shared direction field, and a repeating handler task reads that field to step the
 * time by one minute every 100 ms, updating the label on each step. Save returns the edited time
 * with RESULT_OK, while cancel returns RESULT_CANCELED with no data.
 */
package com.talvenor.timebalance.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvenor.timebalance.R;

public class AdjustActivity extends WearableActivity {

    /**
     * Step direction read by the repeater: 1 while add is held, -1 while subtract is held, and 0
     * otherwise, which ends the repeating.
     */
    private int offset;

    /**
     * Current time in minutes, starting from the "time" extra, or 0 if that extra is absent.
     */
    private int time;

    private TextView tvName;

    private TextView tvTime;

    private ImageButton btnAdd;

    private ImageButton btnSubtract;

    private ImageButton btnSave;

    private ImageButton btnCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_activity);

        String name = getIntent().getStringExtra("taskName");
        time = getIntent().getIntExtra("time", 0);

        final Handler pressHandler = new Handler();
        // Keeps changing the time by offset every 100 ms while a button is held; never goes below zero
        final Runnable repeater = new Runnable() {
            public void run() {
                // && binds tighter than ||, so adding has no upper limit and only subtracting
                // checks time > 0. Once offset is 0, the task just does not reschedule itself.
                // Example: holding subtract from 2 shows 1m, then 0m, then stops.
                if (offset == 1 || offset == -1 && time > 0) {
                    // The compound assignment stores the stepped value before it is formatted, so
                    // the label always matches the field.
                    tvTime.setText(UIUtils.formatTime(time += offset, true));
                    pressHandler.postDelayed(this, 100);
                }
            }
        };

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(UIUtils.formatTime(time, true));
        tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText(name);

        btnAdd = (ImageButton) findViewById(R.id.btnAdd);
        btnAdd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    offset = 1;
                    // Clearing any pending run first keeps a single repeat chain, so a quick
                    // second press does not double the stepping speed.
                    pressHandler.removeCallbacks(repeater);
                    pressHandler.post(repeater);
                } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    offset = 0;
                }
                // Returning false leaves the touch unconsumed, so the button still gets its normal
                // press handling.
                return false;
            }
        });

        btnSubtract = (ImageButton) findViewById(R.id.btnSubtract);
        btnSubtract.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    offset = -1;
                    pressHandler.removeCallbacks(repeater);
                    pressHandler.post(repeater);
                } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    offset = 0;
                }
                return false;
            }
        });

        btnSave = (ImageButton) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // Reusing the launching intent hands the caller back its original extras,
                // including taskName, with only time overwritten.
                intent.putExtra("time", time);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
