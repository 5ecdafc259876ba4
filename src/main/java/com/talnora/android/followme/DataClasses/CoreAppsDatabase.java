/*
 * Wraps a ShowDatabase opened at a file path and maps DbEntity subclasses to table names derived
 * from their class names, so callers can read and write rows by entity class. Read methods hold
 * the static ShowDatabase lock while walking a cursor and build each row object through the
 * entity's public constructor that takes a Cursor. Write methods pass straight through to
 * ShowDatabase without taking that lock here.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoreAppsDatabase
{
	public ShowDatabase db;
	public String path;

	public CoreAppsDatabase(Context context, String path)
	{
		db = new ShowDatabase(context, new File(path));
		this.path = path;
	}

	/**
	 * Each call builds a new wrapper over the default show database path instead of reusing an
	 * existing one.
	 */
	public static CoreAppsDatabase getInstance(Context context)
	{
		return new CoreAppsDatabase(context, ShowDatabase.getDatabasePath(context).getPath());
	}

	public boolean hasResults(String query, String[] args)
	{
		return db.queryHasResults(query, args);
	}

	/**
	 * The table name is the simple class name with its first letter lowercased plus "s", so
	 * ProductItem becomes productItems; only ProductCategory is special-cased, to
	 * productCategories.
	 */
	public <T extends DbEntity> String getTableName(Class<T> cls)
	{
		String className = cls.getSimpleName();

		// Make a lowercase version of the class name for the table name
		String tableName = className.substring(0, 1).toLowerCase() + className.substring(1);

		// Handle special plural for the productCategories table
		if ("productCategory".equals(tableName))
		{
			return "productCategories";
		}

		// All the rest of our tables use "s" for their pluralizations
		return tableName + "s";
	}

	/**
	 * The SQL is used as given, so the entity class only decides how each row is built. T must
	 * have a public constructor taking a Cursor, or getConstructor throws and the exception
	 * reaches the caller.
	 */
	public <T extends DbEntity> List<T> rawQuery(Class<T> cls, String query, String[] selectionArgs) throws Exception
	{
		List<T> list = new ArrayList<>();
		ShowDatabase.lock();
		Cursor cursor = null;

		try
		{
			cursor = db.getRawDb().rawQuery(query, selectionArgs);

			while (cursor.moveToNext())
			{
				list.add(cls.getConstructor(Cursor.class).newInstance(cursor));
			}
		} finally
		{
			// Unlocking in finally means a failing query or row constructor still releases the
			// shared lock before the exception propagates.
			ShowDatabase.unlock();

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	public <T extends DbEntity> List<T> query(Class<T> cls, String selection, String[] selectionArgs, String groupBy, String orderBy) throws Exception
	{
		List<T> list = new ArrayList<>();
		ShowDatabase.lock();
		Cursor cursor = null;

		try
		{
			// Passing null for columns selects every column, and the having clause is always null.
			cursor = db.getRawDb().query(getTableName(cls), null, selection, selectionArgs, groupBy, null, orderBy);

			while (cursor.moveToNext())
			{
				list.add(cls.getConstructor(Cursor.class).newInstance(cursor));
			}
		} finally
		{
			ShowDatabase.unlock();

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same as the other query overload but also passes limit through, so "10" returns at most ten
	 * rows.
	 */
	public <T extends DbEntity> List<T> query(Class<T> cls, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) throws Exception
	{
		List<T> list = new ArrayList<>();
		ShowDatabase.lock();
		Cursor cursor = null;

		try
		{
			cursor = db.getRawDb().query(getTableName(cls), null, selection, selectionArgs, groupBy, null, orderBy, limit);

			while (cursor.moveToNext())
			{
				list.add(cls.getConstructor(Cursor.class).newInstance(cursor));
			}
		} finally
		{
			ShowDatabase.unlock();

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Asks for at most one row and returns the first match, or null when nothing matches.
	 */
	public <T extends DbEntity> T load(Class<T> cls, String selection, String[] selectionArgs) throws Exception
	{
		ShowDatabase.lock();
		Cursor cursor = null;
		T value = null;

		try
		{
			cursor = db.getRawDb().query(getTableName(cls), null, selection, selectionArgs, null, null, null, "1");

			if (cursor.moveToFirst())
			{
				value = cls.getConstructor(Cursor.class).newInstance(cursor);
			}

		} finally
		{
			ShowDatabase.unlock();

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return value;
	}

	/**
	 * The table is chosen from the object's runtime class, not from the declared type T.
	 */
	public <T extends DbEntity> void insert(T dbObject)
	{
		db.insert(getTableName(dbObject.getClass()), null, dbObject.getContentValues());
	}

	public <T extends DbEntity> void update(Class<T> cls, ContentValues values, String whereClause, String[] whereArgs)
	{
		db.update(getTableName(cls), values, whereClause, whereArgs);
	}

	public <T extends DbEntity> void delete(Class<T> cls, String whereClause, String[] whereArgs)
	{
		db.delete(getTableName(cls), whereClause, whereArgs);
	}
}
