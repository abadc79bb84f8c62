/*
 * Tests the broadcasts that start, stop, toggle and adjust timers and that schedule reminder,
 * check and sync alarms. It also provides the helpers RemindersTest and WearTest reuse. Static
 * builders insert tasks and daily logs into Program.dataStore, date helpers work relative to
 * today, and instance readers turn notifications, sent broadcasts and scheduled alarms into short
 * strings for compact assertions. Each test inserts tasks, sends an action with send(), idles the
 * main looper and reads state back through get(), on() and minutes(). syncClock must run before
 * any day check based on the framework clock.
 */
package com.talvenor.timebalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.talvenor.timebalance.model.*;
import com.talvenor.timebalance.receiver.ServiceReceiver;
import com.talvenor.timebalance.ui.Program;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.*;
import java.util.*;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	/**
	 * Prefix of every app action; sent() and scheduled() strip it again by cutting everything up
	 * to the last dot.
	 */
	static final String ACT = "com.talvenor.timebalance.action.";
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The shadow alarm manager lists the alarms the app scheduled, which scheduled() reads.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before // the framework's clock (DateUtils.isToday) starts in 1970 under Robolectric
	public void syncClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/**
	 * The callback runs before the insert, so fields set there are stored; callers then rely on
	 * insertTask having filled in t.id.
	 */
	static Task task(String name, Date in, Date out, Consumer<Task> set) {
		Task t = new Task();
		t.name = name;
		t.checkInDate = in;
		t.checkOutDate = out;
		if (set != null)
			set.accept(t);
		Program.dataStore.insertTask(t);
		return t;
	}

	/**
	 * Reads the stored task again, because broadcasts change the stored copy and not the Task
	 * object a test holds.
	 */
	static Task get(Task t) {
		return Program.dataStore.getTask(t.id);
	}

	public static void log(Task t, Date day, int minutes) {
		DailyLog l = new DailyLog();
		l.taskId = t.id;
		l.day = day;
		l.minutes = minutes;
		Program.dataStore.saveLog(l);
	}

	/**
	 * at(-1, 22, 0) is yesterday at 22:00 in the default time zone.
	 */
	static Date at(int days, int hour, int minute) {
		return Date.from(LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}

	// n minutes ago at a whole minute, but not before today's midnight
	static Date ago(int n) {
		Date d = new Date(System.currentTimeMillis() / 60000 * 60000 - n * 60000L);
		return d.before(at(0, 0, 0)) ? at(0, 0, 0) : d;
	}

	/**
	 * Whole minutes, truncated, so callers compare with a tolerance of one minute.
	 */
	static int since(Date d) {
		return (int) ((System.currentTimeMillis() - d.getTime()) / 60000);
	}

	/**
	 * An explicit intent targets ServiceReceiver directly; otherwise the manifest's intent filters
	 * must route it. A null task is sent as taskId 0, and the idle lets the receiver run before
	 * returning.
	 */
	void send(String action, Task t, boolean explicit) {
		Intent i = new Intent(ACT + action).putExtra("taskId", t == null ? 0 : t.id);
		app.sendBroadcast(explicit ? i.setClass(app, ServiceReceiver.class) : i);
		ShadowLooper.idleMainLooper();
	}

	// broadcasts as ACTION:taskId, then the component or the alert's name
	List<String> sent() {
		List<String> list = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			list.add(i.getAction().replaceAll(".*\\.", "") + ":" + i.getIntExtra("taskId", 0)
				+ (i.getComponent() == null ? Objects.toString(i.getStringExtra("taskName"), "") : i.getComponent().getShortClassName()));
		return list;
	}

	/**
	 * Returns null when nothing is posted under the id; otherwise it gives ticker|title|text|
	 * followed by each action title and a comma.
	 */
	String note(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		if (n == null)
			return null;
		String s = n.tickerText + "|" + n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT) + "|";
		for (Notification.Action a : n.actions)
			s += a.title + ",";
		return s;
	}

	/**
	 * Each alarm becomes ACTION:taskId/intervalMs, with an interval of 0 for a one-shot alarm; the
	 * set makes tests independent of alarm order.
	 */
	Set<String> scheduled() {
		Set<String> set = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			set.add(i.getAction().replaceAll(".*\\.", "") + ":" + i.getIntExtra("taskId", 0) + "/" + a.getIntervalMs());
		}
		return set;
	}

	static boolean on(Task t) {
		return get(t).isRunning();
	}

	static int minutes(Task t) {
		return Program.dataStore.getLog(t.id, new Date()).minutes;
	}

	@Test // START via the manifest stops the other timer, logs it, shows Started with Stop; that Stop logs, follows up with -1; a second STOP adds nothing
	public void startAndStopFromNotification() throws Exception {
		// Older was stopped yesterday; Other has been running 30 minutes with 10 logged.
		Task older = task("Older", at(-1, 9, 0), at(-1, 10, 0), null), other = task("Other", ago(30), null, null);
		Task work = task("Work", null, null, t -> t.followUpTaskId = -1);
		log(other, new Date(), 10);
		send("START_ACTIVITY", work, false);
		assertTrue(on(work) && !on(other));
		// Stopping Other adds its running minutes to the 10 already logged, within one minute.
		assertEquals(10 + since(other.checkInDate), minutes(other), 1);
		assertEquals("Started: Work|Work|Tap to open Time Balance|Stop,", note(376000 + work.id));
		assertTrue(sent().contains("APPWIDGET_UPDATE:" + work.id + ".ui.widget.TaskWidget"));
		assertTrue(sent().indexOf("ACTIVITY_STARTED:" + work.id) > sent().indexOf("ACTIVITY_STOPPED:" + other.id));

		// Work is made to look as if it had been running 20 minutes with 10 logged, so the Stop
		// action has a known amount to add.
		work = get(work);
		work.checkInDate = ago(20);
		Program.dataStore.updateTask(work);
		log(work, new Date(), 10);
		shadowOf(nm).getNotification(376000 + work.id).actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		// With followUpTaskId -1, stopping Work restarts Other, the timer this start stopped,
		// while Older stays stopped.
		assertTrue(!on(work) && on(other) && !on(older));
		assertEquals(10 + since(work.checkInDate), minutes(work), 1);
		assertNull(note(376000 + work.id));
		assertTrue(sent().lastIndexOf("ACTIVITY_STARTED:" + other.id) > sent().indexOf("ACTIVITY_STOPPED:" + work.id));
		// A second STOP on a stopped task must leave the log unchanged.
		int logged = minutes(work);
		send("STOP_ACTIVITY", work, false);
		assertEquals(logged, minutes(work));
	}

	@Test // TOGGLE stops a running activity and starts its follow-up id; multipleTimers; no notification when off; SET_ACTIVITY_DURATION
	public void toggleMultipleTimersAndSetDuration() {
		// Work has run one minute, and its follow-up is Next.
		Task next = task("Next", null, null, null), work = task("Work", ago(1), null, t -> t.followUpTaskId = next.id);
		send("TOGGLE_ACTIVITY", work, true);
		assertTrue(!on(work) && on(next));
		// With multipleTimers on, starting Work leaves Next running; startNotification off
		// suppresses the Started notification.
		Program.preferences.edit().putBoolean("multipleTimers", true).putBoolean("startNotification", false).commit();
		send("TOGGLE_ACTIVITY", work, true);
		assertTrue(on(work) && on(next));
		assertNull(note(376000 + work.id));

		// With an offset of 15, setting the duration to 90 stores 90 − 15 = 75 logged minutes.
		work.startOffsetMinutes = 15;
		Program.dataStore.updateTask(work);
		app.sendBroadcast(new Intent(ACT + "SET_ACTIVITY_DURATION").putExtra("taskId", work.id).putExtra("time", 90));
		ShadowLooper.idleMainLooper();
		assertEquals(75, minutes(work));
		assertTrue(sent().contains("ACTIVITY_MODIFIED:" + work.id));
	}

	@Test // SCHEDULE_TASK_REMINDER daily (tomorrow when passed), POSTPONE in an hour keeps it, null cancels it; SYNC_FIT
	public void reminderAlarmsAndFitSync() {
		Task work = task("Work", null, null, null);
		// 00:00 today has already passed, so the daily alarm first fires at tomorrow's midnight
		// and repeats every 86400000 ms.
		app.sendBroadcast(new Intent(ACT + "SCHEDULE_TASK_REMINDER").setClass(app, ServiceReceiver.class).putExtra("taskId", work.id).putExtra("reminderTime", "00:00"));
		ShadowLooper.idleMainLooper();
		assertEquals(Set.of("SHOW_TASK_REMINDER:" + work.id + "/86400000"), scheduled());
		assertEquals(at(1, 0, 0).getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		nm.notify(375000 + work.id, new Notification());
		send("POSTPONE_TASK_REMINDER", work, true);
		assertEquals(0, shadowOf(nm).size());
		// Postponing adds a one-shot alarm and keeps the daily one, so there are two.
		assertEquals(2, scheduled().size());
		// send() puts no reminderTime extra, so this cancels the daily alarm and leaves only the
		// postponed one, due in about an hour.
		send("SCHEDULE_TASK_REMINDER", work, true);
		assertEquals(Set.of("SHOW_TASK_REMINDER:" + work.id + "/0"), scheduled());
		assertEquals(System.currentTimeMillis() + 3600000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);

		send("SYNC_FIT", null, true);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(".service.FitSyncService" + ACT + "SYNC_FIT", i.getComponent().getShortClassName() + i.getAction());
	}

	@Test // BOOT_COMPLETED: checks, Fit sync, enabled reminders, Started notifications back; SCHEDULE_SERVICES: checks and Fit sync
	public void bootAndScheduleServices() {
		Task reminded = task("Reminded", null, null, t -> t.reminderTime = "00:00"), running = task("Running", ago(5), null, null);
		task("Disabled", null, null, t -> { t.reminderTime = "00:00"; t.enabled = false; });
		// BOOT_COMPLETED is sent implicitly, so only the manifest routes it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The duration check repeats every 600000 ms (10 minutes) and the Fit sync every 3600000
		// ms (one hour).
		String check = "CHECK_DURATIONS:0/600000", fit = "SYNC_FIT:0/3600000";
		// The disabled task's reminder is not scheduled, and the running task's Started
		// notification is posted again.
		assertEquals(Set.of(check, fit, "SHOW_TASK_REMINDER:" + reminded.id + "/86400000"), scheduled());
		assertEquals("Started: Running|Running|Tap to open Time Balance|Stop,", note(376000 + running.id));

		// Clearing every alarm first shows that SCHEDULE_SERVICES itself adds back the check and
		// the sync, and nothing else.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
		app.sendBroadcast(new Intent(ACT + "SCHEDULE_SERVICES").setClass(app, ServiceReceiver.class));
		ShadowLooper.idleMainLooper();
		assertEquals(Set.of(check, fit), scheduled());
	}
}
