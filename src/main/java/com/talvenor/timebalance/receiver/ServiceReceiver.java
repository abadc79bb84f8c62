/*
 * Turns boot completion, plugin fire-setting intents and the app's own actions into task starts,
 * stops and toggles, duration edits, alarm scheduling and service starts. Timer state lives in a
 * Task's checkInDate and checkOutDate, saved through Program.dataStore. startTask and stopTask
 * change that state and then refresh the widget, the ongoing notification, Tasker actions and an
 * outgoing event broadcast. Stopped time is added to the day's DailyLog, and updateNotification
 * reads that log back to set its chronometer. Alarms target this receiver or FitSyncService
 * through PendingIntents whose action, data URI and request code keep them apart, so rescheduling
 * replaces an alarm instead of duplicating it.
 */
package com.talvenor.timebalance.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.model.DailyLog;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.service.FitSyncService;
import com.talvenor.timebalance.service.ReminderService;
import com.talvenor.timebalance.ui.IconLoader;
import com.talvenor.timebalance.ui.MainActivity;
import com.talvenor.timebalance.ui.Program;
import com.talvenor.timebalance.ui.widget.TaskWidget;
import com.talvenor.timebalance.utils.tasker.TaskerIntent;

import java.util.Calendar;
import java.util.Date;

public class ServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null)
      return;

    String action = intent.getAction();

    // For a plugin fire-setting intent, the bundle extra is merged into the intent's extras, and
    // its "action" string ("start", "stop" or "toggle", in any case) is mapped to the matching
    // internal action. Any other value stays as the raw string, or null, and matches no branch
    // below.
    if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
      Bundle setting = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
      if (setting != null)
        intent.putExtras(setting);
      action = intent.getStringExtra("action");
      if ("start".equalsIgnoreCase(action))
        action = ACTION_START_ACTIVITY;
      else if ("stop".equalsIgnoreCase(action))
        action = ACTION_STOP_ACTIVITY;
      else if ("toggle".equalsIgnoreCase(action))
        action = ACTION_TOGGLE_ACTIVITY;
    }

    // A missing taskId extra becomes 0, the same value findOpenTaskId returns for no open task.
    int taskId = intent.getIntExtra("taskId", 0);

    // AlarmManager alarms do not survive a reboot, so boot re-arms the duration checks, each
    // task's daily reminder and the hourly Fit sync, and it restores the started notification of
    // every open task.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      scheduleDurationChecks(context);

      // Post reminders again if user has set them
      Cursor tasks = Program.dataStore.queryTasks(true, 0);

      if (tasks != null) {
        while (tasks.moveToNext()) {
          String reminderTime = TimeBalanceDatabase.getString(tasks,
              "reminder_time");

          // Tasks without a reminder_time get no alarm.
          if (reminderTime != null)
            scheduleTaskReminder(context,
                TimeBalanceDatabase.getInt(tasks, "_id"), reminderTime);
        }
        tasks.close();
      }

      scheduleFitSync(context);

      // Restore Started notification if open task(s) (and user has not
      // disabled)
      if (Program.preferences.getBoolean("startNotification", true)) {
        tasks = Program.dataStore.queryTasks(true, 0);

        if (tasks != null) {
          while (tasks.moveToNext()) {
            Date checkInDate = TimeBalanceDatabase.getDate(tasks, "check_in");
            Date checkOutDate = TimeBalanceDatabase.getDate(tasks, "check_out");

            // Only tasks that pass the same test as Task.isRunning are loaded in full for the
            // notification.
            if (checkInDate != null && checkOutDate == null) {
              int openTaskId = TimeBalanceDatabase.getInt(tasks, "_id");
              updateNotification(context, Program.dataStore.getTask(openTaskId));
            }
          }

          tasks.close();
        }
      }
    }
    else if (ACTION_SCHEDULE_SERVICES.equals(action)) {
      scheduleDurationChecks(context);

      // In this branch Fit sync is scheduled only from API 9 (Gingerbread) on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        scheduleFitSync(context);
    }
    else if (ACTION_SCHEDULE_TASK_REMINDER.equals(action))
      scheduleTaskReminder(context, taskId, intent.getStringExtra(
          "reminderTime"));
    else if (ACTION_CHECK_DURATIONS.equals(action)) {
      // The 10-minute alarm set by scheduleDurationChecks arrives here and is passed on to
      // ReminderService under the same action.
      Intent service = new Intent(context, ReminderService.class);
      service.setAction(ACTION_CHECK_DURATIONS);
      context.startService(service);
    }
    else if (ACTION_SYNC_FIT.equals(action)) {
      Intent service = new Intent(context, FitSyncService.class);
      service.setAction(ACTION_SYNC_FIT);
      context.startService(service);
    }
    else if (ACTION_SHOW_TASK_REMINDER.equals(action)) {
      Intent service = new Intent(context, ReminderService.class);
      service.setAction(ACTION_SHOW_TASK_REMINDER);
      service.putExtra("taskId", taskId);
      context.startService(service);
    }
    else if (ACTION_POSTPONE_TASK_REMINDER.equals(action)) {
      // Re-arms the task's reminder as a one-shot alarm one hour from now. Request code 1 keeps
      // this PendingIntent apart from the daily one built with code 0 in scheduleTaskReminder. The
      // taskId data URI keeps tasks apart, and FLAG_CANCEL_CURRENT replaces an earlier
      // postponement of the same task. The alert currently shown is then dismissed.
      final Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.HOUR_OF_DAY, 1);
      final Intent postponeReminderIntent = new Intent(context,
          ServiceReceiver.class);
      postponeReminderIntent.setAction(ACTION_SHOW_TASK_REMINDER);
      postponeReminderIntent.setData(Uri.parse("taskId:" + taskId));
      postponeReminderIntent.putExtra("taskId", taskId);
      final PendingIntent operation = PendingIntent.getBroadcast(context, 1,
          postponeReminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
          AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
      cancelAlertNotification(context, taskId);
    }
    else if (ACTION_START_ACTIVITY.equals(action))
      startTask(context, taskId);
    else if (ACTION_STOP_ACTIVITY.equals(action))
      stopTask(context, taskId, true);
    else if (ACTION_TOGGLE_ACTIVITY.equals(action)) {
      // A toggle for an unknown task id does nothing.
      Task task = Program.dataStore.getTask(taskId);
      if (task != null) {
        if (task.isRunning())
          stopTask(context, taskId, true);
        else
          startTask(context, taskId);
      }
    }
    else if (ACTION_SET_ACTIVITY_DURATION.equals(action)) {
      // "time" is the total number of minutes wanted for today; a missing extra gives 0.
      int newDuration = intent.getIntExtra("time", 0);

      final Date day = new Date();
      DailyLog log = Program.dataStore.getLog(taskId, day);
      if (log == null) {
        log = new DailyLog();
        log.taskId = taskId;
        log.day = day;
      }
      // The stored minutes leave out the task's start offset and replace what was logged instead
      // of adding to it; e.g. time 90 with startOffsetMinutes 30 stores 60, and updateNotification
      // adds the 30 back to show 90.
      log.minutes = newDuration - Program.dataStore.getTask(taskId)
          .startOffsetMinutes;
      Program.dataStore.saveLog(log);

      // Tells listeners such as WearReceiver that the log changed; this branch does not refresh
      // the widget or the notification.
      final Intent eventIntent = new Intent(
          BROADCAST_ACTIVITY_MODIFIED);
      eventIntent.putExtra("taskId", taskId);
      context.sendBroadcast(eventIntent);
    }
  }

  /**
   * Checks the task in at the current time, then pushes the new state to the widget, the
   * notification, Tasker and listeners; an unknown id does nothing.
   */
  private void startTask(final Context context, int taskId) {
    final Task task = Program.dataStore.getTask(taskId);

    if (task != null) {
      // Nothing to do if this task is already the open one
      int startedTaskId = findOpenTaskId();
      if (startedTaskId == taskId)
        return;

      // After this task's alert is cleared, and unless the multipleTimers preference is set, the
      // open task is stopped with allowFollowUp false so that its follow-up cannot start in place
      // of this task.
      cancelAlertNotification(context, task.id);

      // Allow only 1 task at same time unless multiple timers are enabled
      if (!Program.preferences.
          getBoolean("multipleTimers", false) && startedTaskId != 0)
        stopTask(context, startedTaskId, false);

      // Set check-in time to 'now'
      task.checkInDate = new Date();
      // Clearing checkOutDate makes isRunning true again for a task that was stopped before;
      // updateNotification below relies on this.
      task.checkOutDate = null;
      Program.dataStore.updateTask(task);

      // Update widget
      Intent widgetIntent = new Intent(context, TaskWidget.class);
      widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      widgetIntent.putExtra("taskId", taskId);
      context.sendBroadcast(widgetIntent);

      // Show notification with button to stop the task
      if (Program.preferences.getBoolean("startNotification", true))
        updateNotification(context, task);

      // Trigger Tasker task if set
      if (task.taskerStartAction != null && TaskerIntent.getStatus(context)
                      .equals(TaskerIntent.Status.OK))
        context.sendBroadcast(new TaskerIntent(task.taskerStartAction));

      // Call other apps via broadcast
      Intent eventIntent = new Intent(BROADCAST_ACTIVITY_STARTED);
      // WearReceiver listens for this action and forwards the start to a watch.
      eventIntent.putExtra("taskId", taskId);
      context.sendBroadcast(eventIntent);
    }
  }

  /**
   * Checks out a running task, adds the time since check-in to the log for the stop date and
   * announces the change; with allowFollowUp true it then starts the task's follow-up. Calls for
   * unknown or already stopped tasks do nothing.
   */
  private void stopTask(final Context context, int taskId,
      boolean allowFollowUp) {
    final Task task = Program.dataStore.getTask(taskId);

    if (task != null && task.isRunning()) {
      cancelAlertNotification(context, taskId);

      // Set check-out time to 'now'
      final Date day = new Date();
      // Saved before the notification update below, so the task no longer counts as running when
      // that update happens.
      task.checkOutDate = day;
      Program.dataStore.updateTask(task);

      // Add stopped duration to day log
      DailyLog log = Program.dataStore.getLog(taskId, day);
      if (log == null) {
        log = new DailyLog();
        log.taskId = taskId;
        log.day = day;
      }

      int elapsedMinutes = 0;
      // Convert milliseconds to whole minutes
      if (task.checkOutDate != null && task.checkInDate != null) {
        // Fractions of a minute are dropped: a 2.5-minute session (150000 ms) adds 2 minutes, and
        // the leftover is not carried into the next stop.
        elapsedMinutes = (int) ((task.checkOutDate.getTime() -
                task.checkInDate.getTime()) / 1000F / 60F);
      }

      // Adds to the minutes already logged that day; e.g. 45 logged plus a 20-minute session gives
      // 65.
      log.minutes += elapsedMinutes;

      Program.dataStore.saveLog(log);

      // Update widget/notification
      Intent widgetIntent = new Intent(context, TaskWidget.class);
      widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      widgetIntent.putExtra("taskId", taskId);
      context.sendBroadcast(widgetIntent);
      // The task now has a check-out date, so this call cancels its started notification.
      updateNotification(context, task);

      // Trigger Tasker task if set
      if (task.taskerStopAction != null && TaskerIntent.getStatus(context).
              equals(TaskerIntent.Status.OK))
        context.sendBroadcast(new TaskerIntent(task.taskerStopAction));

      // Broadcast intent to possibly listening apps
      final Intent eventIntent = new Intent(
          BROADCAST_ACTIVITY_STOPPED);
      // Sent before any follow-up starts, so listeners see this stop before the follow-up task's
      // start.
      eventIntent.putExtra("taskId", taskId);
      context.sendBroadcast(eventIntent);

      // Start followup task if set
      if (allowFollowUp && task.followUpTaskId != 0) {
        // Support 'start latest other task' feature (id -1)
        int followupTaskId = task.followUpTaskId == -1 ?
            Program.dataStore.findOtherLatestTask(task.id) : task.followUpTaskId;

        // followUpTaskId 0 was excluded above, so only findOtherLatestTask can yield 0 here, and
        // in that case no task starts.
        if (followupTaskId != 0)
          startTask(context, followupTaskId);
      }
    }
  }

  // Returns the id of the task checked in today and not yet checked out, or 0
  private static int findOpenTaskId() {
    int taskId = 0;
    // Returns the first qualifying row from queryTasks(true, 1); the finally block closes the
    // cursor even if reading a row throws.
    final Cursor cursor = Program.dataStore.queryTasks(true, 1);
    if (cursor == null)
      return taskId;

    try {
      if (cursor.moveToFirst()) {
        do {
          final Date checkIn = TimeBalanceDatabase.getDate(cursor, "check_in");
          final Date checkOut = TimeBalanceDatabase.getDate(cursor, "check_out");
          if (checkOut == null && checkIn != null && DateUtils.isToday(
              checkIn.getTime())) {
            taskId = TimeBalanceDatabase.getInt(cursor, "_id");
            break;
          }
        } while (cursor.moveToNext());
      }
    }
    finally {
      cursor.close();
    }

    return taskId;
  }

  /**
   * Keeps one ongoing notification per running task under ID_START_NOTIF + task.id. It has a
   * chronometer, a tap action that opens MainActivity, and a Stop button that sends
   * ACTION_STOP_ACTIVITY back to this receiver. For a task that is not running, the method only
   * cancels that id.
   */
  private static void updateNotification(Context context, Task task) {
    NotificationManagerCompat notificationManager =
        NotificationManagerCompat.from(context);
    if (!task.isRunning()) {
      notificationManager.cancel(ID_START_NOTIF + task.id);
      return;
    }

    NotificationCompat.Builder builder;
    builder = new NotificationCompat.Builder(context);

    builder.setTicker("Started: " + task.name);
    builder.setContentTitle(task.name);
    builder.setContentText("Tap to open Time Balance");
    builder.setSmallIcon(R.drawable.ic_notif_started);

    Bitmap icon = IconLoader.loadIcon(context, task.iconId);
    // From API 21 (Lollipop) on, the icon is passed through IconLoader.toAdaptiveIcon before use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      builder.setLargeIcon(IconLoader.toAdaptiveIcon(icon));
    else
      builder.setLargeIcon(icon);

    // Move the start time back by the minutes already logged today
    DailyLog log = null;
    Date day = new Date();
    // With no log for today the offset is 0, so the task's startOffsetMinutes counts only once a
    // log exists.
    final int startOffset = (log = Program.dataStore.getLog(task.id,
            day)) != null ? log.minutes + task.startOffsetMinutes : 0;

    // The chronometer counts up from this time, set this many minutes before now: with 45 logged
    // minutes and a 15-minute offset it starts one hour back. Time since the current check-in is
    // not added, so the count is based on the moment of this update.
    builder.setWhen(
            day.getTime() - startOffset * 60 * 1000);
    builder.setUsesChronometer(true);
    builder.setAutoCancel(false);
    // Ongoing and not auto-cancelled, so the notification stays until stopTask or this method
    // cancels it.
    builder.setOngoing(true);

    // Action to take when tapping notification
    Intent openIntent = new Intent(context, MainActivity.class);

    // Request code 0 and an identical intent mean that every task's notification shares one
    // content PendingIntent, updated in place.
    PendingIntent operation = PendingIntent.getActivity(context, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(operation);

    // Action for button to stop activity
    Intent stopIntent = new Intent(context, ServiceReceiver.class);
    stopIntent.setAction(ACTION_STOP_ACTIVITY);
    // The taskId data URI gives each task its own stop PendingIntent. Without it, tasks would
    // share one, FLAG_UPDATE_CURRENT would overwrite the taskId extra, and every Stop button would
    // stop the same task.
    stopIntent.setData(Uri.parse("taskId:" + task.id));
    stopIntent.putExtra("taskId", task.id);

    operation = PendingIntent.getBroadcast(context, 0,
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.addAction(new NotificationCompat.Action(R.drawable.ic_notif_stop,
            "Stop", operation));

    Notification notification = builder.build();

    notificationManager.notify(ID_START_NOTIF + task.id, notification);
  }

  private static void cancelAlertNotification(Context context, int taskId) {
    NotificationManagerCompat notificationManager =
        NotificationManagerCompat.from(context);
    // Alert notifications use id 375000 + taskId, which is a different id from ID_START_NOTIF +
    // taskId, so the started notification is left alone.
    notificationManager.cancel(375000 + taskId);
  }

  private static void scheduleFitSync(Context context) {
    // Start interval repeating service to sync with Fit
    Calendar time = Calendar.getInstance();

    // Fires every hour
    time.add(Calendar.MILLISECOND, 1000 * 60 * 60);

    Intent serviceIntent = new Intent(context,
        FitSyncService.class);
    serviceIntent.setAction(ACTION_SYNC_FIT);

    // The service intent and request code are the same on every call, so AlarmManager replaces an
    // earlier Fit sync alarm instead of adding another.
    PendingIntent operation = PendingIntent.getService(context, 0,
        serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(
        Context.ALARM_SERVICE);
    // Inexact, so the system may shift and batch deliveries around the hourly interval; the first
    // one is due one hour from now.
    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                time.getTimeInMillis(), AlarmManager.INTERVAL_HOUR,
                operation);
  }

  private static void scheduleDurationChecks(Context context) {
    // Start interval repeating service to check whether goals or limits
    // were reached so user can be notified
    Calendar time = Calendar.getInstance();
    time.add(Calendar.MILLISECOND, 1000 * 60 * 10); // Fires every 10 minutes

    // Targets this receiver, whose CHECK_DURATIONS branch starts ReminderService; because the
    // PendingIntent is identical each time, rescheduling on boot or on SCHEDULE_SERVICES replaces
    // the alarm.
    Intent eventIntent = new Intent(context,
        ServiceReceiver.class);
    eventIntent.setAction(ACTION_CHECK_DURATIONS);

    PendingIntent operation = PendingIntent.getBroadcast(context, 0,
        eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(
        Context.ALARM_SERVICE);
    // Exact repeating alarm, first due 10 minutes from now.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        time.getTimeInMillis(), 1000L * 60 * 10,
        operation);
  }

  /**
   * Sets a daily reminder alarm for one task, or cancels it when time is null. The PendingIntent
   * is built the same way in both cases and keyed by the taskId data URI, so cancel finds the
   * alarm set earlier and a new time replaces the old one.
   */
  private static void scheduleTaskReminder(Context context, int taskId,
      String time) {
    Intent eventIntent = new Intent(context,
        ServiceReceiver.class);
    eventIntent.setAction(ACTION_SHOW_TASK_REMINDER);
    eventIntent.setData(Uri.parse("taskId:" + taskId));
    eventIntent.putExtra("taskId", taskId);

    final PendingIntent operation = PendingIntent.getBroadcast(context, 0,
        eventIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    final AlarmManager alarmManager =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    if (time != null) {
      final Calendar calendar = Calendar.getInstance();
      // time must look like HH:mm: "07:30" gives hour 7 from the first two characters and minute
      // 30 from everything after the separator; other shapes make parseInt throw.
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
      calendar.set(Calendar.SECOND, 0);
      // If time already passed, schedule for next day
      if (calendar.getTimeInMillis() < System.currentTimeMillis())
        calendar.add(Calendar.DAY_OF_MONTH, 1);

      // E.g. at 09:00 a reminder of "08:15" is first due tomorrow at 08:15, then every 24 hours.
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
          calendar.getTimeInMillis(),
          AlarmManager.INTERVAL_DAY, operation);
    }
    else
      alarmManager.cancel(operation);
  }

  /**
   * ACTION_ names select branches of onReceive and are set on this receiver's own alarm and
   * notification intents. The BROADCAST_ events go out as implicit broadcasts, and WearReceiver
   * matches them by these exact strings.
   */
  private static final String ACTION_SCHEDULE_SERVICES =
      "com.talvenor.timebalance.action.SCHEDULE_SERVICES",
      ACTION_SHOW_TASK_REMINDER =
          "com.talvenor.timebalance.action.SHOW_TASK_REMINDER",
      ACTION_POSTPONE_TASK_REMINDER =
          "com.talvenor.timebalance.action.POSTPONE_TASK_REMINDER",
      ACTION_SCHEDULE_TASK_REMINDER = "com.talvenor.timebalance.action"
      + ".SCHEDULE_TASK_REMINDER", ACTION_CHECK_DURATIONS =
      "com.talvenor.timebalance.action.CHECK_DURATIONS",
      ACTION_SYNC_FIT =
          "com.talvenor.timebalance.action.SYNC_FIT",
      ACTION_START_ACTIVITY =
          "com.talvenor.timebalance.action.START_ACTIVITY",
      ACTION_STOP_ACTIVITY =
          "com.talvenor.timebalance.action.STOP_ACTIVITY",
      ACTION_TOGGLE_ACTIVITY =
          "com.talvenor.timebalance.action.TOGGLE_ACTIVITY",
      ACTION_SET_ACTIVITY_DURATION =
          "com.talvenor.timebalance.action.SET_ACTIVITY_DURATION",
      BROADCAST_ACTIVITY_STARTED =
          "com.talvenor.timebalance.event.ACTIVITY_STARTED",
      BROADCAST_ACTIVITY_STOPPED =
          "com.talvenor.timebalance.event.ACTIVITY_STOPPED",
      BROADCAST_ACTIVITY_MODIFIED =
          "com.talvenor.timebalance.event.ACTIVITY_MODIFIED";
  /**
   * Added to a task id so that each running task has its own started notification.
   */
  private static final int ID_START_NOTIF = 376000;
}
