/*
 * Robolectric tests of the HTML reports that CategoryStatsActivity and TaskStatsActivity generate
 * and load into a WebView. setUp makes AsyncTasks run inline and seeds three categories, three
 * tasks and 400 days of daily logs. page reads the file behind the WebView's last URL so tests can
 * search its text with small regex helpers. Links are tested by calling the WebViewClient's
 * shouldOverrideUrlLoading with the report's pseudo URLs, and settings tests write preferences
 * before building a fresh screen.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.model.DailyLog;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.model.TaskItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * A task name with tags and quotes, used to check escaping both in HTML and in the JavaScript
     * chart labels.
     */
    private static final String ODD = "<b>\"Play\"</b>";
    private int doy; // day of the year, as SQLite's date('now') counts it

    /**
     * Returns the id insertTask assigned; later tests address these tasks by ids such as 1 (Mail)
     * and 3 (Play).
     */
    private static int task(String name, int category, boolean enabled) {
        Task t = new Task();
        t.name = name;
        t.categoryId = category;
        t.enabled = enabled;
        Program.dataStore.insertTask(t);
        return t.id;
    }

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so report generation completes inside the looper
        // idle in page.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int work = Program.dataStore.insertCategory(new TaskItem("Work"));
        int fun = Program.dataStore.insertCategory(new TaskItem("<i>\"Fun\""));
        Program.dataStore.insertCategory(new TaskItem("Empty"));
        int[] ids = { task("Mail", work, true), task("Calls", work, false), task(ODD, fun, true) };
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        doy = utc.get(Calendar.DAY_OF_YEAR);
        // Starts from today's UTC date at noon and steps back one day per pass: Mail logs 30
        // minutes on each of 400 days from today; Calls (disabled, 90) and Play (60) log only 1 to
        // 3 days back.
        Calendar day = new GregorianCalendar(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 12, 0);
        for (int i = 0; i < 400; i++, day.add(Calendar.DAY_OF_MONTH, -1))
            for (int t = 0; t < 3; t++)
                if (t == 0 || (i >= 1 && i <= 3)) {
                    DailyLog log = new DailyLog();
                    log.taskId = ids[t];
                    log.day = day.getTime();
                    log.minutes = t == 0 ? 30 : t == 1 ? 90 : 60;
                    Program.dataStore.saveLog(log);
                }
    }

    private static String page(ReportActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        return new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
    }

    /**
     * Collects group 1 of every match as an integer, in document order; the regex must capture a
     * number first.
     */
    private static List<Integer> find(String text, String regex) {
        List<Integer> found = new ArrayList<>();
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); )
            found.add(Integer.valueOf(m.group(1)));
        return found;
    }

    /**
     * Totals the "value: N" entries of the given chart's pie() call, from its opening bracket to
     * the first "]);" after it.
     */
    private static int sum(String html, int chart) {
        String data = html.substring(html.indexOf("pie('chart" + chart + "', ["));
        int total = 0;
        for (int v : find(data.substring(0, data.indexOf("]);")), "value: (\\d+)"))
            total += v;
        return total;
    }

    /**
     * The text between the "Daily Summary" and "Typical Day" headings, so ids are read from the
     * summary table only.
     */
    private static String dailySummary(String html) {
        return html.substring(html.indexOf("Daily Summary"), html.indexOf("Typical Day"));
    }

    private static CategoryStatsActivity open(Intent intent) {
        return Robolectric.buildActivity(CategoryStatsActivity.class, intent).setup().get();
    }

    /**
     * Spinner position 1 switches the screen from categories to activities and regenerates the
     * page.
     */
    private static String activities(CategoryStatsActivity activity) throws Exception {
        ((Spinner) activity.findViewById(R.id.spCategory)).setSelection(1);
        return page(activity);
    }

    @Test // categories, then activities, from the screen; names with < and " stay text
    public void categoryReportBuildsFromScreen() throws Exception {
        CategoryStatsActivity activity = open(null);
        String html = page(activity);
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertFalse(html.contains("<%"));
        for (int chart = 1; chart <= 3; chart++)
            assertTrue(html.contains("<canvas id=\"chart" + chart + "\""));
        assertEquals(Arrays.asList(2, 0, 1), find(dailySummary(html), "showcategory/(\\d+)"));
        assertTrue(html.contains("&lt;i&gt;&quot;Fun&quot;</a></td><td class=\"value\">1h</td>"));
        assertTrue(html.contains("label: \"\\u003ci>\\\"Fun\\\"\""));
        // 1440 = 24 × 60 and 525600 = 365 × 1440, so the first and third pies cover a whole day
        // and a whole year, not only the logged minutes.
        assertEquals(1440, sum(html, 1));
        assertEquals(525600, sum(html, 3));
        assertTrue(html.contains(">1 Year</th>"));
        // Six day links: every weekday except the one shown, which has none (see
        // linksLeadWhereTheySay).
        assertEquals(6, find(html, "showday/(\\d)").size());

        html = activities(activity);
        assertEquals(Arrays.asList(3, 2, 1), find(dailySummary(html), "showtask/(\\d+)"));
        assertTrue(html.contains("&lt;b&gt;&quot;Play&quot;&lt;/b&gt;</a>"));
        assertFalse(html.contains(ODD));
        assertTrue(html.contains("label: \"\\u003cb>\\\"Play\\\"\\u003c/b>\""));
        // Mail logs 30 minutes every day, so each of its three value columns reads 30m.
        assertTrue(html.contains("Mail</a></td><td class=\"value\">30m</td><td class=\"value\">30m</td><td class=\"value\">30m</td>"));
    }

    @Test // showcategory/N, showtask/N and showday/N through the WebView's link handler
    public void linksLeadWhereTheySay() throws Exception {
        CategoryStatsActivity activity = open(null);
        WebView web = activity.findViewById(R.id.webview);
        page(activity);
        // true means the WebView does not load the URL itself; the activity starts a new screen
        // for category 2, Fun, whose spinner is locked and which lists only task 3.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://showcategory/2"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryStatsActivity.class.getName(), intent.getComponent().getClassName());
        CategoryStatsActivity fun = open(intent);
        String html = page(fun);
        assertFalse(fun.findViewById(R.id.spCategory).isEnabled());
        assertTrue(html.contains("<span class='title'>&lt;i&gt;&quot;Fun&quot;</span>"));
        assertEquals(Arrays.asList(3), find(dailySummary(html), "showtask/(\\d+)"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://showtask/1");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskStatsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("taskId", 0));

        // DAY_OF_WEEK runs from 1 to 7, so today % 7 + 1 is the next weekday, with 7 wrapping to
        // 1. The shown day has no link, so after showing the other day its link vanishes and
        // today's appears.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), other = today % 7 + 1;
        assertFalse(page(activity).contains("showday/" + today + "'"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://showday/" + other);
        html = page(activity);
        assertFalse(html.contains("showday/" + other + "'"));
        assertTrue(html.contains("showday/" + today + "'"));
    }

    @Test // one activity's week, month and year, with totals matching the pies
    public void taskReportBuildsFromScreen() throws Exception {
        Intent intent = new Intent().putExtra("taskId", 3);
        TaskStatsActivity activity = Robolectric.buildActivity(TaskStatsActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.spCategory).getVisibility());
        String html = page(activity);
        assertTrue(html.contains("<span class='title'>&lt;b&gt;&quot;Play&quot;&lt;/b&gt;</span>"));
        assertTrue(html.contains("Past Week") && html.contains("Past Month") && html.contains("Past Year"));
        // The week section holds three dated rows, one for each day Play was logged.
        assertEquals(3, find(html.substring(0, html.indexOf("Past Month")), "<td>\\w+ (\\d+) \\w+</td>").size());
        for (int chart = 1; chart <= 3; chart++) {
            assertTrue(html.contains("<canvas id=\"chart" + chart + "\""));
            // Play logged 60 minutes on three days, so each pie sums to 180 = 3 × 60, matching the
            // 3h total.
            assertEquals(180, sum(html, chart));
        }
        assertTrue(html.contains("Total</td><td class=\"value\">3h</td>"));
        assertFalse(html.contains("<%"));
    }

    @Test // showDisabledReport, reportOrder and intervalRelative
    public void settingsChangeWhatIsListed() throws Exception {
        // With showDisabledReport off, Calls (2) is hidden; with intervalRelative off, the columns
        // read Week, Month and Year and the task report reads "This Year".
        Program.preferences.edit().putBoolean("showDisabledReport", false).putString("reportOrder", "1")
                .putBoolean("intervalRelative", false).commit();
        String html = activities(open(null));
        assertEquals(Arrays.asList(3, 1), find(dailySummary(html), "showtask/(\\d+)"));
        assertTrue(html.contains("<th class=\"header\">Week</th><th class=\"header\">Month</th><th class=\"header\">Year</th>"));
        Program.preferences.edit().putBoolean("showDisabledReport", true).commit();
        // Showing disabled tasks again brings Calls (2) back, placed first under reportOrder "1".
        assertEquals(Arrays.asList(2, 3, 1), find(dailySummary(activities(open(null))), "showtask/(\\d+)"));

        Intent intent = new Intent().putExtra("taskId", 1);
        html = page(Robolectric.buildActivity(TaskStatsActivity.class, intent).setup().get());
        assertTrue(html.contains("This Year"));
        // For the calendar year, Mail holds at most 30 minutes for each day so far (doy days).
        // Relative, the past year spans at least 365 such days, and the week chart exactly 7 × 30
        // = 210.
        assertTrue(sum(html, 3) <= 30 * doy);
        Program.preferences.edit().putBoolean("intervalRelative", true).commit();
        html = page(Robolectric.buildActivity(TaskStatsActivity.class, intent).setup().get());
        assertTrue(html.contains("Past Year"));
        assertTrue(sum(html, 3) >= 30 * 365);
        assertEquals(7 * 30, sum(html, 1));
    }
}
