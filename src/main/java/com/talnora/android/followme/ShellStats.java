/*
 * Appends an action, its detail and a timestamp to a table in a database file of its own, outside
 * any show's folder.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Usage stats of the app shell, across shows; kept in the shell's own database.
 */
public class ShellStats
{
	public static void logAction(Context context, String action, String detail)
	{
		try
		{
			// The database is opened on each call and closed in finally, so no connection stays
			// open between calls.
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("shell.sqlite3"), null);
			try
			{
				// The table is created on first use, so the first call needs no setup.
				db.execSQL("CREATE TABLE IF NOT EXISTS shellStats (action TEXT, detail TEXT, date INTEGER)");
				ContentValues values = new ContentValues();
				values.put("action", action);
				values.put("detail", detail);
				// Seconds since the epoch, not milliseconds.
				values.put("date", System.currentTimeMillis() / 1000);
				db.insert("shellStats", null, values);
			} finally
			{
				db.close();
			}
		} catch (Exception e)
		{
			// Any failure is handed to handleSilentException, so logging never breaks the caller.
			FMApplication.handleSilentException(e);
		}
	}
}
