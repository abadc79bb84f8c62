/*
 * Robolectric tests of the helper classes: dialogs and the listeners they call, rating prompt
 * listeners writing the ratingReminder preference, share, market and launcher intents, swipe
 * directions, sound and speech playback, spinner and string utilities, duration formatting, and
 * the Out debug command reading sandbox variables. Each test records side effects in a
 * StringBuilder, the shadow of the one activity built for it, or Program.preferences, then
 * compares one joined string so a single assertion covers several cases.
 */
package com.talvenor.android;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;
import com.cloudrail.si.servicecode.*;
import com.cloudrail.si.servicecode.commands.debug.Out;
import com.talvenor.android.app.*;
import com.talvenor.android.audio.*;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.ui.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class HelperLibraryTest {
	/**
	 * JUnit makes a new test instance per test method, so every test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Clicks a button on the newest dialog and idles the main looper so posted click work runs;
	 * the dialog is returned for dismissal checks.
	 */
	private static AlertDialog click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void dialogsCallTheirListeners() {
		StringBuilder hit = new StringBuilder();
		// The input listener receives the EditText, so "Work" is appended on OK.
		Dialogs.showInputDialog(activity, "Rename", "Work", v -> hit.append(((EditText) v).getText()));
		click(BUTTON_POSITIVE);
		// One dialog per button; the appended order y, n, l shows each button calls only its own
		// listener.
		for (int b : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL }) {
			Dialogs.showThreeButtonDialog(activity, "T", "x", "Y", "N", "L", v -> hit.append('y'), v -> hit.append('n'), v -> hit.append('l'));
			click(b);
		}
		Dialogs.showYesNoDialog(activity, "T", "a <b>b</b>", null, null, v -> hit.append('!'));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With null labels the negative button reads "No" and the neutral one is GONE (visibility
		// 8); the HTML message shows as plain "a b".
		assertEquals("a b No 8", ((TextView) d.findViewById(ResourceIds.ViewIds.textView)).getText() + " "
				+ d.getButton(BUTTON_NEGATIVE).getText() + " " + d.getButton(BUTTON_NEUTRAL).getVisibility());
		click(BUTTON_POSITIVE);
		// "Work" + "ynl" + "!" proves each listener fired exactly once, in click order.
		assertEquals("Workynl!", hit.toString());

		CheckBox box = new CheckBox(activity);
		box.setChecked(true);
		// With the box checked, the listener dismisses the dialog and stores true under the key
		// "hint".
		new Builder(activity).setPositiveButton("OK", new DontShowAgainListener("hint", activity, box)).show();
		assertTrue(shadowOf(click(BUTTON_POSITIVE)).hasBeenDismissed());
		assertTrue(Program.preferences.getBoolean("hint", false));

		DurationPickerDialog picker = new DurationPickerDialog(activity, null, 1, 5);
		CharSequence title = shadowOf(picker).getTitle();
		picker.updateTime(12, 30);
		// Hours 1, minutes 5 title "1h05m"; updateTime(12, 30) retitles to "12h30m", minutes
		// padded to two digits.
		assertEquals("Duration: 1h05m Duration: 12h30m", title + " " + shadowOf(picker).getTitle());
	}

	@Test
	public void ratingMarketShareAndLauncher() {
		SharedPreferences p = Program.preferences;
		new RatingNeverListener(p).onClick(null);
		// "Never" stores -1; "later" stores the given date's millis, 1234.
		assertEquals(-1, p.getLong("ratingReminder", 0));
		new RatingLaterListener(p, new Date(1234)).onClick(null);
		assertEquals(1234, p.getLong("ratingReminder", 0));

		AndroidUtils.shareFile(activity, "/sd/t.csv", "text/csv", "Log");
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/csv file:///sd/t.csv", send.getAction() + " " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));

		AndroidUtils.openMarketPage(activity, "a.b");
		assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
		String web = "http://play.google.com/store/apps/details?id=a.b";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		// Only the web URL has a resolver; with checkActivities on, the rate listener ends up
		// starting that web page and then stores -1.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		new RatingRateListener(activity, "a.b", p).onClick(null);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(-1, p.getLong("ratingReminder", 0));

		ActivityLauncher.launchClearTop(activity, Activity.class);
		// launchClearTop sets only FLAG_ACTIVITY_CLEAR_TOP and finishes the calling activity.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(activity).getNextStartedActivity().getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void swipeDetectorDirections() {
		SwipeDetector swipe = new SwipeDetector(activity);
		StringBuilder seen = new StringBuilder();
		swipe.listener = seen::append;
		View.OnTouchListener touch = new SwipeTouchListener(swipe);
		// Each pair is total x/y travel from (200,200), split over down, move and up 50 ms apart;
		// the four long one-axis swipes report 0, 1, 2, 3, while the 40 px and the diagonal swipe
		// report nothing.
		for (int[] f : new int[][] { { -150, 10 }, { 150, -10 }, { 10, -150 }, { -10, 150 }, { 40, 0 }, { 150, 150 } })
			for (int i = 0; i < 3; i++)
				touch.onTouch(null, MotionEvent.obtain(0, 50 * i, new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }[i],
						200 + f[0] * i / 2f, 200 + f[1] * i / 2f, 0));
		assertEquals("0123", seen.toString());
	}

	@Test
	public void soundAndSpeech() {
		// Every sound reports a 300 ms length, so idling 400 ms lets the player run to the end and
		// reach END.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		SoundPlayer.play(activity, R.raw.beep_sound);
		ShadowMediaPlayer.State started = shadowOf(player[0]).getState();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("STARTED END", started + " " + shadowOf(player[0]).getState());

		// Text given before the engine is ready is held until onInit reports SUCCESS.
		new Speaker(activity).speakAll(Arrays.asList("Work pending", "Sport exceeded"));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Each phrase is spoken with a period added; shutdown waits for a posted step.
		assertEquals("[Work pending., Sport exceeded.] false", shadowOf(tts).getSpokenTextList() + " " + shadowOf(tts).isShutdown());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void androidUtilsAndFormatting() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
		c.addRow(new Object[] { 3, "Work" });
		c.addRow(new Object[] { 5, "Home" });
		Spinner spinner = new Spinner(activity);
		AndroidUtils.fillSpinner(activity, spinner, c, "name", "_id", new String[] { "All", "None" }, 0);
		AndroidUtils.selectSpinnerItemByValue(spinner, 5);
		// Two cursor rows plus the two extra labels make 4 items.
		assertEquals("4 Home", spinner.getCount() + " " + spinner.getSelectedItem());
		// The extra labels carry their own negative values; -2 selects "None".
		AndroidUtils.selectSpinnerItemByValue(spinner, -2);
		assertEquals("None", spinner.getSelectedItem().toString());

		Locale locale = Locale.getDefault();
		// A comma-decimal default locale must still give 2.5 from 2.46.
		Locale.setDefault(Locale.GERMANY);
		assertEquals(2.5f, AndroidUtils.roundOneDecimal(2.46f), 0f);
		Locale.setDefault(locale);
		// 2100 characters including non-ASCII ones must come back unchanged.
		String text = "äx\n".repeat(700);
		assertEquals(text, AndroidUtils.readStreamToString(new ByteArrayInputStream(text.getBytes())));
		StringBuilder b = new StringBuilder("a-b-c");
		AndroidUtils.replaceFirstOccurrence(b, "-", "+");
		assertEquals("a+b-c", b.toString());

		// Both formatters must agree: 185 gives "3h5m", 120 with true gives "2h", 45 gives "45m",
		// 0 with false gives "", -5 with true gives "0m".
		for (BiFunction<Integer, Boolean, String> f : Arrays.<BiFunction<Integer, Boolean, String>>asList(TimeFormat::formatDuration, UIUtils::formatTime))
			assertEquals("3h5m|2h|45m||0m", f.apply(185, false) + "|" + f.apply(120, true) + "|" + f.apply(45, false) + "|" + f.apply(0, false) + "|" + f.apply(-5, true));
		// 75 minutes show as "01:15".
		assertEquals("01:15", TimeFormat.formatClock(75));
	}

	@Test
	public void debugOutResolvesVariables() {
		Sandbox sandbox = new Sandbox();
		sandbox.setVariable(new VarAddress("n"), 42);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buffer));
		// Arguments are joined in order, the VarAddress replaced by its value 42.
		new Out().execute(sandbox, new Object[] { "n=", new VarAddress("n"), '!' });
		System.setOut(out);
		assertEquals("n=42!", buffer.toString().trim());
	}
}
