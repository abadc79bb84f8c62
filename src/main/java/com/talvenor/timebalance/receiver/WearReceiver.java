/*
 * Forwards the task events broadcast by ServiceReceiver to a connected Wear device as Wearable
 * messages: a start sends "/start" with the task id and name, and a stop or a duration change
 * sends "/refresh" with the id. onReceive picks the path and payload, sendMessageToWatch builds a
 * GoogleApiClient on first use and sends on a new thread, and findNodeId chooses the target node,
 * preferring one marked nearby. The client and the node id are kept in fields of the receiver
 * object and reused by later sends through it; the connection callbacks only log failures.
 */
package com.talvenor.timebalance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.ui.Program;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearReceiver
    extends BroadcastReceiver
    implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null)
      return;

    String action = intent.getAction();

    // The watch gets "/start" with "<id>|<name>" encoded in the platform default charset; nothing
    // is sent for an unknown task id.
    if ("com.talvenor.timebalance.event.ACTIVITY_STARTED".equals(action)) {
      int taskId = intent.getIntExtra("taskId", 0);
      Task task = Program.dataStore.getTask(taskId);

      if (task != null)
        sendMessageToWatch(context, "/start",
            (taskId + "|" + task.name).getBytes());
      return;
    }
    // Stops and duration edits both send "/refresh" with only the id as text; a missing extra
    // sends "0".
    if ("com.talvenor.timebalance.event.ACTIVITY_STOPPED".equals(action) ||
        "com.talvenor.timebalance.event.ACTIVITY_MODIFIED".equals(action)) {
      int taskId = intent.getIntExtra("taskId", 0);

      sendMessageToWatch(context, "/refresh",
          Integer.toString(taskId).getBytes());
    }
  }

  private void sendMessageToWatch(final Context context, final String path,
      final byte[] data) {
    // Building the client, looking up the node and sending all run on a new thread, so onReceive
    // returns without waiting for them.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The client is created once per receiver object and reused by later sends through it.
        if (apiClient == null) {
          apiClient = new GoogleApiClient.Builder(context)
            .addApi(Wearable.API)
            .addConnectionCallbacks(WearReceiver.this)
            .addOnConnectionFailedListener(WearReceiver.this)
            .build();
        }
        apiClient.a(TimeUnit.MILLISECONDS);
        // A null nodeId means no connected node was found; it is looked up again on the next send,
        // and while it stays null the message is dropped.
        if (nodeId == null)
          nodeId = findNodeId(apiClient);
        if (nodeId != null)
          Wearable.MessageApi.sendMessage(apiClient, nodeId, path, data).a();
      }
    }).start();
  }

  private static String findNodeId(GoogleApiClient apiClient) {
    NodeApi.GetConnectedNodesResult getConnectedNodesResult =
        Wearable.NodeApi
            .getConnectedNodes(apiClient).a();
    // A null or empty node list yields null.
    List<Node> connectedNodes = getConnectedNodesResult.getNodes();
    String bestNodeId = null;
    // Prefer a nearby node, else take the last one listed
    if (connectedNodes != null) {
      for (Node node : connectedNodes) {
        bestNodeId = node.getId();
        if (node.isNearby()) {
          return bestNodeId;
        }
      }
    }
    return bestNodeId;
  }

  /**
   * Connection success and suspension need no handling here.
   */
  @Override
  public void onConnected(Bundle bundle) {
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Failures are only logged under the TimeBalance tag; the cached fields are left as they are.
    Log.w("TimeBalance", "Watch connection failed: " +
        connectionResult.toString());
  }

  /**
   * Filled in by sendMessageToWatch from its background thread.
   */
  private String nodeId;
  private GoogleApiClient apiClient;
}
