/*
 * Tests the phone side of the watch link. Messages from the watch enter through Wearable.receive
 * as if delivered through the manifest, and what the app sends back collects in Wearable's static
 * lists of nodes, messages and data items, which the tests inspect. The nodes list decides which
 * watch, if any, receives data. Activity broadcasts turn into messages that may arrive from
 * another thread, so broadcast() polls for them. The last test drives AdjustActivity's
 * press-and-hold stepping by advancing the main looper's clock.
 */
package com.talvenor.timebalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.wearable.*;
import com.talvenor.timebalance.model.*;
import com.talvenor.timebalance.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    /**
     * The Wearable lists are static, so clearing them gives each test no nodes, messages or data
     * items to start with.
     */
    @Before // the framework's clock (DateUtils.isToday) starts in 1970 under Robolectric
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Wearable.nodes.clear();
        Wearable.messages.clear();
        Wearable.dataItems.clear();
    }

    private static Task task(String name, boolean enabled) {
        Task t = new Task();
        t.name = name;
        t.enabled = enabled;
        Program.dataStore.insertTask(t);
        return t;
    }

    /**
     * The payload is String.valueOf(data) as bytes, or null when there is no data, and it always
     * comes from node "n1".
     */
    private static void send(String path, Object data) throws Exception { // from the watch, through the manifest as Play services delivers it
        Wearable.receive(RuntimeEnvironment.getApplication(), new MessageEvent(path, data == null ? null : String.valueOf(data).getBytes(), "n1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s) until the expected count of messages arrives,
     * then asserts the exact count.
     */
    private static void broadcast(String action, int taskId, int messages) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.talvenor.timebalance.action." + action).putExtra("taskId", taskId));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && Wearable.messages.size() < messages; i++) Thread.sleep(10);
        assertEquals(messages, Wearable.messages.size());
    }

    @Test // running 10 min (from midnight if earlier) + 30 logged + 5 offset
    public void tasklistAndTaskPutDataItems() throws Exception {
        Task a = task("Reading a very long book", true);
        task("Other", true);
        task("Hidden", false);
        Calendar c = Calendar.getInstance();
        // in is the current time floored to a minute, minus 10 minutes, but never before today's
        // midnight.
        long now = c.getTimeInMillis(), in = Math.max(now / 60000 * 60000 - 600000,
                new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).getTimeInMillis());
        a.checkInDate = new Date(in);
        a.startOffsetMinutes = 5;
        a.minMinutes = 60;
        a.maxMinutes = 90;
        a.iconId = 3;
        Program.dataStore.updateTask(a);
        TimersTest.log(a, new Date(), 30);

        // With no node known, a tasklist request produces no data item.
        send("/tasklist", null);
        assertTrue(Wearable.dataItems.isEmpty());
        Wearable.nodes.add(new Node("n1", true));
        send("/tasklist", null);
        PutDataRequest list = Wearable.dataItems.get(0);
        assertEquals("/tasklist", list.path);
        assertTrue((Long) list.dataMap.get("time") >= now);
        List<DataMap> items = (List<DataMap>) list.dataMap.get("items");
        // The disabled task Hidden is left out, so two items remain.
        assertEquals(2, items.size());
        DataMap item = items.get(0);
        // Subtracts the 30 logged and 5 offset minutes and the running minutes; 0 or 1 is accepted
        // because a minute may tick during the test.
        int time = (Integer) item.get("time") - 35 - (int) ((now - in) / 60000);
        assertTrue(time == 0 || time == 1);
        // The name is cut to 20 characters, "Reading a very long ".
        assertEquals(Arrays.asList(a.id, "Reading a very long ", 60, 90, 3, true),
                Arrays.asList(item.get("id"), item.get("name"), item.get("minTime"), item.get("maxTime"), item.get("icon"), item.get("isRunning")));
        assertEquals(false, items.get(1).get("isRunning"));

        send("/task", a.id);
        assertEquals("/task", Wearable.dataItems.get(1).path);
        assertEquals(item.get("time"), Wearable.dataItems.get(1).dataMap.get("time"));
        // An unknown id produces no data item.
        send("/task", 9999);
        assertEquals(2, Wearable.dataItems.size());
    }

    @Test
    public void startAdjustStopActWithoutANode() throws Exception {
        int id = task("Reading", true).id;
        send("/start", id);
        assertTrue(Program.dataStore.getTask(id).isRunning());
        // The payload "id|45" sets today's logged minutes to 45.
        send("/adjust", id + "|45");
        assertEquals(45, Program.dataStore.getLog(id, new Date()).minutes);
        send("/stop", id);
        assertFalse(Program.dataStore.getTask(id).isRunning());
        assertTrue(Wearable.dataItems.isEmpty());
    }

    @Test
    public void eventsReachTheNearbyNode() throws Exception {
        int id = task("Reading", true).id;
        // Only "near" is marked nearby; each broadcast must add exactly one message, sent to it.
        for (String n : new String[] { "far", "near", "last" }) Wearable.nodes.add(new Node(n, n.equals("near")));
        broadcast("START_ACTIVITY", id, 1);
        broadcast("SET_ACTIVITY_DURATION", id, 2);
        broadcast("STOP_ACTIVITY", id, 3);
        for (int i = 0; i < 3; i++) {
            MessageEvent m = Wearable.messages.get(i);
            assertEquals(i == 0 ? "/start" : "/refresh", m.path);
            // The start message carries "id|name", while duration changes and stops send /refresh
            // with the id alone.
            assertEquals(i == 0 ? id + "|Reading" : "" + id, new String(m.data));
            assertEquals("near", m.nodeId);
        }
    }

    @Test
    public void eventsWithoutANearbyNodeReachTheLastOne() throws Exception {
        // With no nearby node, events go to the last node in the list.
        Wearable.nodes.add(new Node("first", false));
        Wearable.nodes.add(new Node("last", false));
        broadcast("START_ACTIVITY", task("Reading", true).id, 1);
        assertEquals("last", Wearable.messages.get(0).nodeId);
    }

    private static void hold(Activity activity, int id, long millis, int end) {
        // Presses the button, advances the main looper by millis while it is held, releases it
        // with end (UP or CANCEL), then idles one more second so no pending step is left.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test // holding − 1 s from 2 stops at 0; holding + 250 ms steps at 0, 100 and 200 ms; a cancelled touch stops too
    public void adjustStepsWhileHeldAndReturnsTheTime() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AdjustActivity.class).putExtra("taskName", "Reading").putExtra("time", 2).putExtra("taskId", 7);
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, launch).setup().get();
        TextView time = activity.findViewById(R.id.tvTime);
        assertEquals("Reading", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        assertEquals("2m", time.getText().toString());
        // Holding minus for one second from 2 stops at 0 and goes no lower.
        hold(activity, R.id.btnSubtract, 1000, MotionEvent.ACTION_UP);
        assertEquals("0m", time.getText().toString());
        // A 50 ms hold steps once, at 0 ms, and the cancel stops further steps: 0 to 1.
        hold(activity, R.id.btnAdd, 50, MotionEvent.ACTION_CANCEL);
        assertEquals("1m", time.getText().toString());
        // A 150 ms hold steps at 0 and 100 ms: 1 to 3.
        hold(activity, R.id.btnAdd, 150, MotionEvent.ACTION_UP);
        assertEquals("3m", time.getText().toString());
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(Activity.RESULT_OK, 3, "Reading", 7, true), Arrays.asList(shadowOf(activity).getResultCode(),
                result.getIntExtra("time", 0), result.getStringExtra("taskName"), result.getIntExtra("taskId", 0), activity.isFinishing()));

        // A second activity from the same intent checks that Cancel returns RESULT_CANCELED and
        // finishes.
        AdjustActivity cancel = Robolectric.buildActivity(AdjustActivity.class, launch).setup().get();
        cancel.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertTrue(cancel.isFinishing());
    }
}
