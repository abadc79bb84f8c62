/*
 * Tests TimeBalanceDatabase through the shared Program.dataStore: saving and deleting daily logs,
 * copying, finding and deleting tasks, CSV exports, default data, the upgrade of a version-12
 * file, and the week, month and year totals, averages and weekday statistics. Helpers insert tasks
 * and logs and return ids or results; col finds a cursor row by name and joins chosen integer
 * columns. Dates are built from the UTC day at local noon so they match SQLite's date('now').
 */
package com.talvenor.timebalance;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.model.*;
import com.talvenor.timebalance.ui.Program;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	/**
	 * Not final: the upgrade test swaps in a freshly opened database.
	 */
	private TimeBalanceDatabase db = Program.dataStore;

	// Local noon of SQLite's UTC today plus offset days; a negative field instead sets that field to 1.
	static Date day(int field, int offset) {
		Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar c = new GregorianCalendar(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DATE), 12, 0);
		// For example day(-Calendar.DATE, 0) is the first of this month and
		// day(-Calendar.DAY_OF_YEAR, 0) is 1 January; the offset is then ignored.
		if (field < 0) c.set(-field, 1); else c.add(Calendar.DATE, offset);
		return c.getTime();
	}

	private int task(String name, int category, boolean enabled) {
		Task t = new Task();
		t.name = name;
		t.categoryId = category;
		t.enabled = enabled;
		db.insertTask(t);
		// insertTask fills the id into the task it was given.
		return t.id;
	}

	private boolean log(int taskId, Date day, int minutes, String note) {
		DailyLog l = new DailyLog();
		l.taskId = taskId;
		l.day = day;
		l.minutes = minutes;
		l.note = note;
		return db.saveLog(l);
	}

	private static String col(Cursor c, String name, String... columns) {
		// Walks rows until the name matches; with no match the cursor moves past the end and
		// getString throws.
		for (c.moveToFirst(); !name.equals(c.getString(c.getColumnIndex("name"))); c.moveToNext());
		String s = "";
		for (String column : columns) s += c.getInt(c.getColumnIndex(column)) + " ";
		return s.trim();
	}

	@Test
	public void saveLogUpdatesDeletesAndRefusesOverADay() {
		int id = task("Read", 0, true);
		Date d = day(0, -2);
		log(id, d, 30, null);
		// 45 replaces 30; 1441 exceeds the 1440 minutes of a day, so the save returns false and 45
		// stays.
		assertEquals("true false 45", log(id, d, 45, null) + " " + log(id, d, 1441, null) + " " + db.getLog(id, d).minutes);
		List<ShadowLog.LogItem> mint = ShadowLog.getLogsForTag("Mint");
		// The refusal is logged under tag "Mint" with a throwable naming the time and task.
		assertTrue(mint.get(mint.size() - 1).throwable.getMessage().contains("time: 1441 - task: Read"));
		// Zero minutes with an empty note deletes the row and still returns true; a note alone
		// keeps it.
		assertTrue(log(id, d, 0, "") && db.getLog(id, d) == null);
		log(id, d, 0, "note only");
		assertEquals("note only", db.getLog(id, d).note);
	}

	@Test
	public void copyDeleteAndFindTasks() {
		int cat = db.insertCategory(new TaskItem("Work"));
		Task t = db.getTask(task("Mail", cat, false));
		t.checkInDate = t.lastWarningDate = new Date(System.currentTimeMillis() - 7200000);
		t.checkOutDate = new Date(System.currentTimeMillis() - 3600000);
		db.updateTask(t);
		Task copy = db.getTask(db.copyTask(t.id).id);
		// The copy gets "Copy of " before the name, keeps the category, is enabled and has no
		// check-in, check-out or warning dates.
		assertEquals("Copy of Mail " + cat + " true null null null", copy.name + " " + copy.categoryId + " " + copy.enabled + " "
				+ copy.checkInDate + " " + copy.checkOutDate + " " + copy.lastWarningDate);
		copy.checkOutDate = new Date();
		db.updateTask(copy);
		// Each task finds the other as the latest one.
		assertEquals(copy.id + " " + t.id, db.findOtherLatestTask(t.id) + " " + db.findOtherLatestTask(copy.id));
		db.deleteCategory(cat);
		// Deleting a category leaves its tasks with category 0.
		assertEquals(0, db.getTask(copy.id).categoryId);
		log(t.id, day(0, 0), 10, null);
		log(copy.id, day(0, -10), 20, null);
		log(copy.id, day(0, -5), 30, null);
		db.deleteTask(t.id);
		db.deleteLogsBefore(day(0, -5));
		// Deleting a task removes its logs; deleting before day -5 removes day -10 but keeps day
		// -5.
		assertEquals("null null null 30", db.getTask(t.id) + " " + db.getLog(t.id, day(0, 0)) + " " + db.getLog(copy.id, day(0, -10)) + " "
				+ db.getLog(copy.id, day(0, -5)).minutes);
	}

	@Test
	public void exportsCsvFiles() throws Exception {
		int cat = db.insertCategory(new TaskItem("Home"));
		int a = task("Alpha", cat, true), b = task("Beta", 0, false);
		Date d1 = day(0, -3), d2 = day(0, -2);
		log(a, d1, 90, "x\ny");
		log(b, d1, 15, null);
		log(a, d2, 5, null);
		log(b, d2, 0, "no time");
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
		String f1 = f.format(d1), f2 = f.format(d2);
		File file = new File(Environment.getExternalStorageDirectory(), "timebalance.csv");
		assertEquals(file.getPath(), db.exportDailyCsv(false));
		// One column per task, times as hh:mm; the note-only log shows 00:00.
		assertEquals(Arrays.asList("Date;Alpha;Beta", f1 + ";01:30;00:15", f2 + ";00:05;00:00"), Files.readAllLines(file.toPath()));
		db.exportDailyCsv(true);
		// With true, the disabled Beta column is left out.
		assertEquals(Arrays.asList("Date;Alpha", f1 + ";01:30", f2 + ";00:05"), Files.readAllLines(file.toPath()));
		assertEquals(file.getPath(), db.exportLogCsv());
		// The line break in the note becomes a space, an uncategorised task has an empty category,
		// and the note-only zero-minute log is absent.
		assertEquals(Arrays.asList("Date; Category; Activity; Time; Notes", f1 + ";Home;Alpha;01:30;x y", f1 + ";;Beta;00:15;",
				f2 + ";Home;Alpha;00:05;"), Files.readAllLines(file.toPath()));
	}

	@Test
	public void insertsDefaultCategories() {
		db.insertDefaultCategories();
		Cursor c = db.queryTasks(false, 0);
		// Defaults are 6 categories and 27 tasks; Commute has icon 22 and sits in Work.
		assertEquals("6 27 22 Work", db.queryCategories().getCount() + " " + c.getCount() + " " + col(c, "Commute", "icon") + " "
				+ db.getCategory(Integer.parseInt(col(c, "Commute", "category_id"))).name);
	}

	@Test
	public void upgradesVersion12Database() {
		// Closes the shared connection so the file can be deleted and rebuilt with the old schema.
		db.close();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("timebalance.db");
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
		old.execSQL("CREATE TABLE Task (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, min_time INTEGER, max_time INTEGER, check_in TEXT, check_out TEXT, weekdays TEXT, enabled, reminder_time, beep, category_id INTEGER REFERENCES category(_id) ON DELETE SET NULL, vibrate, next_id, last_warning TEXT, interval INTEGER, extTaskStart TEXT, extTaskStop TEXT, icon INTEGER)");
		old.execSQL("CREATE TABLE Log (task_id INTEGER NOT NULL REFERENCES Task(_id) ON DELETE CASCADE, date TEXT NOT NULL, time INTEGER, notes, PRIMARY KEY (task_id, date))");
		old.execSQL("INSERT INTO category VALUES (1, 'Work')");
		old.execSQL("INSERT INTO Task (_id, name, weekdays, enabled, category_id, next_id, icon) VALUES (7, 'Mail', '135', 1, 1, -1, 16)");
		old.execSQL("INSERT INTO Log VALUES (7, date('now'), 45, 'old')");
		// Marking the file as version 12 makes the next open run the upgrade up to 16.
		old.setVersion(12);
		old.close();

		db = new TimeBalanceDatabase(RuntimeEnvironment.getApplication());
		old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(16, old.getVersion());
		old.close();
		Task t = db.getTask(7);
		// weekdays becomes activeDays, next_id -1 becomes follow-up 0, and the Fit link defaults
		// to -1.
		assertEquals("Mail|135|1|16|0|-1", t.name + "|" + t.activeDays + "|" + t.categoryId + "|" + t.iconId + "|" + t.followUpTaskId + "|" + t.fitActivityId);
		DailyLog l = db.getLog(7, day(0, 0));
		// The old note survives, rating defaults to 0, and today's 45 minutes count for the week.
		assertEquals("old 0 45", l.note + " " + l.rating + " " + db.weekDuration(7, true));
	}

	@Test
	public void reportAndPeriodQueries() {
		int work = db.insertCategory(new TaskItem("Work")), home = db.insertCategory(new TaskItem("Home"));
		int a = task("A", work, true), b = task("B", work, false), c = task("C", home, true), d = task("D", home, true);
		// Rows are task, day offset, minutes; with true the periods are rolling: week 30+20=50,
		// month 50+50+100=200, year 200+400=600.
		int[][] logs = { { a, 0, 30 }, { a, -3, 20 }, { a, -14, 50 }, { a, -20, 100 }, { a, -200, 400 }, { a, -400, 1000 }, { b, 0, 10 } };
		for (int[] l : logs) log(l[0], day(0, l[1]), l[2], null);
		log(c, day(-Calendar.DATE, 0), 40, null);
		log(d, day(-Calendar.DAY_OF_YEAR, 0), 60, null);
		Calendar today = Calendar.getInstance();
		today.setTime(day(0, 0));
		int e = task("E", 0, true), weekday = today.get(Calendar.DAY_OF_WEEK);
		log(e, day(0, 0), 5, null);
		// Lands on the most recent Sunday: on a Wednesday (weekday 4) (4+5)%7+1 = 3 days back, so
		// a calendar week from Monday excludes its 7 minutes.
		log(e, day(0, -(weekday + 5) % 7 - 1), 7, null);

		assertEquals("50 200 600 5 40 60", db.weekDuration(a, true) + " " + db.monthDuration(a, true) + " " + db.yearDuration(a, true)
				+ " " + db.weekDuration(e, false) + " " + db.monthDuration(c, false) + " " + db.yearDuration(d, false));
		// Work sums A and B: week 50+10=60, month 210, year 610.
		assertEquals("60 210 610", col(db.queryPeriodTotals(-1, false, false, true), "Work", "week", "month", "year"));
		Cursor p = db.queryPeriodTotals(work, true, true, true);
		// One row: only A, disabled B is absent.
		assertEquals("1 50 200 600", p.getCount() + " " + col(p, "A", "week", "month", "year"));

		// Work's seven logs total 1610, an average of 230, range 10 to 1000.
		assertEquals("230 10 1000", col(db.queryAverages(-1, false, false), "Work", "average", "min", "max"));
		Cursor avg = db.queryAverages(work, true, true);
		// A's six logs total 1600; 1600/6 truncates to 266.
		assertEquals("1 266", avg.getCount() + " " + col(avg, "A", "average"));
		// Today's weekday matches A's 30, B's 10 and A's 50 from 14 days back: average 30.
		assertEquals("30 10 50", col(db.queryDayStats(weekday, -1, false, false), "Work", "average", "min", "max"));

		Task f = db.getTask(task("F", 0, true));
		f.startOffsetMinutes = 15;
		db.updateTask(f);
		DailyLog rated = new DailyLog();
		rated.taskId = f.id;
		rated.day = day(0, 0);
		rated.minutes = 30;
		rated.rating = 4;
		db.saveLog(rated);
		Cursor w = db.queryWeeklyTotals(f.id, true), m = db.queryMonthlyTotals(f.id, false);
		w.moveToFirst();
		m.moveToFirst();
		// The 15-minute start offset turns 30 logged minutes into 45 in both the weekly and
		// monthly totals, with rating 4 beside them.
		assertEquals("45 4 45 4", w.getInt(1) + " " + w.getInt(2) + " " + m.getInt(1) + " " + m.getInt(2));
	}
}
