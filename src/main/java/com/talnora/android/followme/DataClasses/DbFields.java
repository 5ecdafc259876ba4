/*
 * Copies data between a row object and the database by reflection over public fields. read fills
 * fields from a cursor, and values builds the ContentValues that the data classes return from
 * getContentValues.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Maps the public fields of a data class to the columns of the same names. A column missing from
 * the cursor, or NULL, leaves its field null. Dates are whole seconds since the epoch in the
 * database.
 */
final class DbFields
{
	static void read(Object row, Cursor cursor)
	{
		// getFields also yields inherited public fields; static ones are skipped in both
		// directions.
		for (Field field : row.getClass().getFields())
		{
			int index = cursor.getColumnIndex(field.getName());
			if (Modifier.isStatic(field.getModifiers()) || index < 0 || cursor.isNull(index))
			{
				continue;
			}
			try
			{
				Class<?> type = field.getType();
				if (type == String.class)
				{
					field.set(row, cursor.getString(index));
				} else if (type == Integer.class)
				{
					field.set(row, cursor.getInt(index));
				} else if (type == Long.class)
				{
					field.set(row, cursor.getLong(index));
				} else if (type == Double.class)
				{
					field.set(row, cursor.getDouble(index));
				} else if (type == Date.class)
				{
					// Example: a stored 1500 becomes a Date of 1,500,000 ms; fields of any type
					// not listed here are left unset.
					field.set(row, new Date(cursor.getLong(index) * 1000));
				}
			} catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	static ContentValues values(Object row)
	{
		ContentValues values = new ContentValues();
		for (Field field : row.getClass().getFields())
		{
			if (Modifier.isStatic(field.getModifiers()))
			{
				continue;
			}
			try
			{
				Object value = field.get(row);
				String name = field.getName();
				// Every non-static field gets a key, so a null field writes NULL into its column.
				if (value == null)
				{
					values.putNull(name);
				} else if (value instanceof Date)
				{
					// Milliseconds below a whole second are dropped, e.g. 1,500,999 ms is stored
					// as 1500.
					values.put(name, ((Date) value).getTime() / 1000);
				} else if (value instanceof Integer)
				{
					values.put(name, (Integer) value);
				} else if (value instanceof Long)
				{
					values.put(name, (Long) value);
				} else if (value instanceof Double)
				{
					values.put(name, (Double) value);
				} else
				{
					// Any other type is stored as its toString text.
					values.put(name, value.toString());
				}
			} catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return values;
	}
}
