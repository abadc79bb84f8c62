/*
 * Builds the activity's report off the main thread through BuildReportTask. onCreate reads taskId,
 * hides the spinner of the report layout and starts the task. buildReport loads the task and makes
 * three addSection calls. Each call appends a table to a shared content builder and returns the
 * data for its chart. It then fills the placeholders of the report.html asset and writes the page
 * to the private file task_report.html. The returned path is what the WebView loads. Any exception
 * is logged and sent to Mint, null is returned, and the page stays blank.
 */
package com.talvenor.timebalance.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.splunk.mint.Mint;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.Task;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Report for one activity (extra "taskId"): its days this week, weeks this month and months this
 * year, each with its total and a pie chart, rendered from the report.html asset template.
 */
public class TaskStatsActivity extends ReportActivity {

    // slice colours, used in turn, and their lighter highlights
    private static final String[] COLORS = { "#F7464A", "#46BFBD", "#FDB45C", "#949FB1", "#4D5360", "#7CB342", "#AB47BC" };
    /**
     * Indexed with COLORS.length, so both arrays must keep the same length.
     */
    private static final String[] HIGHLIGHTS = { "#FF5A5E", "#5AD3D1", "#FFC870", "#A8B3C5", "#616774", "#9CCC65", "#BA68C8" };

    private int taskId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the task starts, so buildReport on the background thread sees it. It is 0
        // when the extra is missing.
        taskId = getIntent().getIntExtra("taskId", 0);
        // This report has no category filter.
        findViewById(R.id.spCategory).setVisibility(View.GONE);
        new BuildReportTask().execute();
    }

    @Override
    protected void openLink(final String link) {
        // the page holds no links
    }

    // Labels a row: its day (chart 1), the Monday of its week (chart 2) or its "yyyy-MM" month (chart 3).
    private static String label(final String value, final int chart) throws ParseException {
        final Calendar c = Calendar.getInstance();
        // Chart 3 rows hold "yyyy-MM" months and the others hold "yyyy-MM-dd" days.
        c.setTime(new SimpleDateFormat(chart == 3 ? "yyyy-MM" : "yyyy-MM-dd").parse(value));
        if (chart == 2) {
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (dow+5)%7 is the number of days
            // back to Monday. Wednesday (4) gives 9%7=2, two days back. Sunday (1) gives 6, back
            // to the previous Monday.
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        return new SimpleDateFormat(chart == 1 ? "EEE d MMM" : chart == 2 ? "'Week of' d MMM" : "MMMM yyyy")
                .format(c.getTime());
    }

    // Appends a section table with a row per cursor row, the total and the canvas of the chart,
    // closes the cursor and returns the chart's data.
    private static String addSection(final StringBuilder content, final int chart, final String title,
                                     final String column, final Cursor cursor, final int total) throws ParseException {
        final StringBuilder data = new StringBuilder();
        content.append("<span class='section'>").append(title).append("</span><br/>");
        content.append("<table class=\"table\"><tr><th colspan='2' class=\"header\">").append(column)
                .append("</th><th class=\"header\">Time</th></tr>");
        // i cycles the colours. The eighth row (i=7) reuses the first colour because 7%7=0.
        for (int i = 0; cursor.moveToNext(); i++) {
            // Month rows read the "month" column and the other rows read "date".
            final String label = label(TimeBalanceDatabase.getString(cursor, chart == 3 ? "month" : "date"), chart);
            final int time = TimeBalanceDatabase.getInt(cursor, "time");
            final String color = COLORS[i % COLORS.length];
            content.append("<tr><td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td><td>").append(label)
                    .append("</td><td class=\"value\">").append(TimeFormat.formatDuration(time, false)).append("</td></tr>");
            // Every object ends with a comma, including the last. For two rows the string is
            // "{...},{...},".
            data.append("{value: ").append(time).append(",color: \"").append(color).append("\",highlight: \"")
                    .append(HIGHLIGHTS[i % COLORS.length]).append("\",label: \"").append(label).append("\"},");
        }
        cursor.close();
        // The canvas id is "chart" plus the chart number, for example "chart2". It is not tied to
        // the title, so the sections must keep their numbers 1 to 3.
        content.append("<tr><td></td><td>Total</td><td class=\"value\">").append(TimeFormat.formatDuration(total, true))
                .append("</td></tr><tr><td colspan='3' align='center'><canvas id=\"chart").append(chart)
                .append("\" width=\"285\" height=\"285\"></canvas></td></tr></table><br/>");
        return data.toString();
    }

    @Override
    protected final String buildReport() {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            // Chooses between the "Past" and "This" titles and is passed to every query, so titles
            // and figures agree.
            final boolean relative = Program.preferences.getBoolean("intervalRelative", true);
            final Task task = Program.dataStore.getTask(taskId);
            // The task name is HTML-encoded because the user types it and it goes into the page as
            // markup.
            final StringBuilder content = new StringBuilder("<span class='title'>")
                    .append(TextUtils.htmlEncode(task.name)).append("</span><br/><br/>");
            // The sections are built in order into one content builder, so the page shows week,
            // then month, then year.
            final String chart1 = addSection(content, 1, relative ? "Past Week" : "This Week", "Day",
                    Program.dataStore.queryTaskWeekLog(taskId, relative), Program.dataStore.weekDuration(taskId, relative));
            final String chart2 = addSection(content, 2, relative ? "Past Month" : "This Month", "Week",
                    Program.dataStore.queryWeeklyTotals(taskId, relative), Program.dataStore.monthDuration(taskId, relative));
            final String chart3 = addSection(content, 3, relative ? "Past Year" : "This Year", "Month",
                    Program.dataStore.queryMonthlyTotals(taskId, relative), Program.dataStore.yearDuration(taskId, relative));

            in = getAssets().open("report.html");
            // Each placeholder is replaced with its generated string. The page body goes in last,
            // through <%CONTENT%>.
            final String htmlContent = AndroidUtils.readStreamToString(in).replace("<%CHART_DATA_1%>", chart1)
                    .replace("<%CHART_DATA_2%>", chart2).replace("<%CHART_DATA_3%>", chart3)
                    .replace("<%CONTENT%>", content.toString());
            // MODE_PRIVATE overwrites the previous report, so only the latest build is kept.
            fos = getApplication().openFileOutput("task_report.html", Context.MODE_PRIVATE);
            // getBytes uses the platform's default charset.
            fos.write(htmlContent.getBytes());
            return getApplication().getFileStreamPath("task_report.html").getPath();
        } catch (Exception ex) {
            // Any failure here, including a ParseException from a row label, ends in the return of
            // null below.
            Log.e("Time Balance", "Error creating report", ex);
            Mint.logException(ex);
        } finally {
            // Both streams are closed whether or not the page was written.
            AndroidUtils.closeQuietly(in);
            AndroidUtils.closeQuietly(fos);
        }
        return null;
    }
}
