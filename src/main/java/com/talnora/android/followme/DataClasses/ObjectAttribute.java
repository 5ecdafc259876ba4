package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the objectAttributes table: a named value of an object, such as custom_detail
 */
public class ObjectAttribute implements DbEntity
{
	public String name;
	public String value;

	/**
	 * Builds a row in code before it is stored. Both fields start null.
	 */
	public ObjectAttribute()
	{
	}

	public ObjectAttribute(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
