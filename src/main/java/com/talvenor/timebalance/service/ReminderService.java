/*
 * Runs reminder checks as an IntentService, handling one of two intent actions per call. The
 * duration check walks today's tasks from the data store. For each task it carries a check-in that
 * began on an earlier day into yesterday's log, works out the minutes run so far, and collects
 * beep, vibration and spoken-status requests into flags shared across the loop. It then compares
 * each task's total for its interval against the task's minimum and maximum. The task reminder
 * action raises a single alert for one task. Both paths go through showAlert, which opens the
 * alarm screen or posts a notification and then always sends an alert broadcast.
 */
package com.talvenor.timebalance.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvenor.android.audio.SoundPlayer;
import com.talvenor.android.audio.Speaker;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.DailyLog;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.receiver.ServiceReceiver;
import com.talvenor.timebalance.ui.AlarmActivity;
import com.talvenor.timebalance.ui.IconLoader;
import com.talvenor.timebalance.ui.MainActivity;
import com.talvenor.timebalance.ui.Program;
import com.splunk.mint.Mint;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Service that checks current tasks and reports information based on durations.
 */
public class ReminderService extends IntentService {

   /**
    * Android creates services through this no-argument constructor when an intent starts them.
    */
   public ReminderService() {
      super(null);
   }

   public ReminderService(String name) {
      super(name);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Log.d("Time Balance", "ReminderService started");
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.d("Time Balance", "ReminderService stopped");
   }

   /**
    * Returning null means clients cannot bind to this service; it only reacts to intents passed to
    * startService.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * IntentService calls this on its worker thread, one queued intent at a time, so the database
    * queries and sound calls below do not block the main thread.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();

         if ("com.talvenor.timebalance.action.CHECK_DURATIONS".equals(action)) {
            Log.d("Time Balance", "Checking durations");

            Cursor tasks = null;

            try {
               // Derives three instants from the current time. For example, if now is Tuesday
               // 10:15, yesterday is Monday 23:59:59 and today is Tuesday 00:00:00.
               Calendar cal = Calendar.getInstance();
               Date now = cal.getTime();

               cal.add(Calendar.DAY_OF_MONTH, -1);
               cal.set(Calendar.HOUR_OF_DAY, 23);
               cal.set(Calendar.MINUTE, 59);
               cal.set(Calendar.SECOND, 59);

               Date yesterday = cal.getTime();

               // One second past 23:59:59 is today's midnight. This also leaves cal on today's
               // date, so the reminder time set below falls on today.
               cal.add(Calendar.SECOND, 1);

               Date today = cal.getTime();

               // The stored reminderTime text is parsed with the device locale's time format. A
               // value saved in another format ends in the ParseException branch.
               java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(this);

               Date reminderTime = now;

               try {
                  // With the default "12:00" and today being Tuesday, reminderTime becomes Tuesday
                  // 12:00:00. On a parse failure it stays equal to now, so now.after(reminderTime)
                  // is false and no Pending alert is raised in this run.
                  Date date = df.parse(Program.preferences.getString("reminderTime", "12:00"));
                  cal.set(Calendar.HOUR_OF_DAY, date.getHours());
                  cal.set(Calendar.MINUTE, date.getMinutes());
                  cal.set(Calendar.SECOND, date.getSeconds());
                  reminderTime = cal.getTime();
               } catch (ParseException e) {
                  // Falls back to the current time
               }

               // These flags and the message list collect results from every task, so a run beeps,
               // vibrates and speaks at most once, however many tasks ask for it.
               boolean playAudio = false;
               boolean vibration = false;

               ArrayList<String> messages = new ArrayList<>();

               boolean enableAlerts = Program.preferences.getBoolean("enableAlerts", true);
               boolean intervalRelative = Program.preferences.getBoolean("intervalRelative", true);
               // audioType 0 asks for the beep, 1 for spoken messages, and 2 for both, as the
               // checks inside the loop show.
               int audioType = Integer.parseInt(Program.preferences.getString("audioType", "0"));

               // The cursor is closed in the finally block, including when a row throws partway
               // through.
               tasks = Program.dataStore.queryTasksForDay(now, false, 0, true, 0);

               if (tasks != null) {

                  while (tasks.moveToNext()) {
                     int id = TimeBalanceDatabase.getInt(tasks, "_id");
                     Date inTime = TimeBalanceDatabase.getDate(tasks, "check_in");
                     Date outTime = TimeBalanceDatabase.getDate(tasks, "check_out");
                     int time = TimeBalanceDatabase.getInt(tasks, "time");
                     int minTime = TimeBalanceDatabase.getInt(tasks, "min_time");
                     int maxTime = TimeBalanceDatabase.getInt(tasks, "max_time");
                     int timeOffset = TimeBalanceDatabase.getInt(tasks, "timeOffset");
                     String taskName = TimeBalanceDatabase.getString(tasks, "name");
                     boolean beep = TimeBalanceDatabase.getBoolean(tasks, "beep");
                     boolean vibrate = TimeBalanceDatabase.getBoolean(tasks, "vibrate");
                     Date lastWarning = TimeBalanceDatabase.getDate(tasks, "last_warning");

                     // The Task object is reloaded by id because its interval, activity and
                     // running state drive the checks below, and its changes are saved through
                     // updateTask.
                     Task task = Program.dataStore.getTask(id);

                     // For a task that is already checked out, the stored minutes for the day are
                     // its day total.
                     int dayMinutes = time;

                     if (outTime == null) {
                        if (inTime != null) {
                           // Running now
                           if (!DateUtils.isToday(inTime.getTime())) {
                              // Previous days logs
                              DailyLog log = Program.dataStore.getLog(id, yesterday);

                              // Yesterday may have no log row yet, so a new one is created for
                              // this task and day.
                              if (log == null) {
                                 log = new DailyLog();
                                 log.taskId = id;
                                 log.day = yesterday;
                              }

                              // Adds the minutes from check-in up to 23:59:59 yesterday. For
                              // example, a Monday 21:00 check-in adds 10799 s / 60 = 179.98,
                              // truncated to 179 minutes.
                              log.minutes += (int) ((yesterday.getTime() - inTime.getTime()) / 1000.0F / 60);

                              Program.dataStore.saveLog(log);

                              // If the task is active today, its check-in moves to today's
                              // midnight so that counting continues from there. Otherwise the task
                              // is checked out at the end of yesterday.
                              if (task.isActiveToday()) {
                                 task.checkInDate = today;
                                 inTime = today;
                              } else {
                                 task.checkOutDate = yesterday;
                              }

                              Program.dataStore.updateTask(task);
                              // A task closed at the end of yesterday is not running now.
                              if (!task.isRunning()) continue;
                           }

                           // Example: time 30, check-in 09:00, now 10:15 and timeOffset 0 gives 30
                           // + 75 + 0 = 105 minutes.
                           dayMinutes = time + (int) ((now.getTime() - inTime.getTime()) / 1000.0F / 60) + timeOffset;

                           // Sound, speech and vibration are only requested for running tasks
                           // whose total is positive, and only when the task's own beep or vibrate
                           // flag is set.
                           if (dayMinutes > 0) {
                              if (beep) {
                                 if (audioType == 0 || audioType == 2) playAudio = true;

                                 if (audioType == 1 || audioType == 2) {
                                    int hours = dayMinutes / 60;
                                    int minutes = dayMinutes % 60;
                                    // With 105 minutes, hours is 1 and minutes is 45, giving "1
                                    // hour and 45 minutes". Exactly 120 gives "2 hours", and 1
                                    // gives "1 minute".
                                    String durationText = (dayMinutes == 0) ? "" :
                                                ((hours == 0) ? minutes + " minute" + ((minutes > 1) ? "s" : "") :
                                                 (minutes == 0) ? hours + " hour" + ((hours > 1) ? "s" : "") : hours + " hour" + ((hours > 1) ? "s" : "") + " and " + minutes + " minute" + ((minutes > 1) ? "s" : ""));

                                    messages.add("Activity " + taskName + " is running for " + durationText + ".");
                                 }
                              }

                              if (vibrate) vibration = true;
                           }
                        } else {
                           // A task with neither check-in nor check-out counts as zero minutes for
                           // the day, whatever its stored time is.
                           dayMinutes = 0;
                        }
                     }

                     // Limit alerts are checked for every task, running or not, whenever the
                     // enableAlerts preference is on.
                     if (enableAlerts) {
                        int duration = 0;
                        String interval;

                        // interval selects the period compared with min/max. Day uses dayMinutes, so
                        // it includes the offset and running time computed above.
                        switch (task.interval) {
                           case 1:
                              interval = " /week";
                              duration = Program.dataStore.weekDuration(task.id, intervalRelative);
                              break;
                           case 2:
                              interval = " /month";
                              duration = Program.dataStore.monthDuration(task.id, intervalRelative);
                              break;
                           case 3:
                              interval = " /year";
                              duration = Program.dataStore.yearDuration(task.id, intervalRelative);
                              break;
                           default:
                              interval = " /day";
                              duration = dayMinutes;
                              break;
                        }

                        boolean updateTask = false;

                        // A Pending alert needs all of these: the task is stopped, has a minimum,
                        // is below it for the interval, is active today, the reminder time has
                        // passed, and there has been no warning yet today. The lastWarning check
                        // is shared with Exceeded.
                        if (!task.isRunning() && minTime > 0 && duration < minTime && task.isActiveToday() && now.after(reminderTime) && (lastWarning == null || !DateUtils.isToday(lastWarning.getTime()))) {
                           updateTask = true;
                           showAlert(task, "Pending", "Min. duration is " + TimeFormat.formatDuration(minTime, false) + interval, R.drawable.ic_notif_limit, 1);
                        } else if (task.isRunning() && maxTime > 0 && duration > maxTime && (lastWarning == null || !DateUtils.isToday(lastWarning.getTime()))) {
                           // An Exceeded alert only fires for a running task whose interval total
                           // is above a set maximum, and only if the task has not been warned
                           // today.
                           updateTask = true;
                           showAlert(task, "Exceeded", "Max. duration is " + TimeFormat.formatDuration(maxTime, false) + interval, R.drawable.ic_notif_limit, 2);
                        }

                        // Saving the warning time limits each task to one Pending or Exceeded
                        // alert per calendar day.
                        if (updateTask) {
                           task.lastWarningDate = now;
                           Program.dataStore.updateTask(task);
                        }
                     }
                  }
               }

               if (vibration) {
                  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                  // The pattern starts at once, vibrates 300 ms, pauses 200 ms and vibrates 300 ms
                  // again. The -1 repeat index plays it only once.
                  long[] pattern = {0, 300, 200, 300};
                  v.vibrate(pattern, -1);
               }

               AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

               boolean silent;
               // Silent and vibrate-only ringer modes suppress the beep and the speech. Vibration
               // has already been triggered above, whatever the ringer mode is.
               switch (audioManager.getRingerMode()) {
                  case AudioManager.RINGER_MODE_SILENT:
                  case AudioManager.RINGER_MODE_VIBRATE:
                     silent = true;
                     break;
                  default:
                     silent = false;
               }

               if (!silent) {
                  if (playAudio)
                     SoundPlayer.play(this, R.raw.beep_sound);
                  if (messages.size() > 0)
                     (new Speaker(getApplicationContext())).speakAll(messages);
               }

            } catch (Exception e) {
               // Any failure in the check is logged and reported through Mint instead of being
               // thrown out of the worker thread. The alerts already shown stay in place.
               Log.e("Time Balance", "Error in ReminderService", e);
               Mint.logException(e);
            } finally {
               // The cursor is closed on both success and failure.
               if (tasks != null) tasks.close();
            }

         } else if ("com.talvenor.timebalance.action.SHOW_TASK_REMINDER".equals(action)) {
            // A missing extra gives id 0.
            int taskId = intent.getIntExtra("taskId", 0);

            Task task = Program.dataStore.getTask(taskId);

            // A reminder is shown only for an enabled task that is stopped and active today and
            // has a reminder time. Otherwise the intent is ignored.
            if (task != null && task.enabled) {
               if (!task.isRunning()) {
                  if (task.isActiveToday() && task.reminderTime != null) {
                     showAlert(task, "Reminder", "Scheduled for " + task.reminderTime, R.drawable.ic_notif_reminder, 0);
                  }
               }
            }
         }
      }
   }

   // alertReason: 0 = reminder, 1 = pending, 2 = exceeded
   private void showAlert(Task task, String event, String message, int iconId, int alertReason) {
      // When the enableAlarms preference is on, a full alarm screen replaces the notification. The
      // final ALERT broadcast is sent in both cases.
      if (Program.preferences.getBoolean("enableAlarms", false)) {
         Intent alarmIntent = new Intent(this, AlarmActivity.class);
         alarmIntent.putExtra("event", event);
         alarmIntent.putExtra("message", message);
         alarmIntent.putExtra("taskId", task.id);
         alarmIntent.putExtra("alertType", alertReason);
         // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
         alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         getApplicationContext().startActivity(alarmIntent);
      } else {
         NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

         builder.setSubText("Time Balance");
         builder.setContentTitle(event + ": " + task.name);
         builder.setContentText(message);
         builder.setSmallIcon(iconId);

         Bitmap bitmap = IconLoader.loadIcon(this, task.iconId);

         // On Lollipop and later the task icon is passed through IconLoader.toAdaptiveIcon;
         // earlier versions get the raw bitmap.
         builder.setLargeIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? IconLoader.toAdaptiveIcon(bitmap) : bitmap);

         // DEFAULT_ALL takes the system default sound, vibration and lights for the notification.
         builder.setDefaults(Notification.DEFAULT_ALL);

         // Tapping the notification dismisses it.
         builder.setAutoCancel(true);

         NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

         Intent actionIntent;
         PendingIntent actionPendingIntent;
         NotificationCompat.Action action;

         // Main intent
         Intent mainIntent = new Intent(this, MainActivity.class);
         // FLAG_UPDATE_CURRENT keeps any earlier pending intent matching this one, so every
         // notification's tap target stays live.
         builder.setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

         // Start button
         if (alertReason == 1 || alertReason == 0) {
            // Pending and reminder alerts offer Start and Postpone buttons. Exceeded alerts offer
            // Stop instead.
            actionIntent = new Intent(this, ServiceReceiver.class);
            actionIntent.setAction("com.talvenor.timebalance.action.START_ACTIVITY");
            // The task-specific data URI makes each task's intent distinct for PendingIntent
            // matching, because extras alone are not compared.
            actionIntent.setData(Uri.parse("taskId:" + task.id));
            actionIntent.putExtra("taskId", task.id);
            // FLAG_CANCEL_CURRENT cancels a matching earlier pending intent and creates a new one
            // with the current extras.
            actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            action = new NotificationCompat.Action.Builder(R.drawable.ic_notif_start, "Start", actionPendingIntent).build();
            builder.addAction(action);
            wearableExtender.addAction(action);

            // Postpone button
            actionIntent = new Intent(this, ServiceReceiver.class);
            actionIntent.setAction("com.talvenor.timebalance.action.POSTPONE_TASK_REMINDER");
            actionIntent.setData(Uri.parse("taskId:" + task.id));
            actionIntent.putExtra("taskId", task.id);
            // Request code 1 and its own action keep Postpone apart from Start for the same task.
            actionPendingIntent = PendingIntent.getBroadcast(this, 1, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            action = new NotificationCompat.Action.Builder(R.drawable.ic_notif_postpone, "Postpone", actionPendingIntent).build();
            builder.addAction(action);
            wearableExtender.addAction(action);
         }

         // Stop button
         if (alertReason == 2) {
            actionIntent = new Intent(this, ServiceReceiver.class);
            actionIntent.setAction("com.talvenor.timebalance.action.STOP_ACTIVITY");
            actionIntent.setData(Uri.parse("taskId:" + task.id));
            actionIntent.putExtra("taskId", task.id);
            // Stop shares request code 0 with Start, but the different action keeps the two
            // pending intents separate.
            actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            action = new NotificationCompat.Action.Builder(R.drawable.ic_notif_stop, "Stop", actionPendingIntent).build();
            builder.addAction(action);
            wearableExtender.addAction(action);
         }

         // The same actions are added to the wearable extender, so they also appear on a paired
         // watch.
         wearableExtender.extend(builder);

         Notification n = builder.build();

         // The notification id is derived from the task id, so a new alert for the same task
         // replaces that task's earlier notification.
         NotificationManagerCompat.from(this).notify(375000 + task.id, n);
      }

      // Listeners receive the task name and message for every alert, whether an alarm screen or a
      // notification was used.
      Intent broadcast = new Intent("com.talvenor.timebalance.event.ALERT");
      broadcast.putExtra("taskName", task.name);
      broadcast.putExtra("message", message);

      sendBroadcast(broadcast);
   }
}
