/*
 * Fills the list of today's activities from a cursor returned by
 * Program.dataStore.queryTasksForDay. onCreate adds the default categories on first start,
 * broadcasts SCHEDULE_SERVICES to ServiceReceiver, runs AutoBackup, then wires up the list and
 * registers eventReceiver. A tap does not change the database here: it sends a TOGGLE_ACTIVITY
 * broadcast to ServiceReceiver. The list changes only when an ACTIVITY_* event arrives or onResume
 * runs; both call refresh(), which swaps in a new cursor. onDestroy unregisters the receiver and
 * lets go of the cursor.
 */
package com.talvenor.timebalance.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.receiver.ServiceReceiver;

import java.util.Date;

/**
 * The start screen: today's activities with today's minutes. A tap starts or stops one, a long
 * tap edits it, and the add button makes a new one.
 */
public class MainActivity extends NavigationDrawerActivity {
	private ListView taskList;
	private TaskAdapter adapter;

	/**
	 * Refreshes the list when an activity is started, stopped or changed.
	 */
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * Binds a row of queryTasksForDay: icon, name, and the minutes logged today with the running
	 * minutes and the offset added, as the widget shows them.
	 */
	private final class TaskAdapter extends CursorAdapter {
		private final class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView timeView;
			ImageView stateView;
		}

		public TaskAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView. CursorAdapter calls newView and then bindView
			// for a new row, but only bindView for a recycled row, so the tag is always present
			// here.
			ViewHolder holder = (ViewHolder) view.getTag();

			Date now = new Date();
			Date checkIn = TimeBalanceDatabase.getDate(cursor, "check_in");
			// An open check-in from an earlier day counts as stopped. Its time is not extended and
			// the row shows the start icon.
			boolean isRunning = TimeBalanceDatabase.getDate(cursor, "check_out") == null
					&& checkIn != null && DateUtils.isToday(checkIn.getTime());
			int time = TimeBalanceDatabase.getInt(cursor, "time");
			// Integer division drops partial minutes. For example, a stored time of 30 with a
			// check-in at 10:00 and now at 10:45:30 gives 30 + 45 = 75.
			if (isRunning)
				time += (int) ((now.getTime() - checkIn.getTime()) / 1000 / 60);
			// The offset is added only when some time exists. With time 0 and offset 15 the row
			// shows 0; with time 20 and offset 15 it shows 35.
			if (time > 0)
				time += TimeBalanceDatabase.getInt(cursor, "timeOffset");

			holder.iconView.setImageBitmap(IconLoader.loadIcon(context, TimeBalanceDatabase.getInt(cursor, "icon")));
			holder.nameView.setText(TimeBalanceDatabase.getString(cursor, "name"));
			holder.timeView.setText(TimeFormat.formatDuration(time, true));
			// The icon shows what a tap will do: stop a running activity, start any other.
			holder.stateView.setImageResource(isRunning ? R.drawable.ic_widget_stop : R.drawable.ic_widget_start);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row itself.
			View view = LayoutInflater.from(context).inflate(R.layout.task_list_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.imgIcon);
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.timeView = (TextView) view.findViewById(R.id.tvTime);
			holder.stateView = (ImageView) view.findViewById(R.id.imgStartStop);
			view.setTag(holder);
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflateContent(R.layout.main, true);

		// First start: the database holds no category yet.
		Cursor categories = Program.dataStore.queryCategories();
		// An empty category table marks the first start. The cursor is closed at once because only
		// its count is needed.
		boolean firstStart = categories.getCount() == 0;
		categories.close();
		if (firstStart)
			Program.dataStore.insertDefaultCategories();

		sendToReceiver(new Intent("com.talvenor.timebalance.action.SCHEDULE_SERVICES"));
		AutoBackup.backup(this);

		taskList = (ListView) findViewById(android.R.id.list);
		taskList.setEmptyView(findViewById(android.R.id.empty));
		// The adapter starts with no cursor, so the empty view shows until onResume calls
		// refresh().
		adapter = new TaskAdapter(this, null);
		taskList.setAdapter(adapter);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("com.talvenor.timebalance.action.TOGGLE_ACTIVITY");
				// For a CursorAdapter, the id is the row's _id column. It is narrowed to int for
				// the receiver.
				intent.putExtra("taskId", (int) id);
				sendToReceiver(intent);
			}
		});
		taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				editTask((int) id);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		((FloatingActionButton) findViewById(R.id.fabAdd)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 0 asks editTask for a new activity.
				editTask(0);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvenor.timebalance.event.ACTIVITY_STARTED");
		filter.addAction("com.talvenor.timebalance.event.ACTIVITY_STOPPED");
		filter.addAction("com.talvenor.timebalance.event.ACTIVITY_MODIFIED");
		// The receiver is registered in onCreate and unregistered in onDestroy, so events refresh
		// the list even while the screen is paused or stopped.
		registerReceiver(eventReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(eventReceiver);
		// changeCursor(null) closes the current cursor before the activity goes away.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Opens EditTaskActivity for the activity, or for a new one when taskId is 0.
	 */
	private void editTask(int taskId) {
		Intent intent = new Intent(this, EditTaskActivity.class);
		if (taskId != 0)
			intent.putExtra("taskId", taskId);
		// The result is not read here. The list reloads in onResume when the editor returns.
		startActivityForResult(intent, 1);
	}

	private void sendToReceiver(Intent intent) {
		// setClass makes the broadcast explicit, so only ServiceReceiver gets it.
		intent.setClass(this, ServiceReceiver.class);
		sendBroadcast(intent);
	}

	private void refresh() {
		// listOrder is stored as a string, so it is parsed. A non-numeric value throws
		// NumberFormatException.
		int sortBy = Integer.parseInt(Program.preferences.getString("listOrder", "0"));
		// changeCursor closes the previous cursor, so each refresh leaves only one cursor open.
		adapter.changeCursor(Program.dataStore.queryTasksForDay(new Date(), true, 0, true, sortBy));
	}
}
