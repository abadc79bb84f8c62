/*
 * Shows one of today's tasks in a home-screen or lock-screen widget, with its minutes tinted by
 * its min/max limits, and lets the user step through tasks or toggle the shown one. Every
 * broadcast reaching onReceive, including its own next/previous actions and the once-a-minute
 * alarm set in onEnabled, goes to updateWidgets, which builds a RemoteViews per widget id and has
 * updateViews fill it. The shown task id is stored in shared preferences as "widgetTaskId" and
 * read back as the default for the next redraw, so stepping starts from the last shown task.
 */
package com.talvenor.timebalance.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.talvenor.timebalance.R;
import com.talvenor.android.db.BasicDbAdapter;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.receiver.ServiceReceiver;
import com.talvenor.timebalance.ui.IconLoader;
import com.talvenor.timebalance.ui.MainActivity;
import com.talvenor.timebalance.ui.Program;

import java.util.Date;

public class TaskWidget extends AppWidgetProvider {

	/**
	 * Queries today's tasks, picks the row for taskId, steps by increment with wraparound, then
	 * fills text, colour and icon, sets the click intents and saves the final id. With no rows it
	 * only swaps in the empty text, so no intents are set and the preference is left as it was.
	 */
	private static void updateViews(Context context, RemoteViews views, int widgetId, int taskId, int increment) {
		
		Date now = new Date();
		Cursor dataCursor = Program.dataStore.queryTasksForDay(now, true, 0, true, 0);
		try {
			if (dataCursor.getCount() == 0) {
				views.setViewVisibility(R.id.imgIcon, View.GONE);
				views.setViewVisibility(R.id.tvName, View.GONE);
				views.setViewVisibility(R.id.tvTime, View.GONE);
				
				views.setViewVisibility(R.id.imgPrevious, View.GONE);
				views.setViewVisibility(R.id.imgNext, View.GONE);
				
				views.setViewVisibility(R.id.tvEmpty, View.VISIBLE);
				
			}
			else {
			
				views.setViewVisibility(R.id.imgIcon, View.VISIBLE);
				views.setViewVisibility(R.id.tvName, View.VISIBLE);
				views.setViewVisibility(R.id.tvTime, View.VISIBLE);
				
				views.setViewVisibility(R.id.imgPrevious, View.VISIBLE);
				views.setViewVisibility(R.id.imgNext, View.VISIBLE);
				
				views.setViewVisibility(R.id.tvEmpty, View.GONE);
				
				boolean recordFound = false;
				// Stops on the first row whose _id equals taskId; a taskId of 0, or one not listed
				// today, takes the first row.
				while (!recordFound) {
					
					if (!dataCursor.moveToNext())
						break;
								
					recordFound = (taskId ==0 || BasicDbAdapter.getInt(dataCursor, "_id") == taskId);
				}
				
				// Reached when taskId is not among today's rows: the loop ran off the end, so the
				// cursor is rewound, and as the cursor is not empty moveToFirst succeeds.
				if (!recordFound)
					recordFound = dataCursor.moveToFirst();
				
				if (recordFound) {
					// The shown row's id goes to Start/Stop and to widgetTaskId.
					taskId = BasicDbAdapter.getInt(dataCursor, "_id");
	
					if (increment != 0) {
						
						// Wraps at both ends: with 5 rows, position 4 plus 1 gives 5, which
						// becomes 0, and position 0 minus 1 gives -1, which becomes 4.
						int newPosition = dataCursor.getPosition() + increment;
						if (newPosition > dataCursor.getCount() - 1)
							newPosition = 0;
						else if (newPosition < 0)
							newPosition = dataCursor.getCount() - 1;
	
						dataCursor.moveToPosition(newPosition);
						
						taskId = BasicDbAdapter.getInt(dataCursor, "_id");
					}
					
					Date cursorDateIn = BasicDbAdapter.getDate(dataCursor, "check_in");
					Date cursorDateOut = BasicDbAdapter.getDate(dataCursor, "check_out");
					int cursorTime = BasicDbAdapter.getInt(dataCursor, "time");
					int cursorMin = BasicDbAdapter.getInt(dataCursor, "min_time");
					int cursorMax = BasicDbAdapter.getInt(dataCursor, "max_time");
					int cursorTimeOffset = BasicDbAdapter.getInt(dataCursor, "timeOffset");
	
					// Running means checked in today with no check-out yet; a check-in left open
					// from an earlier day counts as stopped.
					boolean isRunning = (cursorDateOut == null && cursorDateIn != null 
							&& DateUtils.isToday(cursorDateIn.getTime()) && DateUtils.isToday(now.getTime()));
					
					if (isRunning) {
						
						// Whole minutes since check-in, truncated, so a check-in 90 seconds ago
						// adds 1.
						long deltaTime = (now.getTime() - cursorDateIn.getTime()) / 1000 / 60;
						cursorTime += (int)deltaTime;
					}
					
					// The offset is applied only to a positive total, so a task with zero minutes
					// stays at zero.
					cursorTime = (cursorTime > 0 ? cursorTime + cursorTimeOffset : cursorTime);		
	
					// The inner choice only matters when it yields RED, meaning below a positive
					// min or above a positive max; red then wins even while running. Otherwise
					// running is yellow, zero minutes is grey and the rest white. Example: min 30,
					// time 20, running gives red.
					views.setTextColor(R.id.tvTime, 
						(cursorMin == 0 && cursorMax == 0 ? Color.WHITE : 
							((cursorMin > 0 && cursorTime < cursorMin) || (cursorMax > 0 && cursorTime > cursorMax) 
								? Color.RED : Color.GREEN)) == Color.RED ? Color.RED : 
									(isRunning ? Color.parseColor("#ffcc00") : (cursorTime == 0 ? Color.parseColor("#AAAAAA") : Color.WHITE)));
	
					views.setImageViewBitmap(R.id.imgIcon, IconLoader.loadIcon(context, BasicDbAdapter.getInt(dataCursor, "icon")));
					views.setTextViewText(R.id.tvName, BasicDbAdapter.getString(dataCursor, "name"));
					
					String duration = TimeFormat.formatDuration(cursorTime, true);
					Spannable spannable = new SpannableString(duration);
					
					// Only the first 'h' and first 'm' in the formatted duration shrink to 70%; a
					// missing letter is skipped.
					int hourPosition = duration.indexOf("h");
					int minutePosition = duration.indexOf("m");
					
					if (hourPosition >= 0) spannable.setSpan(new RelativeSizeSpan(0.7f), hourPosition, hourPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (minutePosition >= 0) spannable.setSpan(new RelativeSizeSpan(0.7f), minutePosition, minutePosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					views.setTextViewText(R.id.tvTime, spannable);
				
					views.setImageViewResource(R.id.imgStartStop, 
							isRunning ? R.drawable.ic_widget_stop : R.drawable.ic_widget_start);
		
					// Create an Intent to launch the main activity
					Intent intent = new Intent(context, MainActivity.class);
					// widgetId as request code gives each widget its own PendingIntent, and
					// FLAG_UPDATE_CURRENT lets the extras of a matching existing intent be
					// replaced.
					PendingIntent pendingIntent = 
							PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
					views.setOnClickPendingIntent(R.id.pnlWidget, pendingIntent);
					
					// start/stop
					Intent startStopIntent = new Intent(context, ServiceReceiver.class);
					startStopIntent.setAction("com.talvenor.timebalance.action.TOGGLE_ACTIVITY");
					// The start/stop broadcast carries the shown task's id; with
					// FLAG_UPDATE_CURRENT the id is refreshed on every redraw.
					startStopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					startStopIntent.putExtra("taskId", taskId);
					
					views.setOnClickPendingIntent(R.id.imgStartStop, 
							PendingIntent.getBroadcast(context, widgetId, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
					// next
					Intent nextIntent = new Intent(context, TaskWidget.class);
					nextIntent.setAction("com.talvenor.timebalance.action.NEXT_ACTIVITY");
					nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					
					views.setOnClickPendingIntent(R.id.imgNext, 
							PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					
					// prev
					Intent prevIntent = new Intent(context, TaskWidget.class);
					prevIntent.setAction("com.talvenor.timebalance.action.PREVIOUS_ACTIVITY");
					prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					
					views.setOnClickPendingIntent(R.id.imgPrevious, 
							PendingIntent.getBroadcast(context, widgetId, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
					
					// commit writes synchronously, so the next broadcast reads the id just shown
					// and next/previous steps from it.
					SharedPreferences.Editor editor = Program.preferences.edit();
					editor.putInt("widgetTaskId", taskId);
					editor.commit();
				}
			}
			
		} finally {
			dataCursor.close();
		}
	}

    private static void updateWidgets(Context context, int[] appWidgetIds, int taskId, int increment) {
    
    	for (int i=0; i<appWidgetIds.length; ++i) {

    		boolean isKeyguard = false;
    		
			// Host-category options exist only from API 17; older devices always get the home
			// layout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				Bundle opts = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetIds[i]);

				// A missing category yields -1, which is treated as the home screen.
				isKeyguard = (opts.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
						== AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
			}
			
			int layoutRes = (isKeyguard ? R.layout.widget_keyguard : R.layout.widget_home);
			
            // Get the layout for the App Widget

            RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
			updateViews(context, views, appWidgetIds[i], taskId, increment);

			// Instruct the widget manager to update the widget
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i], views);
            
    	}
    }

    @Override
    public void onDisabled(Context context) {
        // The cancel only finds the alarm if this PendingIntent matches onEnabled's: same
        // component, action and request code 0.
        Intent intent = new Intent(context, TaskWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);

		super.onDisabled(context);
    }

	@Override
	public void onEnabled(Context context) {
		
        Intent intent = new Intent(context, TaskWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// RTC does not wake a sleeping device; a trigger time of 1 ms is already past, so the
		// first alarm fires at once and then every minute, which keeps the running time current.
		alarmManager.setRepeating(AlarmManager.RTC, 1, DateUtils.MINUTE_IN_MILLIS, pendingIntent);

		super.onEnabled(context);
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	
    	if (intent != null) {
    		
    		String action = intent.getAction();
    		ComponentName componentName = new ComponentName(context, TaskWidget.class);
    		
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		// Every instance of this provider is redrawn, not only the widget that was tapped.
    		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
    		
    		// Falls back to the last shown task when the broadcast has no taskId extra, which
    		// includes the next/previous intents built above.
    		int taskId = intent.getIntExtra("taskId",  
    				Program.preferences.getInt("widgetTaskId", 0));
    		
    		// Any action other than next or previous, such as the update alarm, redraws in place.
    		int increment = ("com.talvenor.timebalance.action.NEXT_ACTIVITY".equals(action) ? 1 : 
    			("com.talvenor.timebalance.action.PREVIOUS_ACTIVITY".equals(action) ? -1 : 0));
    		
    		updateWidgets(context, appWidgetIds, taskId, increment);
    	}
    	
    	// For standard widget actions the base class then calls onUpdate, onEnabled or onDisabled,
    	// so an update broadcast redraws once here and again in onUpdate.
    	super.onReceive(context, intent);
    }

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
    	// Only the ids passed in by the system are redrawn, always without stepping.
    	int taskId = Program.preferences.getInt("widgetTaskId", 0);
    	
		updateWidgets(context, appWidgetIds, taskId, 0);
    }
}
