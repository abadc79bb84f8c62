/*
 * Exercises the reminder and duration-check paths of the app under Robolectric. Each test inserts
 * tasks and daily logs with TimersTest's static helpers, then triggers an action through run(),
 * which broadcasts it, starts ReminderService from the recorded start request and drains every
 * looper. It then reads back the notifications, broadcasts, alarms, media players, speech and
 * vibration that resulted. The shared TimersTest instance supplies the application, the
 * notification manager and string readers such as note(), sent() and scheduled(). setUp must run
 * first so the clock shows the real time of day and every media player created is recorded.
 */
package com.talvenor.timebalance;

import static com.talvenor.timebalance.TimersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.*;
import android.media.*;
import android.os.*;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.*;

import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.service.ReminderService;
import com.talvenor.timebalance.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	final TimersTest t = new TimersTest();
	/**
	 * Holds every shadow media player created during a test, in creation order; tests count it to
	 * tell whether another sound was played.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	final AudioManager audio = (AudioManager) t.app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Holds the day-of-week digits 1 to 7 with today's digit removed; on a Tuesday (Calendar value
	 * 3) it is "124567", so a task given these activeDays is not active today.
	 */
	final String notToday = "1234567".replace("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "");

	@Before
	public void setUp() {
		t.syncClock();
		// Gives every data source a default MediaInfo so the shadow players accept whatever sound
		// the app sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A non-zero ringing volume with the normal ringer mode is the state in which the sound
		// tests below expect beeps and speech.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	// ServiceReceiver starts ReminderService, which handles the intent on its worker thread
	void run(String action, Task task) {
		// The explicit broadcast reaches ServiceReceiver and idles the main looper, but the
		// service start is only recorded by the shadow application. So the next line builds
		// ReminderService from that recorded intent and delivers the start command itself.
		t.send(action, task, true);
		Robolectric.buildService(ReminderService.class, shadowOf(t.app).getNextStartedService()).create().startCommand(0, 1);
		// Idles every looper, including the service's worker thread, so the handled intent's
		// effects exist before the assertions read them.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}

	/**
	 * Commits synchronously so the code under test sees the value at once; a Boolean is stored as
	 * a boolean and any other value is cast to String.
	 */
	void prefs(String key, Object value) {
		SharedPreferences.Editor e = Program.preferences.edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	@Test // SHOW_TASK_REMINDER only for an enabled, stopped activity active today with a reminder time; its Start starts it
	public void taskReminderNotificationAndStart() throws Exception {
		Task read = task("Read", null, null, x -> x.reminderTime = "08:00");
		// Read comes last, and each of the other four breaks one condition: running, disabled, not
		// active today, or no reminder time.
		for (Task x : new Task[] { task("Running", ago(5), null, y -> y.reminderTime = "08:00"), task("Disabled", null, null, y -> { y.reminderTime = "08:00"; y.enabled = false; }),
				task("Resting", null, null, y -> { y.reminderTime = "08:00"; y.activeDays = notToday; }), task("None", null, null, null), read })
			run("SHOW_TASK_REMINDER", x);
		// The string has the form ticker|title|text| followed by each action title and a comma; a
		// null ticker appears as "null".
		assertEquals("null|Reminder: Read|Scheduled for 08:00|Start,Postpone,", t.note(375000 + read.id));
		// A count of one proves that none of the other four tasks got a notification.
		assertEquals(1, shadowOf(t.nm).size());
		assertTrue(t.sent().contains("ALERT:0Read"));
		// Firing the Start action's PendingIntent and idling the main looper lets the receiver
		// start the task and remove the reminder.
		shadowOf(t.nm).getNotification(375000 + read.id).actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(on(read));
		assertNull(t.note(375000 + read.id));
	}

	@Test // CHECK_DURATIONS: midnight roll-over; Pending/Exceeded per day, week, month, year; reminderTime; enableAlerts; once a day
	public void checkDurations() {
		// Alerts are off for the first pass, so only the midnight roll-over is checked.
		prefs("enableAlerts", false);
		// Both tasks were checked in yesterday at 22:00 and are still running; Closed is not
		// active today.
		Task carried = task("Carried", at(-1, 22, 0), null, null), closed = task("Closed", at(-1, 22, 0), null, x -> x.activeDays = notToday);
		Task over = task("Over", ago(10), null, x -> x.maxMinutes = 5), below = task("Zed", null, null, x -> x.minMinutes = 60);
		// Resting has a minimum but is not active today, so it must raise no Pending alert.
		task("Resting", null, null, x -> { x.minMinutes = 60; x.activeDays = notToday; });
		log(over, new Date(), 30);
		log(below, new Date(), 20);
		// Three tasks with intervals 1, 2 and 3 get 100 minutes logged 1, 8 and 40 days back; the
		// count of two notifications later shows that none of them alerts.
		for (int[] p : new int[][] { { 1, -1 }, { 2, -8 }, { 3, -40 } })
			log(task("Period " + p[0], null, null, x -> { x.minMinutes = 60; x.interval = p[0]; }), at(p[1], 12, 0), 100);
		run("CHECK_DURATIONS", null);
		assertEquals(0, shadowOf(t.nm).size());
		// 22:00 to 23:59 gives 119 minutes, logged to yesterday for both tasks.
		assertEquals(119, Program.dataStore.getLog(carried.id, at(-1, 12, 0)).minutes);
		assertEquals(119, Program.dataStore.getLog(closed.id, at(-1, 12, 0)).minutes);
		// Carried keeps running from today's midnight, while Closed is checked out at 23:59
		// yesterday.
		assertEquals(at(0, 0, 0), get(carried).checkInDate);
		assertEquals(at(-1, 23, 59), get(closed).checkOutDate);

		prefs("enableAlerts", true);
		Date later = new Date(System.currentTimeMillis() + 3600000);
		// This is skipped in the last hour of the day, when one hour ahead would fall on tomorrow;
		// otherwise a reminder time still to come must hold back the Pending alert.
		if (later.before(at(1, 0, 0))) {
			prefs("reminderTime", DateFormat.getTimeFormat(t.app).format(later));
			run("CHECK_DURATIONS", null);
			assertNull(t.note(375000 + below.id));
		}
		// Midnight today has always passed, so this run may alert.
		prefs("reminderTime", DateFormat.getTimeFormat(t.app).format(at(0, 0, 0)));
		run("CHECK_DURATIONS", null);
		// A minimum of 60 minutes is shown as "1h".
		assertEquals("null|Pending: Zed|Min. duration is 1h /day|Start,Postpone,", t.note(375000 + below.id));
		assertEquals("null|Exceeded: Over|Max. duration is 5m /day|Stop,", t.note(375000 + over.id));
		assertEquals(2, shadowOf(t.nm).size());
		assertTrue(t.sent().containsAll(List.of("ALERT:0Zed", "ALERT:0Over")));
		// Neither task has the vibrate flag, so nothing vibrates.
		assertFalse(shadowOf((Vibrator) t.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// After the notifications are cleared, another check posts nothing, because alerts are
		// raised once a day.
		t.nm.cancelAll();
		run("CHECK_DURATIONS", null);
		assertEquals(0, shadowOf(t.nm).size());
	}

	@Test // beep, speech and vibration per audioType, the activity's flags and the ringer mode
	public void checkDurationsBeepSpeechVibration() {
		// Beeper has just started and has 70 minutes logged, so the spoken text reports 1 hour and
		// 10 minutes, or 11 if a minute ticks over.
		log(task("Beeper", new Date(), null, x -> x.beep = x.vibrate = true), new Date(), 70);
		prefs("audioType", "2");
		run("CHECK_DURATIONS", null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow speech engine never initialises by itself; reporting SUCCESS lets the queued
		// text be spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(shadowOf(tts).getLastSpokenText().matches("Activity Beeper is running for 1 hour and 1[01] minutes\\.\\."));
		assertEquals(R.raw.beep_sound, players.get(0).getSourceResId());
		Vibrator vibrator = (Vibrator) t.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 300, 200, 300 }, shadowOf(vibrator).getPattern());
		// With audioType "0" a second player is created (the beep again), but no new speech
		// instance appears.
		prefs("audioType", "0");
		run("CHECK_DURATIONS", null);
		assertTrue(players.size() == 2 && tts == ShadowTextToSpeech.getLastTextToSpeechInstance());
		// In silent ringer mode with audioType "2", no player or speech is added, yet vibration
		// still starts.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		vibrator.cancel();
		prefs("audioType", "2");
		run("CHECK_DURATIONS", null);
		assertTrue(players.size() == 2 && tts == ShadowTextToSpeech.getLastTextToSpeechInstance() && shadowOf(vibrator).isVibrating());
	}

	@Test // without a set reminderTime, Pending alerts come from 12:00, stored at start in the locale's time format
	public void defaultReminderTimeIsNoon() throws Exception {
		// The stored default is parsed with the locale's own time format, so the check holds in
		// both 12- and 24-hour locales.
		Date noon = DateFormat.getTimeFormat(t.app).parse(Program.preferences.getString("reminderTime", null));
		assertEquals(12 * 60, noon.getHours() * 60 + noon.getMinutes());
		Task below = task("Zed", null, null, x -> x.minMinutes = 60);
		run("CHECK_DURATIONS", null);
		// A Pending notification must exist exactly when 12:00 today has already passed.
		assertEquals(at(0, 12, 0).before(new Date()), t.note(375000 + below.id) != null);
	}

	@Test // a Started notification's body and Stop stay live after a newer Started notification and an Exceeded alert
	public void startedNotificationStaysLiveBesideAlerts() throws Exception {
		// With multipleTimers on, starting Other leaves Over running.
		prefs("multipleTimers", true);
		Task over = task("Over", null, null, x -> x.maxMinutes = 5), other = task("Other", null, null, null);
		log(over, new Date(), 30);
		t.send("START_ACTIVITY", over, true);
		// Keeps Over's Started notification before the newer notification and the alert are
		// posted, so its PendingIntents can be fired afterwards.
		Notification started = shadowOf(t.nm).getNotification(376000 + over.id);
		t.send("START_ACTIVITY", other, true);
		run("CHECK_DURATIONS", null);
		assertTrue(t.note(375000 + over.id).startsWith("null|Exceeded: Over"));
		// The content intent is fired first; the Stop action fired after it must still stop Over.
		started.contentIntent.send();
		started.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertFalse(on(over));
	}

	static AlarmActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume, so the ringtone is already
		// playing when the activity is returned.
		return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
	}

	static String text(AlarmActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// each button stops the ringtone and closes the screen
	static void click(AlarmActivity a, int id) {
		// Reads the private ringtone field by reflection, because the activity does not expose it.
		Ringtone ringtone = ReflectionHelpers.getField(a, "ringtone");
		assertTrue(ringtone.isPlaying());
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!ringtone.isPlaying() && a.isFinishing());
	}

	@Test // enableAlarms: AlarmActivity instead of the notification; Start, Stop (type 2, no Postpone), Postpone, Open app, Dismiss, Back
	public void alarmActivity() {
		prefs("enableAlarms", true);
		Task read = task("Read", null, null, x -> { x.reminderTime = "08:00"; x.iconId = 3; });
		run("SHOW_TASK_REMINDER", read);
		// With enableAlarms on, the reminder opens a full-screen activity instead of posting a
		// notification, yet the ALERT broadcast is still sent.
		assertEquals(0, shadowOf(t.nm).size());
		assertTrue(t.sent().contains("ALERT:0Read"));
		Intent intent = shadowOf(t.app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		AlarmActivity alarm = open(intent);
		assertEquals("Read|Scheduled for 08:00|Start", text(alarm, R.id.tvTitle) + "|" + text(alarm, R.id.tvMessage) + "|" + text(alarm, R.id.btnAction));
		assertNotNull(((ImageView) alarm.findViewById(R.id.imgIcon)).getDrawable());
		click(alarm, R.id.btnAction);
		assertTrue(on(read));

		// putExtra changes the same intent, so every later open of it carries the alert type set
		// here.
		alarm = open(intent.putExtra("alertType", 2));
		assertEquals("Stop", text(alarm, R.id.btnAction));
		assertEquals(View.GONE, alarm.findViewById(R.id.btnPostpone).getVisibility());
		click(alarm, R.id.btnAction);
		assertFalse(on(read));

		prefs("alarmSound", "content://media/internal/audio/media/7");
		for (int button : new int[] { R.id.btnPostpone, R.id.btnOpenApp, R.id.btnDismiss })
			click(open(intent.putExtra("alertType", 1)), button);
		// The custom alarmSound URI is the source of the last media player created.
		assertEquals("content://media/internal/audio/media/7", players.get(players.size() - 1).getSourceUri().toString());
		// Postpone adds a one-shot reminder alarm, shown by the interval of 0.
		assertTrue(t.scheduled().contains("SHOW_TASK_REMINDER:" + read.id + "/0"));
		assertEquals(MainActivity.class.getName(), shadowOf(t.app).getNextStartedActivity().getComponent().getClassName());
		// An intent without extras makes the activity finish at once.
		assertTrue(open(new Intent()).isFinishing());

		ActivityController<AlarmActivity> back = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
		Ringtone ringtone = ReflectionHelpers.getField(back.get(), "ringtone");
		// Back is pressed before the lifecycle is torn down; the ringtone must be stopped after
		// destroy.
		back.get().onBackPressed();
		back.pause().stop().destroy();
		assertFalse(ringtone.isPlaying());
	}
}
