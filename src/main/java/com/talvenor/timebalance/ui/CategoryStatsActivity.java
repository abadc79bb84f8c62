/*
 * Builds a time-usage report as an HTML file and returns its path. The report has three tables,
 * each with a pie chart: daily averages, the chosen weekday, and week, month and year totals. Each
 * table covers categories or the activities of one category, depending on categoryId. onCreate
 * sets weekDay and categoryId, and the spinner's selection listener starts a BuildReportTask.
 * openLink handles taps on links inside the report: it rebuilds for another day, or opens a
 * category or task screen. buildReport fills the asset template report.html with rows and chart
 * data, writes the result to private storage, and returns the path, or null when anything fails.
 * colorCache is shared across rebuilds, so an id keeps its swatch color.
 */
package com.talvenor.timebalance.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.TaskItem;
import com.splunk.mint.Mint;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CategoryStatsActivity extends ReportActivity {

    private int weekDay; // day of week (1-7)
    private int categoryId; // > 0 for a single category, -1 lists categories, -2 lists activities
    /**
     * Maps a category or task id to its "#RRGGBB" color for the life of this screen, so a rebuild
     * for another weekday reuses the same colors.
     */
    private final Map<Integer, String> colorCache = new HashMap<>();

    /**
     * Reads the week day and category from the intent and sets up the report view spinner, whose selection
     * starts building the report.
     *
     * @param savedInstanceState instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "weekDay" extra, the report opens on today, using Calendar's numbering where
        // Sunday is 1.
        weekDay = getIntent().getIntExtra("weekDay", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // Without a "categoryId" extra the screen starts as the category list (-1).
        categoryId = getIntent().getIntExtra("categoryId", -1);
        final Spinner spinner = findViewById(R.id.spCategory);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.reportViews, android.R.layout.simple_dropdown_item_1line);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public final void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                             final long id) {
                // A positive id passed in by intent is kept whatever the spinner shows. Otherwise
                // position 0 gives the category list (-1) and any other position gives the
                // activity list (-2).
                if (categoryId <= 0) {
                    categoryId = position == 0 ? -1 : -2;
                }
                // Runs on each selection, including the first one the spinner delivers after
                // setup, which builds the initial report.
                new BuildReportTask().execute();
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        // When a specific category was passed in, the spinner is locked on position 1, the
        // activity view, because that category's activities are what is listed.
        if (categoryId >= 0) {
            spinner.setEnabled(false);
            spinner.setSelection(1);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected final void openLink(final String link) {
        if (link.contains("showcategory")) {
            final int categoryId = Integer.parseInt(link.substring(link.lastIndexOf("/") + 1));
            final Intent intent = new Intent(this, CategoryStatsActivity.class);
            intent.putExtra("categoryId", categoryId);
            startActivity(intent);
        } else if (link.contains("showday")) {
            // Changes the day in place and rebuilds, so colorCache keeps the swatch colors the
            // same as before.
            weekDay = Integer.parseInt(link.substring(link.lastIndexOf("/") + 1));
            new BuildReportTask().execute();
        } else if (link.contains("showtask")) {
            final int taskId = Integer.parseInt(link.substring(link.lastIndexOf("/") + 1));
            final Intent intent = new Intent(this, TaskStatsActivity.class);
            intent.putExtra("taskId", taskId);
            startActivity(intent);
        }
    }

    // lighten the color for the chart's highlight:
    private static String lightenColor(final String hex) {
        final int color = Color.parseColor(hex);
        final int a = Color.alpha(color);
        // Each channel moves 40% of the way toward white: 0.6·c + 0.4·255. For example, c = 0
        // gives 102 and c = 255 stays 255.
        final int r = (int) ((Color.red(color) * 0.6F / 255.0F + 0.4F) * 255.0F);
        final int g = (int) ((Color.green(color) * 0.6F / 255.0F + 0.4F) * 255.0F);
        final int b = (int) ((Color.blue(color) * 0.6F / 255.0F + 0.4F) * 255.0F);
        // The mask drops alpha, so the result is always a six-digit "#RRGGBB" string.
        return String.format("#%06X", (0xFFFFFF & Color.argb(a, r, g, b)));
    }

    // get a color for given task id
    // cache it so it stays the same on the current screen when changing days
    private String colorFor(int taskId) {
        // The first color drawn for an id is reused on every later call.
        if (colorCache.containsKey(taskId)) {
            return colorCache.get(taskId);
	    }

	    // random color as a hex triplet
	    final Random rand = new Random();
	    // Color.rgb sets alpha to 0xFF, so the hex string is always eight digits, "ff" followed by
	    // RRGGBB. The substring then drops the alpha pair. Each channel is drawn from 0 to 254.
	    final String hex = Integer.toHexString(Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255)));
	    String color = "#" + hex.substring(2);
        colorCache.put(taskId, color);
        return color;
    }

    // escape text placed into the report's HTML
    private static String escapeHtml(final String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // escape text placed into a double-quoted JavaScript string inside the report
    private static String escapeJs(final String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected final String buildReport() {

        final List<String> categories = new ArrayList<>();
        final List<Integer> timeInMinutes = new ArrayList<>();
        final List<String> categoryColors = new ArrayList<>();

        final List<String> categories2 = new ArrayList<>();
        final List<Integer> timeInMinutes2 = new ArrayList<>();
        final List<String> categoryColors2 = new ArrayList<>();

        final List<String> categories3 = new ArrayList<>();
        final List<Integer> timeInMinutes3 = new ArrayList<>();
        final List<String> categoryColors3 = new ArrayList<>();

        final StringBuilder content = new StringBuilder();

        // Only -1 lists categories. Both -2 and a positive category id list activities, which read
        // the "_id", "min_time" and "max_time" columns.
        final boolean isAllCategories = (categoryId == -1);


        InputStream in = null;
        FileOutputStream fos = null;
        try {
            String id;
            String name;
            int min1;
            int max1;
            int avg1;
            int min1Time;
            int max1Time;
            int min2;
            int max2;
            int avg2;
            int min2Time;
            int max2Time;
            int taskTotal;
            String color;
            boolean alert;
            // "showDisabledReport" defaults to true, so disabled tasks are included unless the
            // user turns it off.
            final boolean onlyEnabledTasks = !Program.preferences.getBoolean("showDisabledReport", true);
            // A "reportOrder" of "1" asks the queries for descending order. Any other number gives
            // ascending.
            final boolean reportOrderDesc = (Integer.parseInt(Program.preferences.getString("reportOrder", "0")) == 1);
            final boolean isRelativePeriod = Program.preferences.getBoolean("intervalRelative", true);

            in = getAssets().open("report.html");
            // The template must contain the placeholders <%CONTENT%> and <%CHART_DATA_1%> to
            // <%CHART_DATA_3%>. These are replaced at the end.
            final String contentTemplate = AndroidUtils.readStreamToString(in);

            // show category name
            if (categoryId > 0) {
                final TaskItem taskItem = Program.dataStore.getCategory(categoryId);
                // An unknown id simply leaves out the title. The tables are still built.
                if (taskItem != null) {
                    content.append("<span class='title'>").append(escapeHtml(taskItem.name)).append("</span><br/><br/>");
                }
            }

            // overall daily stats
            content.append("<span class='section'>Daily Summary</span><br/>");
            content.append("<table class=\"table\">");
            content.append("<tr>");
            content.append("<th colspan='2' class=\"header\">").append(isAllCategories ? "Category" : "Activity")
                    .append("</th>");
            content.append("<th class=\"header\">Avg</th><th class=\"header\">Min</th><th class=\"header\">Max</th>");
            taskTotal = 0;
            // Each row gives one category or activity with its average, min and max minutes per
            // day. These fill the first table and the first chart's lists.
            Cursor cursor = Program.dataStore.queryAverages(categoryId, onlyEnabledTasks, reportOrderDesc);
            while (cursor.moveToNext()) {
                // - categoryID, name, average, min
                id = TimeBalanceDatabase.getInt(cursor, isAllCategories ? "category_id" : "_id") + "";
                name = TimeBalanceDatabase.getString(cursor, "name");
                avg1 = TimeBalanceDatabase.getInt(cursor, "average");
                min1 = TimeBalanceDatabase.getInt(cursor, "min");
                max1 = TimeBalanceDatabase.getInt(cursor, "max");
                min1Time = !isAllCategories
                        ? TimeBalanceDatabase.getInt(cursor, "min_time") : 0;
                max1Time = !isAllCategories
                        ? TimeBalanceDatabase.getInt(cursor, "max_time") : 0;
                // Flags an activity whose average lies outside its positive time limits. With
                // min_time 60 and an average of 45, the cell gets the "nok" class. A limit of 0,
                // as always for categories, means no check.
                alert = ((min1Time > 0 && avg1 < min1Time) || (max1Time > 0 && avg1 > max1Time));
                taskTotal += avg1;
                // All three tables color an id through colorFor, so a row has the same swatch in
                // each table and chart.
                color = colorFor(Integer.parseInt(id));
                content.append("<tr>");
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td><a href='http://show").append(isAllCategories ? "category" : "task").append("/")
                    .append(id).append("'>").append(escapeHtml(name)).append("</a></td>");
                content.append("<td class=\"").append(alert ? "value nok" : "value").append("\">")
                    .append(TimeFormat.formatDuration(avg1, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(min1, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(max1, false)).append("</td>");
                content.append("</tr>");

                categories.add(name);
                categoryColors.add(color);
                timeInMinutes.add(avg1);
            }

            // minutes in a day
            int remaining = 1440 - taskTotal;
            if (remaining > 0) {
                content.append("<tr>");
                color = "#ffffff";
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td colspan='4'>Remaining</td>");
                content.append("</tr>");

                // The Remaining entry goes into the chart lists as well as the table, so the pie
                // fills a whole day.
                categories.add("Remaining");
                categoryColors.add(color);
                timeInMinutes.add(remaining);
            }

            content.append("<tr><td colspan='5' align='center'>"); // chart
            content.append("<canvas id=\"chart1\" width=\"285\" height=\"285\"></canvas>");
            content.append("</td></tr>");
            content.append("</table><br/>");

            cursor.close();

            // typical day stats
            content.append("<span class='section'>Typical Day - ");
            // Days 1 to 7 follow the same numbering as weekDay. Each shows its first letter. The
            // selected day is plain and highlighted, and the others link to showday so openLink
            // can switch to them.
            for (int i = 1; i <= 7; i++) {
                final String day = DateUtils.getDayOfWeekString(i, DateUtils.FORMAT_ABBREV_WEEKDAY).substring(0, 1);
                if (i == weekDay) {
                    content.append("<span class='nok'>").append(day).append("</span> ");
                } else {
                    content.append("<a href='http://showday/").append(i).append("'>").append(day).append("</a> ");
                }
            }
            content.append("</span><br/>");

            content.append("<table class=\"table\">");
            content.append("<tr>");
            content.append("<th colspan='2' class=\"header\">").append(isAllCategories ? "Category" : "Activity")
                    .append("</th>");
            content.append("<th class=\"header\">Avg</th><th class=\"header\">Min</th><th class=\"header\">Max</th>");
            taskTotal = 0;
            // Same columns as the averages query, but limited to the selected weekday.
            cursor = Program.dataStore.queryDayStats(weekDay, categoryId, onlyEnabledTasks, reportOrderDesc);
            while (cursor.moveToNext()) {
                // - categoryID, name, average, min
                id = TimeBalanceDatabase.getInt(cursor, isAllCategories ? "category_id" : "_id") + "";
                name = TimeBalanceDatabase.getString(cursor, "name");
                avg2 = TimeBalanceDatabase.getInt(cursor, "average");
                min2 = TimeBalanceDatabase.getInt(cursor, "min");
                max2 = TimeBalanceDatabase.getInt(cursor, "max");
                min2Time = !isAllCategories
                        ? TimeBalanceDatabase.getInt(cursor, "min_time") : 0;
                max2Time = !isAllCategories
                        ? TimeBalanceDatabase.getInt(cursor, "max_time") : 0;
                alert = ((min2Time > 0 && avg2 < min2Time) || (max2Time > 0 && avg2 > max2Time));
                taskTotal += avg2;
                color = colorFor(Integer.parseInt(id));
                content.append("<tr>");
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td><a href='http://show").append(isAllCategories ? "category" : "task").append("/")
                    .append(id).append("'>").append(escapeHtml(name)).append("</a></td>");
                content.append("<td class=\"").append(alert ? "value nok" : "value").append("\">")
                    .append(TimeFormat.formatDuration(avg2, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(min2, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(max2, false)).append("</td>");
                content.append("</tr>");

                categories2.add(name);
                categoryColors2.add(color);
                timeInMinutes2.add(avg2);
            }

            // taskTotal was reset before this loop, so the remainder reflects only the weekday
            // rows.
            remaining = 1440 - taskTotal;
            if (remaining > 0) {
                content.append("<tr>");
                color = "#ffffff";
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td colspan='4'>Remaining</td>");
                content.append("</tr>");

                categories2.add("Remaining");
                categoryColors2.add(color);
                timeInMinutes2.add(remaining);
            }

            content.append("<tr><td colspan='5' align='center'>");
            content.append("<canvas id=\"chart2\" width=\"285\" height=\"285\"></canvas>");
            content.append("</td></tr>");
            content.append("</table><br/>");

            cursor.close();

            // period stats (week, month, year)
            content.append("<span class='section'>Period Summary</span><br/>");
            content.append("<table class=\"table\">");
            content.append("<tr>");
            content.append("<th colspan='2' class=\"header\">").append(isAllCategories ? "Category" : "Activity").append("</th>");
            if (isRelativePeriod) {
                content.append("<th class=\"header\">1 Week</th><th class=\"header\">1 Month</th><th class=\"header\">1 Year" +
                        "</th>");
            } else {
                content.append("<th class=\"header\">Week</th><th class=\"header\">Month</th><th class=\"header\">Year</th>");
            }
            taskTotal = 0;
            // isRelativePeriod picks rolling periods (1 week, 1 month, 1 year) or calendar
            // periods, matching the headers written above.
            cursor = Program.dataStore.queryPeriodTotals(categoryId, onlyEnabledTasks, reportOrderDesc, isRelativePeriod);
            while (cursor.moveToNext()) {
                // - id, name, week, month, year
                id = TimeBalanceDatabase.getInt(cursor, "_id") + "";
                name = TimeBalanceDatabase.getString(cursor, "name");
                int weekTotal = TimeBalanceDatabase.getInt(cursor, "week");
                int monthTotal = TimeBalanceDatabase.getInt(cursor, "month");
                int yearTotal = TimeBalanceDatabase.getInt(cursor, "year");
                // Only year totals are summed, because the third chart shows each row's share of a
                // year.
                taskTotal += yearTotal;
                color = colorFor(Integer.parseInt(id));
                content.append("<tr>");
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td><a href='http://show").append(isAllCategories ? "category" : "task").append("/")
                    .append(id).append("'>").append(escapeHtml(name)).append("</a></td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(weekTotal, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(monthTotal, false)).append("</td>");
                content.append("<td class=\"value\">").append(TimeFormat.formatDuration(yearTotal, false)).append("</td>");
                content.append("</tr>");

                categories3.add(name);
                categoryColors3.add(color);
                timeInMinutes3.add(yearTotal);
            }

            // minutes in a year
            remaining = 525600 - taskTotal;
            if (remaining > 0) {
                content.append("<tr>");
                color = "#ffffff";
                content.append("<td bgcolor=\"").append(color).append("\">&nbsp;&nbsp;</td>");
                content.append("<td colspan='4'>Other</td>");
                content.append("</tr>");

                categories3.add("Remaining");
                categoryColors3.add(color);
                timeInMinutes3.add(remaining);
            }

            content.append("<tr><td colspan='5' align='center'>");
            content.append("<canvas id=\"chart3\" width=\"285\" height=\"285\"></canvas>");
            content.append("</td></tr>");
            content.append("</table><br/>");

            // chart 1
            final StringBuilder chartData1 = new StringBuilder();
            // Each slice becomes a JavaScript object literal with value, color, highlight and
            // label, followed by a comma. The three lists for a chart share the same index order.
            for (int i = 0; i < timeInMinutes.size(); i++) {
                chartData1.append("{");
                chartData1.append("value: ").append(timeInMinutes.get(i)).append(",");
                chartData1.append("color: \"").append(categoryColors.get(i)).append("\",");
                chartData1.append("highlight: \"").append(lightenColor(categoryColors.get(i))).append("\",");
                chartData1.append("label: \"").append(escapeJs(categories.get(i))).append("\"");
                chartData1.append("},");
            }

            // chart 2
            final StringBuilder chartData2 = new StringBuilder();
            for (int i = 0; i < timeInMinutes2.size(); i++) {
                chartData2.append("{");
                chartData2.append("value: ").append(timeInMinutes2.get(i)).append(",");
                chartData2.append("color: \"").append(categoryColors2.get(i)).append("\",");
                chartData2.append("highlight: \"").append(lightenColor(categoryColors2.get(i))).append("\",");
                chartData2.append("label: \"").append(escapeJs(categories2.get(i))).append("\"");
                chartData2.append("},");
            }

            // chart 3
            final StringBuilder chartData3 = new StringBuilder();
            for (int i = 0; i < timeInMinutes3.size(); i++) {
                chartData3.append("{");
                chartData3.append("value: ").append(timeInMinutes3.get(i)).append(",");
                chartData3.append("color: \"").append(categoryColors3.get(i)).append("\",");
                chartData3.append("highlight: \"").append(lightenColor(categoryColors3.get(i))).append("\",");
                chartData3.append("label: \"").append(escapeJs(categories3.get(i))).append("\"");
                chartData3.append("},");
            }

            String htmlContent;
            // Chart data are substituted before <%CONTENT%>. Placeholder text inside the report
            // body is therefore never replaced.
            htmlContent = contentTemplate.replace("<%CHART_DATA_1%>", chartData1.toString());
            htmlContent = htmlContent.replace("<%CHART_DATA_2%>", chartData2.toString());
            htmlContent = htmlContent.replace("<%CHART_DATA_3%>", chartData3.toString());
            htmlContent = htmlContent.replace("<%CONTENT%>", content.toString());

            // Closes the period cursor. The first two cursors were closed right after their own
            // loops.
            cursor.close();

            // Write file
            fos = getApplication().openFileOutput("report.html", Context.MODE_PRIVATE);
            fos.write(htmlContent.getBytes());

            // On success the caller gets the absolute path of the written file.
            return getApplication().getFileStreamPath("report.html").getPath();

        } catch (Exception ex) {
            // Any failure while reading, querying or writing is logged to the device log and to
            // Mint. The method then returns null.
            Log.e("Time Balance", "Error creating report", ex);
            Mint.logException(ex);
        } finally {
            AndroidUtils.closeQuietly(in);
            AndroidUtils.closeQuietly(fos);
        }

        return null;
    }

}
