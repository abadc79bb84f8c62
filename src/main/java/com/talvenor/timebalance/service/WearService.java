/*
 * Answers messages from a paired watch over the Wearable APIs. Requests for the task list or a
 * single task read today's tasks from the data store, convert each row into a TaskInfo, and write
 * the result as data items for the watch. Start, stop and adjust messages become app broadcasts
 * that carry the task id. The Google API client and the chosen node id are kept in fields across
 * messages, and ensureConnected must succeed before any data item is written.
 */
package com.talvenor.timebalance.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvenor.timebalance.ui.Program;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Provides synchronization between the Android device and a smart watch.
 * Communication is carried out using the Wearable Data API via Google Play Services.
 */
public class WearService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

   /**
    * Cached after the first successful node lookup; it stays null while no watch is connected.
    */
   private String nodeId;
   /**
    * Built lazily by ensureConnected and disconnected in onDestroy.
    */
   private GoogleApiClient apiClient;

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Only a connected client is disconnected; a client that was never created needs no cleanup.
      if (apiClient != null && apiClient.isConnected()) {
         apiClient.disconnect();
      }
      super.onDestroy();
   }

   /**
    * Connection callbacks are left empty because ensureConnected waits for the connection with
    * blockingConnect.
    */
   @Override
   public final void onConnectionSuspended(int cause) {
   }

   @Override
   public final void onConnected(Bundle bundle) {
   }

   @Override
   public final void onConnectionFailed(ConnectionResult result) {
      Log.w("TimeBalance", "Watch connection failed: " + result.toString());
   }

   /**
    * Returns true once a node id is known. The connect call blocks the calling thread for up to 30
    * seconds.
    */
   private boolean ensureConnected() {
      if (apiClient == null) {
         apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
      }

      apiClient.blockingConnect(30, TimeUnit.SECONDS);

      // The node lookup runs only until one is found. A null result leaves nodeId unset, so the
      // next call searches again.
      if (nodeId == null) {
         List<Node> nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes();

         String id = null;

         if (nodes != null) {
            // Prefer a nearby node, otherwise take the last one
            for (Node node : nodes) {
               // Each node overwrites id, so without a nearby node the last node in the list is
               // used.
               id = node.getId();
               if (node.isNearby()) {
                  break;
               }
            }
         }

         nodeId = id;
      }

      return nodeId != null;
   }

   @Override
   public void onMessageReceived(MessageEvent messageEvent) {
      // The path selects the request. For the start, stop and adjust paths the payload is the task
      // id as text.
      String path = messageEvent.getPath();
      byte[] data = messageEvent.getData();

      if ("/tasklist".equals(path)) {
         if (ensureConnected()) {
            // An argument of 0 loads every task for today.
            List<TaskInfo> taskList = loadTasks(0);

            PutDataMapRequest putRequest = PutDataMapRequest.create("/tasklist");

            DataMap map = putRequest.getDataMap();
            // The timestamp makes each put carry new content, so the watch receives the item again
            // even when the task data has not changed.
            map.putLong("time", (new Date()).getTime());

            ArrayList<DataMap> items = new ArrayList<>();

            for (TaskInfo info : taskList) {
               DataMap item = new DataMap();
               putTaskInfo(item, info);
               items.add(item);
            }

            map.putDataMapArrayList("items", items);

            PutDataRequest request = putRequest.asPutDataRequest();
            // await blocks until the Data API has accepted the item.
            Wearable.DataApi.putDataItem(apiClient, request).await();
         }
      } else if ("/task".equals(path)) {

         // The payload is the decimal task id, for example "12".
         int taskId = Integer.parseInt(new String(data));

         if (ensureConnected()) {
            List<TaskInfo> taskList = loadTasks(taskId);

            // Nothing is sent when the id matches no task of today.
            if (!taskList.isEmpty()) {
               PutDataMapRequest putRequest = PutDataMapRequest.create("/task");
               DataMap map = putRequest.getDataMap();
               map.putLong("time", (new Date()).getTime());

               TaskInfo info = taskList.get(0);
               putTaskInfo(map, info);

               PutDataRequest request = putRequest.asPutDataRequest();
               Wearable.DataApi.putDataItem(apiClient, request).await();
            }
         }
      } else if ("/start".equals(path) && data != null) {
         // Each control message becomes a broadcast, and the app's receivers act on the task.
         int taskId = Integer.parseInt(new String(data));

         Intent intent = new Intent("com.talvenor.timebalance.action.START_ACTIVITY");
         intent.putExtra("taskId", taskId);
         sendBroadcast(intent);
      } else if ("/stop".equals(path) && data != null) {
         int taskId = Integer.parseInt(new String(data));

         Intent intent = new Intent("com.talvenor.timebalance.action.STOP_ACTIVITY");
         intent.putExtra("taskId", taskId);
         sendBroadcast(intent);
      } else if ("/adjust".equals(path) && data != null) {
         String s = new String(data);
         // The payload has the form "id|minutes"; for example, "12|90" gives task 12 and time 90.
         int taskId = Integer.parseInt(s.substring(0, s.indexOf("|")));
         int time = Integer.parseInt(s.substring(s.indexOf("|") + 1));

         Intent intent = new Intent("com.talvenor.timebalance.action.SET_ACTIVITY_DURATION");
         intent.putExtra("taskId", taskId);
         intent.putExtra("time", time);
         sendBroadcast(intent);
      }

   }

   /**
    * Returns today's tasks in the order set by the listOrder preference. A taskId of 0 or less
    * returns all of them, otherwise only the matching task. On any error it returns the rows
    * collected so far.
    */
   private List<TaskInfo> loadTasks(int taskId) {
      List<TaskInfo> taskList = new ArrayList<TaskInfo>();
      Cursor tasks = null;
      try {
         int sortBy = Integer.parseInt(Program.preferences.getString("listOrder", "0"));

         tasks = Program.dataStore.queryTasksForDay(new Date(), true, 0, true, sortBy);


         while (tasks.moveToNext()) {
            TaskInfo info = new TaskInfo();
            info.taskId = tasks.getInt(tasks.getColumnIndex("_id"));
            info.taskName = tasks.getString(tasks.getColumnIndex("name"));
            info.iconRes = tasks.getShort(tasks.getColumnIndex("icon"));
            info.minTime = tasks.getShort(tasks.getColumnIndex("min_time"));
            info.maxTime = tasks.getShort(tasks.getColumnIndex("max_time"));

            // Names are shortened to their first 20 characters for the watch.
            if (info.taskName.length() > 20) {
               info.taskName = info.taskName.substring(0, 20);
            }

            Date inTime = parseDate(tasks.getString(tasks.getColumnIndex("check_in")));
            Date outTime = parseDate(tasks.getString(tasks.getColumnIndex("check_out")));
            int time = tasks.getInt(tasks.getColumnIndex("time"));
            int timeOffset = tasks.getInt(tasks.getColumnIndex("timeOffset"));

            short minutes = 0;

            Date now = new Date();
            boolean isRunning = false;

            // A task counts as running only if it is checked in today without a check-out; an open
            // check-in from an earlier day uses just the stored time.
            if (outTime == null && inTime != null) {
               // Running
               if (DateUtils.isToday(inTime.getTime()) && DateUtils.isToday(now.getTime())) {
                  isRunning = true;
                  // Example: check-in 09:00, now 10:15 and time 30 give 75 + 30 = 105 minutes.
                  minutes = (short) ((int) ((now.getTime() - inTime.getTime()) / 1000L / 60L) + time);
               } else {
                  minutes = (short) time;
               }
            } else {
               minutes = (short) time;
            }

            // The offset is added in every case; with 105 minutes and an offset of -5 the watch
            // shows 100.
            info.timeMinutes = (short) (minutes + timeOffset);
            info.running = isRunning;

            if (taskId <= 0 || info.taskId == taskId)
               taskList.add(info);
         }
         // The close runs only on the success path.
         tasks.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return taskList;
   }

   /**
    * Writes one task under the keys the watch reads. The same keys are used for a list item and
    * for a single /task item.
    */
   private static void putTaskInfo(DataMap map, TaskInfo info) {
      map.putInt("id", info.taskId);
      map.putString("name", info.taskName);
      map.putInt("time", info.timeMinutes);
      map.putInt("minTime", info.minTime);
      map.putInt("maxTime", info.maxTime);
      map.putInt("icon", info.iconRes);
      map.putBoolean("isRunning", info.running);
   }

   /**
    * Parses text as "yyyy-MM-dd HH:mm" in the default locale. Null or unparsable text returns
    * null, which the caller treats as no check-in or check-out.
    */
   private static Date parseDate(String text) {
      Date date = null;
      String format = "yyyy-MM-dd HH:mm";

      if (text != null) {
         try {
            date = new SimpleDateFormat(format).parse(text);
         } catch (ParseException ignored) {
         }
      }

      return date;
   }

   /**
    * Holds one task row in the shape sent to the watch. The times are in minutes, and timeMinutes
    * already includes the running time and the offset.
    */
   private final class TaskInfo {
      int taskId;
      String taskName;
      int iconRes;
      int timeMinutes;
      int minTime;
      int maxTime;
      boolean running;
   }
}
