package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the places table: a map
 */
public class Place implements DbEntity
{
	public String serverId;
	public String name;

	/**
	 * Only the serverId and name columns are read.
	 */
	public Place(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
