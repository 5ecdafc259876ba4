/*
 * Gives access to the open show's database through ShowDatabase, and reads a show's time zone and
 * start and end dates from its JSON record. The record is either the current show's, from
 * SyncEngine, or the one stored for a given abbreviation, read through ShellUtils. Each
 * getDatabase call returns a new ShowDatabase wrapper, while loading and freeing go through
 * ShowDatabase's static methods. Time zone and date lookups never throw; a missing record, key or
 * value falls back to the device time zone or to the current time.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.ShowDatabase;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The open show's database, and the show's time zone and dates from its record
 */
public class FMDatabase
{
	public static ShowDatabase getDatabase(Context context)
	{
		return new ShowDatabase(context, ShowDatabase.getDatabasePath(context));
	}

	/**
	 * Loads the given show database in place of the open one, until resetDatabase
	 */
	public static ShowDatabase getDatabase(Context context, File file, boolean forceReload)
	{
		// Loads the file into ShowDatabase before returning a wrapper built with no path.
		ShowDatabase.loadDatabase(context, file, forceReload);
		return new ShowDatabase(context, null);
	}

	public static boolean hasTable(Context context, String table)
	{
		return getDatabase(context).hasTable(table);
	}

	public static boolean isValidDatabase(Context context)
	{
		try
		{
			// Any exception while checking counts as an invalid database, not as an error.
			return getDatabasePath(context).exists() && getDatabase(context).isDatabaseLoaded();
		} catch (Exception e)
		{
			return false;
		}
	}

	public static void resetDatabase()
	{
		// Freeing happens under ShowDatabase's lock, and the finally block releases the lock even
		// if freeing throws.
		ShowDatabase.lock();
		try
		{
			ShowDatabase.freeDatabase();
		} finally
		{
			ShowDatabase.unlock();
		}
	}

	public static File getDatabasePath(Context context)
	{
		return ShowDatabase.getDatabasePath(context);
	}

	public static TimeZone getTimeZone(Context context)
	{
		return timeZone(SyncEngine.getShowRecord(context));
	}

	public static TimeZone getTimeZone(Context context, String abbreviation)
	{
		return timeZone(record(context, abbreviation));
	}

	public static Date getShowStartDate(Context context)
	{
		return date(SyncEngine.getShowRecord(context), "startDate");
	}

	public static Date getShowEndDate(Context context)
	{
		return date(SyncEngine.getShowRecord(context), "endDate");
	}

	public static Date getShowStartDate(Context context, String abbreviation)
	{
		return date(record(context, abbreviation), "startDate");
	}

	public static Date getShowEndDate(Context context, String abbreviation)
	{
		return date(record(context, abbreviation), "endDate");
	}

	private static JSONObject record(Context context, String abbreviation)
	{
		JSONObject record = ShellUtils.readShowRecord(ShellUtils.showRecordFile(context, abbreviation));
		// A missing record becomes an empty object, so timeZone and date take their fallbacks.
		return record != null ? record : new JSONObject();
	}

	private static TimeZone timeZone(JSONObject record)
	{
		String id = record.optString("timeZone", null);
		// With no timeZone key, the device's default zone is used.
		return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	/**
	 * The record's yyyy-MM-dd date at midnight in the show's time zone; an end date is the end of
	 * that day. Today when the record has none.
	 */
	private static Date date(JSONObject record, String key)
	{
		// Locale.US keeps the digit parsing independent of the device locale, and the zone makes
		// midnight the show's midnight.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(timeZone(record));
		try
		{
			Date day = format.parse(record.getString(key));
			// An end date becomes midnight plus 86,399 seconds, which is 23:59:59 of that day in
			// the show's zone.
			return key.equals("endDate") ? new Date(day.getTime() + 24L * 3600 * 1000 - 1000) : day;
		} catch (Exception e)
		{
			return new Date();
		}
	}
}
