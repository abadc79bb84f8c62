/*
 * Base class that opens a writable SQLite database through a supplied helper when it is
 * constructed. It also offers static helpers that read typed columns by name from a Cursor. The
 * column helpers throw when a column is absent, while getDate returns null on any failure. close()
 * and open() can be paired to release and reacquire the database, as DatabaseBackup.restore does.
 */
package com.talvenor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicDbAdapter {
	protected static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	protected SQLiteOpenHelper dbHelper;
	protected SQLiteDatabase database;
	protected final Context context;

	protected BasicDbAdapter(Context context, SQLiteOpenHelper dbHelper) {
		// The date format is static and shared by all adapters. Strict parsing rejects
		// out-of-range fields such as month 13 instead of rolling them over.
		dateFormat.setLenient(false);
		this.context = context;
		this.dbHelper = dbHelper;
		open();
	}

	public static int getInt(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
	}

	public static float getFloat(Cursor cursor, String columnName) {
		return cursor.getFloat(cursor.getColumnIndexOrThrow(columnName));
	}

	public static boolean getBoolean(Cursor cursor, String columnName) {
		// Only a stored 1 is true; 0, 2 or any other integer is false.
		return cursor.getInt(cursor.getColumnIndexOrThrow(columnName)) == 1;
	}

	public static String getString(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}

	public static Date getDate(Cursor cursor, String columnName) {
		try {
			String dateStr = getString(cursor, columnName);
			if (dateStr != null) {
				// A value without a colon is treated as a date only and gets midnight appended, so
				// both stored forms parse with one pattern.
				if (dateStr.indexOf(":") == -1) {
					dateStr += " 00:00";
				}
				return dateFormat.parse(dateStr);
			}
		}
		catch(Exception e) {}
		return null;
	}

	public final String getPath() {
		return database.getPath();
	}

	public final void open() {
		try {
			this.database = dbHelper.getWritableDatabase();
			// SQLite enables foreign-key enforcement per connection, so it is switched on at every
			// open; failures are only logged, never thrown.
			database.execSQL("PRAGMA foreign_keys=ON;");
		}
		catch(Exception ex) {
			Log.e("BasicDBAdapter", "Error opening database: " + ex.getMessage());
		}
	}

	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
