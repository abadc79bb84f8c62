/*
 * Stores a time-tracking model in SQLite and reports on it: tasks grouped into categories, plus
 * one log row per task per day holding minutes, notes and a rating. The nested helper creates the
 * three tables at schema version 16 and migrates older databases step by step. The inherited
 * `database` handle serves every method. Writes go through ContentValues built from model objects.
 * Reports are raw SQL templates whose {n} placeholders are filled by string replacement before
 * rawQuery. Reported durations add the task's timeOffset to each logged minute value, and days are
 * stored as yyyy-MM-dd text so that SQLite date functions and plain string comparisons agree.
 */
package com.talvenor.timebalance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.talvenor.android.db.BasicDbAdapter;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.format.TimeFormat;
import com.talvenor.timebalance.model.DailyLog;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.model.TaskItem;
import com.splunk.mint.Mint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TimeBalanceDatabase extends BasicDbAdapter
{
	/**
	 * Android calls onCreate for a database file that does not exist yet, and onUpgrade when the
	 * stored version is lower than the version passed to super.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name)
		{
			// Raising this version needs a matching "oldVersion < N" branch in onUpgrade and the
			// same column in onCreate, so that new and migrated databases end up with one schema.
			super(context, name, null, 16);
		}

		@Override
		public final void onCreate(SQLiteDatabase database)
		{
			// Builds the current schema in one go, so a fresh install never runs onUpgrade;
			// category is created first because Task references it.
			database.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
			database.execSQL("CREATE TABLE Task (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, icon INTEGER, min_time INTEGER, max_time INTEGER, check_in TEXT, check_out TEXT, weekdays TEXT, reminder_time TEXT, beep BOOLEAN, vibrate BOOLEAN, category_id INTEGER REFERENCES category(_id) ON DELETE SET NULL, next_id INTEGER, last_warning TEXT, interval INTEGER, extTaskStart TEXT, extTaskStop TEXT, timeOffset INTEGER, fit_id INTEGER, enabled BOOLEAN)");
			// The composite key (task_id, date) allows at most one row per task per day, which
			// saveLog relies on when it tries an update before an insert.
			database.execSQL("CREATE TABLE Log (task_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, date TEXT NOT NULL, time INTEGER, notes TEXT, rating INTEGER, PRIMARY KEY (task_id, date))");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
		    // Each step is guarded by its own version test, so an old database runs every later
		    // step in order; for example, version 12 runs the 13, 14, 15 and 16 branches.
		    Log.w("Time Balance", "Upgrading database from version " + oldVersion + " to " + newVersion);
		    
		    if(oldVersion < 2)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN enabled");
		    if(oldVersion < 2)
		    	database.execSQL("UPDATE Task SET enabled = 1");
		    if(oldVersion < 3)
		    	database.execSQL("ALTER TABLE Log ADD COLUMN notes");
		    if(oldVersion < 4)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN reminder_time");
		    if(oldVersion < 4)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN beep");
		    if(oldVersion < 5) {
		    	database.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
				database.execSQL("ALTER TABLE Task ADD COLUMN category_id INTEGER REFERENCES category(_id) ON DELETE SET NULL");
		    }
		    if(oldVersion < 6)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN vibrate");
		    if(oldVersion < 7)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN next_id");
		    if(oldVersion < 8)
		    	database.execSQL("ALTER TABLE Task ADD COLUMN last_warning TEXT");
		    // From here on each step sits in a try with an empty catch, so a failing statement is
		    // skipped and the later steps still run; the earlier steps let their exceptions
		    // propagate.
		    if(oldVersion < 9)
		    	try { database.execSQL("UPDATE Log SET time = 0 WHERE time > 1440"); } catch (Exception ex) { }
		    if(oldVersion < 10)
		    	try { database.execSQL("ALTER TABLE Task ADD COLUMN interval INTEGER"); } catch (Exception ex) { }
		    if(oldVersion < 11) {
		    	try { database.execSQL("ALTER TABLE Task ADD COLUMN extTaskStart TEXT");
		    		database.execSQL("ALTER TABLE Task ADD COLUMN extTaskStop TEXT"); }
		    	catch (Exception ex) { }
		    }
		    if(oldVersion < 12)
		    	try { database.execSQL("ALTER TABLE Task ADD COLUMN icon INTEGER"); } catch (Exception ex) { }
		    if(oldVersion < 13) {
		    	try { database.execSQL("ALTER TABLE Log ADD COLUMN rating INTEGER"); } catch (Exception ex) { }
		    }
		    if(oldVersion < 14) {
		    	// Rewrites follow-up ids of -1 as 0; findOtherLatestTask likewise returns 0 when
		    	// nothing matches.
		    	try { database.execSQL("UPDATE Task SET next_id = 0 WHERE next_id = -1"); } catch (Exception ex) { }
		    }
		    if(oldVersion < 15) {
		    	try { database.execSQL("ALTER TABLE Task ADD COLUMN timeOffset INTEGER");
		    		// Existing rows get 0 because every report computes l.time + t.timeOffset, and
		    		// adding a NULL would make those sums NULL.
		    		database.execSQL("UPDATE Task SET timeOffset = 0"); } catch (Exception ex) { }
		    }
		    if(oldVersion < 16) {
		    	try { database.execSQL("ALTER TABLE Task ADD COLUMN fit_id INTEGER");
		    		// Only rows present during the upgrade get -1 here. Rows written later take
		    		// task.fitActivityId.
		    		database.execSQL("UPDATE Task SET fit_id = -1"); }
		    	catch (Exception ex) { }
		    }
		}
	}

	/**
	 * Projection used by getTask; values are read by column name, so the order here does not
	 * matter.
	 */
	private static final String[] taskColumns = { "_id", "name", "icon", "min_time", "max_time", "timeOffset", "check_in", "check_out", "weekdays", "reminder_time", "category_id", "beep", "vibrate", "next_id", "last_warning", "interval", "enabled", "extTaskStart", "extTaskStop", "fit_id" };
	private static final String[] logColumns = { "task_id", "date", "time", "notes", "rating" };
	
	/**
	 * Day keys for Log.date; zero-padded year-month-day text sorts chronologically, which the date
	 * comparisons in deleteLogsBefore and the report queries depend on.
	 */
	private static DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Check-in and check-out timestamps use the same sortable layout, so MAX(check_out) in
	 * findOtherLatestTask picks the latest time.
	 */
	private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static Object lock = new Object();
	
	public TimeBalanceDatabase(Context context)
	{
		super(context, new DatabaseHelper(context, "timebalance.db"));
	}

	/**
	 * Leaves out _id, so one map serves both insertTask, where SQLite assigns the id, and
	 * updateTask, where the where clause supplies it. A categoryId of 0 or below is stored as NULL
	 * rather than as a reference to a missing category row. Booleans become 1 or 0.
	 */
	private static ContentValues toContentValues(Task task)
	{
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("name", task.name);
		contentvalues.put("icon", task.iconId);
		contentvalues.put("min_time", task.minMinutes);
		contentvalues.put("max_time", task.maxMinutes);
		contentvalues.put("timeOffset", task.startOffsetMinutes);
		contentvalues.put("check_in", task.checkInDate == null ? null : dateTimeFormat.format(task.checkInDate));
		contentvalues.put("check_out", task.checkOutDate == null ? null : dateTimeFormat.format(task.checkOutDate));
		contentvalues.put("weekdays", task.activeDays);
		contentvalues.put("reminder_time", task.reminderTime);
		contentvalues.put("category_id", task.categoryId <= 0 ? null : Integer.valueOf(task.categoryId));
		contentvalues.put("beep", task.beep ? 1 : 0);
		contentvalues.put("vibrate", task.vibrate ? 1 : 0);
		contentvalues.put("enabled", task.enabled ? 1 : 0);
		contentvalues.put("last_warning", task.lastWarningDate == null ? null : dateFormat.format(task.lastWarningDate));
		contentvalues.put("next_id", task.followUpTaskId);
		contentvalues.put("interval", task.interval);
		contentvalues.put("extTaskStart", task.taskerStartAction);
		contentvalues.put("extTaskStop", task.taskerStopAction);
		contentvalues.put("fit_id", task.fitActivityId);
		return contentvalues;
	}

	private static String taskOrderSql(int sortOrder)
	{
		// With 1, the most recently checked-in tasks come first. Any other value ranks tasks that
		// are running (checked in but not checked out) as 1 and all others as 2, then sorts by
		// name.
		return sortOrder == 1 ? "check_in DESC, check_out DESC, name" : "(CASE WHEN check_in IS NOT NULL AND check_out IS NULL THEN 1 ELSE 2 END), name";
	}

	public final int insertCategory(TaskItem item)
	{
		ContentValues values = new ContentValues();
		values.put("name", item.name);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, cast here to int.
		return (int)database.insert("category", null, values);
	}

	public final boolean deleteCategory(int categoryId)
	{
		// True only when a row with that id existed and was removed.
		return database.delete("category", "_id = " + categoryId, null) > 0;
	}

	public final void renameCategory(int categoryId, String name)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		database.update("category", values, "_id = " + categoryId, null);
	}

	/**
	 * The weekday uses Calendar numbering: strftime('%w') gives 0 for Sunday, and adding 1 makes
	 * Sunday 1 and Monday 2, matching Calendar.MONDAY. A categoryId of -1 aggregates per category.
	 * Any other value aggregates per task, and 0 or above also filters to that category, so a
	 * value such as -2 lists all tasks.
	 */
	public final Cursor queryDayStats(int weekday, int categoryId, boolean enabledOnly, boolean sortByAverage)
	{
		String sql;
		if(categoryId == -1)
			sql = "SELECT category_id AS category_id, case when ifnull(g.name, '') = '' then '(undefined)' else g.name end AS name, AVG(l.time + t.timeOffset) AS average , MIN(l.time + t.timeOffset) AS min , MAX(l.time + t.timeOffset) AS max FROM Log l LEFT JOIN Task t ON l.task_id = t._id LEFT JOIN category g ON t.category_id = g._id WHERE strftime('%w', l.date)+1 = {1} {2} {3} GROUP BY g._id ORDER BY {4}";
		else
			sql = "SELECT t._id AS _id, t.name AS name, t.category_id AS category_id, t.min_time AS min_time, t.max_time AS max_time, AVG(l.time + t.timeOffset) AS average , MIN(l.time + t.timeOffset) AS min , MAX(l.time + t.timeOffset) AS max FROM Task t LEFT JOIN Log l ON t._id = l.task_id WHERE strftime('%w', l.date)+1 = {1} {2} {3} GROUP BY t._id ORDER BY {4}";
		// Both templates already contain a WHERE, so the optional fragments for {2} and {3} begin
		// with AND.
		sql = sql.replace("{1}", Integer.toString(weekday));
		sql = sql.replace("{2}", categoryId >= 0 ? " AND category_id = " + categoryId : "");
		sql = sql.replace("{3}", enabledOnly ? " AND enabled = 1" : "");
		sql = sql.replace("{4}", sortByAverage ? "average DESC" : "name");
		return database.rawQuery(sql, null);
	}

	public final Cursor queryTaskWeekLog(int taskId, boolean rollingPeriod)
	{
		// Non-rolling: 'weekday 0' moves to the coming Sunday (or stays on today if it is Sunday),
		// then -7 days steps back a week. With ">", a Wednesday the 10th keeps dates from Monday
		// the 8th onward. Rolling: ">" on seven days back keeps the last seven days including
		// today. SQLite evaluates 'now' in UTC.
		String sql = "SELECT l.date, (l.time + t.timeOffset) as time, l.rating FROM Task t LEFT JOIN Log l ON t._id = l.task_id WHERE t._id = {1} AND l.date > date('now', {w}) ORDER BY l.date";
		sql = sql.replace("{w}", rollingPeriod ? "'-7 day'" : "'weekday 0', '-7 days'");
		sql = sql.replace("{1}", Integer.toString(taskId));
		return database.rawQuery(sql, null);
	}

	/**
	 * A categoryId of -1 starts from the category table and groups per category; other values give
	 * one row per task. Averages, minima and maxima include the task's timeOffset.
	 */
	public final Cursor queryAverages(int categoryId, boolean enabledOnly, boolean sortByAverage)
	{
		String sql;
		if(categoryId == -1)
			sql = "SELECT category_id, case when ifnull(g.name, '') = '' then '(undefined)' else g.name end AS name, AVG(l.time + t.timeOffset) AS average , MIN(l.time + t.timeOffset) AS min , MAX(l.time + t.timeOffset) AS max FROM category g LEFT JOIN Task t ON g._id = t.category_id LEFT JOIN Log l ON t._id = l.task_id {1} {2} GROUP BY t.category_id ORDER BY {3}";
		else
			sql = "SELECT t._id AS _id, t.name AS name, t.category_id AS category_id, t.min_time AS min_time, t.max_time AS max_time, AVG(l.time + t.timeOffset) AS average , MIN(l.time + t.timeOffset) AS min , MAX(l.time + t.timeOffset) AS max FROM Task t LEFT JOIN Log l ON t._id = l.task_id {1} {2} GROUP BY t._id ORDER BY {3}";
		if(categoryId >= 0)
			sql = sql.replace("{1}", " WHERE category_id = " + categoryId);
		else
			sql = sql.replace("{1}", "");
		// Checks whether {1} has just inserted a WHERE. For example, categoryId 3 with enabledOnly
		// yields "WHERE category_id = 3 AND enabled = 1", while -1 with enabledOnly yields "WHERE
		// enabled = 1".
		sql = sql.replace("{2}", enabledOnly ? (sql.contains("WHERE") ? " AND " : " WHERE ") + "enabled = 1" : "");
		sql = sql.replace("{3}", sortByAverage ? "average DESC" : "name");
		return database.rawQuery(sql, null);
	}

	/**
	 * Each result row carries three correlated subqueries for week, month and year. TOTAL returns
	 * 0.0 rather than NULL when no log falls in the period.
	 */
	public final Cursor queryPeriodTotals(int categoryId, boolean enabledOnly, boolean sortByYear, boolean rollingPeriod)
	{
		String sql;
		if(categoryId == -1)
			sql = "SELECT _id, case when ifnull(g.name, '') = '' then '(undefined)' else g.name end AS name, (SELECT TOTAL(l.time + t.timeOffset)"
				+ "FROM Log l LEFT JOIN Task t ON l.task_id = t._id LEFT JOIN category g1 ON t.category_id = g1._id WHERE l.date > date('now', {w}) AND g1._id = g._id {2}) AS week, (SELECT TOTAL(l.time + t.timeOffset)"
				+ "FROM Log l LEFT JOIN Task t ON l.task_id = t._id LEFT JOIN category g1 ON t.category_id = g1._id WHERE l.date > date('now', {m}) AND g1._id = g._id {2}) AS month,"
				+ " (SELECT TOTAL(l.time + t.timeOffset)FROM Log l LEFT JOIN Task t ON l.task_id = t._id LEFT JOIN category g1 ON t.category_id = g1._id WHERE l.date > date('now', {y}) AND g1._id = g._id {2}) AS year"
				+ " FROM category g {1} GROUP BY g._id  ORDER BY {3}";
		else
			sql = "SELECT t._id, t.name, t.category_id, (SELECT TOTAL(l.time + t.timeOffset) FROM Log l WHERE l.task_id = t._id AND l.date > date('now', {w})) AS week, (SELECT TOTAL(l.time + t.timeOffset) FROM Log l WHERE l.task_id = t._id AND l.date > date('now', {m})) AS month, (SELECT TOTAL(l.time + t.timeOffset) FROM Log l WHERE l.task_id = t._id AND l.date > date('now', {y})) AS year FROM Task t {1} {2} ORDER BY {3}";
		// In the calendar variants, "start of month, -1 day" gives the last day of the previous
		// month, so ">" keeps dates from the 1st onward; on 10 March that counts 1 to 10 March.
		// The year works the same from 1 January.
		if(rollingPeriod)
			sql = sql.replace("{w}", "'-7 day'").replace("{m}", "'-1 month'").replace("{y}", "'-1 year'");
		else
			sql = sql.replace("{w}", "'weekday 0', '-7 days'").replace("{m}", "'start of month', '-1 day'").replace("{y}", "'start of year', '-1 day'");
		if(categoryId >= 0)
			sql = sql.replace("{1}", " WHERE category_id = " + categoryId);
		else
			sql = sql.replace("{1}", "");
		// For -1, {2} sits inside subqueries that already have a WHERE. For 0 and above, it
		// follows the WHERE added by {1}. Below -1 nothing precedes it, so it opens the WHERE
		// itself.
		sql = sql.replace("{2}", enabledOnly ? (categoryId >= -1 ? " AND " : " WHERE ") + "enabled = 1" : "");
		sql = sql.replace("{3}", sortByYear ? "year DESC" : "name");
		return database.rawQuery(sql, null);
	}

	/**
	 * The day is part of the JOIN condition rather than a WHERE, so every task matching the
	 * filters appears once, with NULL time, notes and rating when it has no log that day.
	 */
	public final Cursor queryTasksForDay(Date date, boolean filterDay, int categoryId, boolean enabledOnly, int sortMode)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. The weekdays text is searched for that digit, so
		// on a Tuesday the filter is LIKE '%3%', which matches "2345".
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		String sql = "SELECT t._id, t.name, t.icon, t.min_time, t.max_time, t.check_in, t.check_out, t.weekdays, t.reminder_time, t.enabled, t.timeOffset, t.fit_id, t.next_id, t.beep, t.vibrate, t.category_id, l.time, l.notes, l.rating, t.last_warning, t.interval, t.extTaskStart, t.extTaskStop FROM Task t LEFT JOIN Log l ON t._id = l.task_id AND l.date = '{1}' {2} {3} {4} {5} ORDER BY {6}";

		sql = sql.replace("{1}", dayFormat.format(date));
		// The template has no WHERE, so whichever filter is added first opens one and later
		// filters test the updated string and use AND.
		if(filterDay)
			sql = sql.replace("{2}", (sql.indexOf("WHERE") == -1 ? " WHERE " : " AND ") + "weekdays LIKE '%" + weekDay + "%'");
		else
			sql = sql.replace("{2}", "");
		if(enabledOnly)
			sql = sql.replace("{3}", (sql.indexOf("WHERE") == -1 ? " WHERE " : " AND ") + "enabled = 1");
		else
			sql = sql.replace("{3}", "");
		// Only positive ids filter; 0 and negative values list tasks from every category.
		if(categoryId > 0)
			sql = sql.replace("{4}", (sql.indexOf("WHERE") == -1 ? " WHERE " : " AND ") + "category_id = " + categoryId);
		else
			sql = sql.replace("{4}", "");
		// {5} is always emptied so that no placeholder text reaches SQLite.
		sql = sql.replace("{5}", "");
		sql = sql.replace("{6}", taskOrderSql(sortMode));

		return database.rawQuery(sql, null);
	}

	/**
	 * Same placeholder scheme as queryTasksForDay without the log join; {2} and {3} are always
	 * blank.
	 */
	public final Cursor queryTasks(boolean enabledOnly, int sortMode)
	{
		String sql = "SELECT t.* FROM Task t {1} {2} {3} ORDER BY {4}";
		if(enabledOnly)
			sql = sql.replace("{1}", (sql.indexOf("WHERE") == -1 ? " WHERE " : " AND ") + "enabled = 1");
		else
			sql = sql.replace("{1}", "");
		sql = sql.replace("{2}", "");
		sql = sql.replace("{3}", "");
		sql = sql.replace("{4}", taskOrderSql(sortMode));
		return database.rawQuery(sql, null);
	}

	/**
	 * Returns null when no task has this id; otherwise every persisted column is copied into a new
	 * Task through the base adapter's typed getters.
	 */
	public final Task getTask(int taskId)
	{
		Task task = null;
		Cursor cursor = database.query("Task", taskColumns, "_id = " + taskId, null, null, null, null, null);
		if(cursor.moveToFirst())
		{
			task = new Task();
			task.id = getInt(cursor, "_id");
			task.name = getString(cursor, "name");
			task.iconId = getInt(cursor, "icon");
			task.minMinutes = getInt(cursor, "min_time");
			task.maxMinutes = getInt(cursor, "max_time");
			task.startOffsetMinutes = getInt(cursor, "timeOffset");
			task.checkInDate = getDate(cursor, "check_in");
			task.checkOutDate = getDate(cursor, "check_out");
			task.activeDays = getString(cursor, "weekdays");
			task.reminderTime = getString(cursor, "reminder_time");
			task.categoryId = getInt(cursor, "category_id");
			task.beep = getBoolean(cursor, "beep");
			task.vibrate = getBoolean(cursor, "vibrate");
			task.enabled = getBoolean(cursor, "enabled");
			task.lastWarningDate = getDate(cursor, "last_warning");
			task.followUpTaskId = getInt(cursor, "next_id");
			task.interval = getInt(cursor, "interval");
			task.taskerStartAction = getString(cursor, "extTaskStart");
			task.taskerStopAction = getString(cursor, "extTaskStop");
			task.fitActivityId = getInt(cursor, "fit_id");
		}
		// Closed before returning, since the Task holds its own copies of the values.
		cursor.close();
		return task;
	}

	public final TaskItem getCategory(int categoryId)
	{
	    TaskItem item = null;
	    Cursor cursor = database.query("category", new String[] { "_id", "name" }, "_id = " + categoryId, null, null, null, null, null);
	    if(cursor.moveToFirst())
	    {
	    	item = new TaskItem();
	        item.id = getInt(cursor, "_id");
	        item.name = getString(cursor, "name");
		}
		cursor.close();
		return item;
	}
	
	/**
	 * The day is formatted with dayFormat to match the stored text key exactly; returns null when
	 * that task has no entry for the day.
	 */
	public final DailyLog getLog(int taskId, Date date)
	{
		DailyLog log = null;
		Cursor cursor = database.query("Log", logColumns, "task_id = " + taskId + " AND date = '" + dayFormat.format(date) + "'", null, null, null, null, null);
		if(cursor.moveToFirst())
		{
			log = new DailyLog();
			log.taskId = getInt(cursor, "task_id");
			log.day = getDate(cursor, "date");
			log.minutes = getInt(cursor, "time");
			log.note = getString(cursor, "notes");
			log.rating = getInt(cursor, "rating");
		}
		cursor.close();
		return log;
	}

	/**
	 * Joins Log to Task through task_id = _id and sums minutes plus offset over the week window
	 * used by queryTaskWeekLog. For logs of 30 and 45 with timeOffset 5 it returns 85. TOTAL's 0.0
	 * for no rows becomes 0, and getInt drops any fraction.
	 */
	public final int weekDuration(int taskId, boolean rollingPeriod)
 	{
		String sql = "SELECT TOTAL(time + timeOffset) as duration  FROM Log, Task WHERE task_id = _id AND task_id = {1} AND date > date('now', {w})";
		sql = sql.replace("{w}", rollingPeriod ? "'-7 day'" : "'weekday 0', '-7 days'");
		sql = sql.replace("{1}", Integer.toString(taskId));
		Cursor cursor = database.rawQuery(sql, null);
		int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return total;
	}

	/**
	 * Same as weekDuration over the month window: the last month, or from the 1st of the current
	 * month.
	 */
	public final int monthDuration(int taskId, boolean rollingPeriod)
 	{
		String sql = "SELECT TOTAL(time + timeOffset) as duration  FROM Log, Task WHERE task_id = _id AND task_id = {1} AND date > date('now', {m})";
		sql = sql.replace("{m}", rollingPeriod ? "'-1 month'" : "'start of month', '-1 day'");
		sql = sql.replace("{1}", Integer.toString(taskId));
		Cursor cursor = database.rawQuery(sql, null);
		int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return total;
	}

	/**
	 * Writes one line per logged day with a column per task. task.maxMinutes serves as that day's
	 * minute counter. Returns null when external storage is not writable or a write fails.
	 */
	public final String exportDailyCsv(boolean enabledTasksOnly)
	{
		String filename = null;
		try
		{
			List<Task> tasks = new ArrayList<Task>();
			// Sort mode 0 puts running tasks first and then orders by name; this order fixes the
			// CSV column order and the order of each day's values.
			Cursor cursor = queryTasks(enabledTasksOnly, 0);
			while(cursor.moveToNext()) {
				Task task = new Task();
				task.id = getInt(cursor, "_id");
				task.name = getString(cursor, "name");
				tasks.add(task);
			}
			cursor.close();

			// Dates are written in the device locale's short style, not in the stored yyyy-MM-dd
			// form.
			DateFormat logDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

			File sdCard = Environment.getExternalStorageDirectory();
			if(!sdCard.canWrite())
				return null;
	
			// exportLogCsv writes to the same path, so each export replaces the file left by the
			// other.
			filename = sdCard + "/timebalance.csv";
	
			FileWriter fstream = new FileWriter(filename);
			BufferedWriter out = new BufferedWriter(fstream);

			out.append("Date");
			for(Task task : tasks)
				out.append(";").append(task.name);
			out.newLine();

			Date lastDay = null;

			// The condition l.time > 0 discards tasks without logs despite the LEFT JOIN. Ordering
			// by date keeps each day's rows together, which the day-change detection below depends
			// on.
			String sql = "SELECT l.date, t._id, t.name, (l.time + t.timeOffset) as time FROM Task t LEFT JOIN Log l "
							+ "ON t._id = l.task_id "
							+ "WHERE l.time > 0{1} "
							+ " ORDER BY l.date, t.name";
			sql = sql.replace("{1}", enabledTasksOnly ? " AND t.enabled = 1" : "");

			cursor = database.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				int taskId = getInt(cursor, "_id");
				Date day = getDate(cursor, "date");
				int minutes = getInt(cursor, "time");
				
				// Rows whose minutes plus offset come to zero are skipped and add nothing to a
				// column.
				if(day == null || minutes == 0)
					continue;

				// A new date flushes the previous day and resets the counters. For rows (Mon, A,
				// 30), (Mon, B, 20), (Tue, A, 10), reaching Tue writes Monday's line with 30 for A
				// and 20 for B, then starts Tuesday from 0.
				if(lastDay != null && !day.equals(lastDay))
				{
					out.append(logDateFormat.format(lastDay));
					for(Task task : tasks)
						out.append(";").append(TimeFormat.formatClock(task.maxMinutes));
					out.newLine();
					for(Task task : tasks)
						task.maxMinutes = 0;
				}
				
				// Adds to the matching task's column; a row whose task is not in the list changes
				// nothing.
				for(Task task : tasks)
					if(task.id == taskId) {
						task.maxMinutes += minutes;
						break;
					}
						
				lastDay = day;
			}
			cursor.close();

			// Write the totals of the last day
			if(lastDay != null)
			{
				out.append(logDateFormat.format(lastDay));
				for(Task task : tasks)
					out.append(";").append(TimeFormat.formatClock(task.maxMinutes));
				out.newLine();
			}

			// Closing the BufferedWriter flushes the buffered text to the file.
			out.close();
			fstream.close();
		}
		catch (IOException e)
		{
			Log.e("Time Balance", "Could not write file " + e.getMessage());
			filename = null;
		}

		return filename;
	}

	/**
	 * Writes one semicolon-separated line per logged task-day, with category, activity, formatted
	 * time and notes. Returns the file path, or null when storage is not writable or a write
	 * fails.
	 */
	public final String exportLogCsv()
	{
		String filename = null;
		try
		{
			DateFormat logDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

			File sdCard = Environment.getExternalStorageDirectory();
			if(!sdCard.canWrite())
				return null;
	
			filename = sdCard + "/timebalance.csv";
	
			FileWriter fstream = new FileWriter(filename);
			BufferedWriter out = new BufferedWriter(fstream);

			out.append("Date; Category; Activity; Time; Notes");
			out.newLine();

			// Starting from Task with LEFT JOINs means tasks without logs produce rows with a NULL
			// date; the loop skips those.
			String sql = "SELECT t._id, t.name as task_name, c.name as cat_name, l.date, (l.time + t.timeOffset) as time, l.notes, l.rating FROM Task t LEFT JOIN Log l "
							+ " ON t._id = l.task_id "
							+ " LEFT JOIN category c "
							+ " ON t.category_id = c._id"
							+ " ORDER BY l.date, t.name";

			Cursor cursor = database.rawQuery(sql, null);
			while(cursor.moveToNext()) {
				Date day = getDate(cursor, "date");
				int minutes = getInt(cursor, "time");

				if(day == null || minutes == 0)
					continue;

				String category = getString(cursor, "cat_name");
				String activity = getString(cursor, "task_name");
				String notes = getString(cursor, "notes");
				out.append(logDateFormat.format(day)).append(";");
				out.append(category == null ? "" : category).append(";");
				out.append(activity).append(";");
				out.append(TimeFormat.formatClock(minutes)).append(";");
				// Newlines inside notes become spaces so that each entry stays on one CSV line.
				out.append(notes == null ? "" : notes.replaceAll("\n", " "));
				out.newLine();
			}
			cursor.close();

			out.close();
			fstream.close();
		}
		catch (IOException e)
		{
			Log.e("Time Balance", "Could not write file " + e.getMessage());
			filename = null;
		}
		return filename;
	}

	/**
	 * In each group, the first pair's name becomes a category and its number is not read. Each
	 * following pair is a task name plus an icon id that is parsed to int and assigned to that
	 * category.
	 */
	public final void insertDefaultCategories() {
    	String[][][] categories = new String[][][] {
    			{ 
    				{ "Work", "0" },
    				{ "Commute", "22" },
    				{ "Meetings", "2" },
    				{ "E-mails", "16" },
    				{ "Phone Calls", "5" },
    				{ "Presentations", "25" },
    				{ "Projects", "9" },
    				{ "Travel", "27" },
    				{ "Networking", "44" },
    			},
    			{
    				{ "Education", "0" },
    				{ "Courses", "25" },
    				{ "Homework", "23" },
    			},
    			{
    				{ "Family", "0" },
    				{ "Spouse", "36" },
    				{ "Children", "38" },
    				{ "Parents", "1" },
    				{ "Pet", "30" },
    			},
    			{
    				{ "Home", "0" },
    				{ "Housekeeping", "29" },
    				{ "Cooking", "12" },
    			},
    			{
    				{ "Health", "0" },
    				{ "Sleep", "3" },
    				{ "Sports", "4" },
    				{ "Meditation", "33" },
    				{ "Lunch", "17" },
    			},
    			{
    				{ "Leisure", "0" },
    				{ "TV", "32" },
    				{ "Games", "6" },
    				{ "Music", "14" },
    				{ "Reading", "20" },
    				{ "Internet", "7" },
    				{ "Movies", "21" },
    				{ "Shopping", "28" },
    			},
    	};
    	int categoryId = -1;
    	TaskItem categoryItem = new TaskItem();
    	// One Task object is reused for every insert. Only name, icon and category change between
    	// iterations, and insertTask overwrites its id each time.
    	Task task = new Task();
    	for(int i = 0; i < categories.length; i++) {
        	categoryItem.name = categories[i][0][0];
        	categoryId = insertCategory(categoryItem);
        	for(int x = 1; x < categories[i].length; x++) {
        		String taskName = categories[i][x][0];
        		int icon = Integer.parseInt(categories[i][x][1]);
        		task.name = taskName;
        		task.iconId = icon;
        		task.categoryId = categoryId;
        		insertTask(task);
        	}
    	}
	}

	/**
	 * Writes the id SQLite assigns (or -1 on failure) back into task.id, so the caller's object
	 * refers to the new row.
	 */
	public final void insertTask(Task task)
	{
		ContentValues contentvalues = toContentValues(task);
		task.id = (int)database.insert("Task", null, contentvalues);
	}

	public final boolean deleteLogsBefore(Date date)
    {
		// String comparison of yyyy-MM-dd keys is chronological; "<" keeps the given day's logs
		// and removes only earlier ones.
		return database.delete("Log", "date < '" + dayFormat.format(date) + "'", null) > 0;
	}

	public final boolean deleteLogsForTask(int taskId)
	{
		return database.delete("Log", "task_id = " + taskId, null) > 0;
	}

	public final boolean deleteLog(int taskId, Date date)
	{
		return database.delete("Log", "task_id = " + taskId + " AND date = '" + dayFormat.format(date) + "'", null) > 0;
	}

	public final void updateTask(Task task)
	{
		ContentValues contentvalues = toContentValues(task);
		database.update("Task", contentvalues, "_id = " + task.id, null);
	}

	/**
	 * Finds the id of a task whose check_out equals the latest check_out among tasks other than
	 * taskId. Returns 0 when there is none, including when every other check_out is NULL, since "=
	 * NULL" matches nothing.
	 */
	public final int findOtherLatestTask(int taskId)
	{
		String sql = "SELECT _id FROM Task WHERE check_out = (SELECT MAX(check_out) FROM Task WHERE _id <> {0})";
		sql = sql.replace("{0}", String.valueOf(taskId));
		Cursor cursor = database.rawQuery(sql, null);
		int id = 0;
		if(cursor.moveToFirst())
			id = getInt(cursor, "_id");
		cursor.close();
		return id;
	}

	public final boolean deleteTask(int taskId)
	{
		// Log rows go first. The returned flag reflects only whether the task row itself was
		// deleted.
		deleteLogsForTask(taskId);
		return database.delete("Task", "_id = " + taskId, null) > 0;
	}

	/**
	 * Three outcomes. A log with no minutes, no rating and no note removes any stored row for that
	 * day. More than 1440 minutes, which is a whole day, is reported through Mint and rejected.
	 * Anything else is written as an update, or as an insert when no row exists.
	 */
	public final boolean saveLog(DailyLog log)
	{
		if(log.minutes <= 0 && log.rating <= 0 && AndroidUtils.isNullOrEmpty(log.note)) {
			return deleteLog(log.taskId, log.day);
		} else if(log.minutes > 1440) { // Guard against stupid amount of time
			Task task = getTask(log.taskId);
			Mint.logException(new Exception("Attempt to record an invalid time: " + log.minutes + " - task: " + task.name + ", start: " + task.checkInDate + ", stop: " + task.checkOutDate));
			return false;
		} else {
			ContentValues values = new ContentValues();
			values.put("task_id", log.taskId);
			values.put("date", dayFormat.format(log.day));
			values.put("time", log.minutes);
			values.put("notes", log.note);
			values.put("rating", log.rating);
	
			// Because (task_id, date) is the primary key, count is 0 or 1; only 0 falls through to
			// the insert.
			int count = database.update("Log", values, "task_id = " + log.taskId + " AND date = '" + dayFormat.format(log.day) + "'", null);
			if(count != 0)
				return true;
	
			log.id = (int)database.insert("Log", null, values);
			return true;
		} 
	}

	/**
	 * All categories, sorted by name.
	 */
	public final Cursor queryCategories()
	{
		return database.query("category", new String[] { "_id", "name" }, null, null, null, null, "name");
	}

	/**
	 * Groups the month window's logs by strftime('%W'), a Monday-based week of the year. Each
	 * row's date column comes from one log in its week, and the rating average includes zero
	 * ratings.
	 */
	public final Cursor queryWeeklyTotals(int taskId, boolean rollingPeriod)
	{
		String sql = "SELECT l.date AS date, TOTAL(l.time + t.timeOffset) as time, AVG(l.rating) as rating FROM Task t LEFT JOIN Log l ON t._id = l.task_id"
						+ " WHERE t._id = {1} AND l.date > date('now', {m})"
						+ " GROUP BY strftime('%W', l.date) ORDER BY l.date";
		sql = sql.replace("{m}", rollingPeriod ? "'-1 month'" : "'start of month', '-1 day'");
	    sql = sql.replace("{1}", Integer.toString(taskId));
		return database.rawQuery(sql, null);
	}

	/**
	 * Groups the year window by year-month text such as "2020-03", giving one total and average
	 * rating per month that has logs.
	 */
	public final Cursor queryMonthlyTotals(int taskId, boolean rollingPeriod)
	{
		String sql = "SELECT strftime('%Y-%m', l.date) AS month, TOTAL(l.time + t.timeOffset) as time, AVG(l.rating) as rating FROM Task t LEFT JOIN Log l ON t._id = l.task_id"
						+ " WHERE t._id = {1} AND l.date > date('now', {y})"
						+ " GROUP BY strftime('%Y-%m', l.date) ORDER BY l.date";
		sql = sql.replace("{y}", rollingPeriod ? "'-1 year'" : "'start of year', '-1 day'");
	    sql = sql.replace("{1}", Integer.toString(taskId));
		return database.rawQuery(sql, null);
	}

	/**
	 * Same as weekDuration over the year window: the last year, or from 1 January.
	 */
	public final int yearDuration(int taskId, boolean rollingPeriod)
 	{
		String sql = "SELECT TOTAL(time + timeOffset) as duration  FROM Log, Task WHERE task_id = _id AND task_id = {1} AND date > date('now', {y})";
		sql = sql.replace("{y}", rollingPeriod ? "'-1 year'" : "'start of year', '-1 day'");
		sql = sql.replace("{1}", Integer.toString(taskId));
		Cursor cursor = database.rawQuery(sql, null);
		int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return total;
	}

	/**
	 * Copies all settings from getTask, then clears the check-in, check-out and warning dates and
	 * enables the copy. insertTask gives it a new id, so the returned object is the copy; logs are
	 * not copied.
	 */
	public final Task copyTask(int taskId)
 	{
		Task task = getTask(taskId);
		task.name = "Copy of " + task.name;
		task.checkInDate = null;
		task.checkOutDate = null;
		task.enabled = true;
		task.lastWarningDate = null;
		insertTask(task);
		return task;
	}

}
