package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the handouts table: a file assigned to an exhibitor, event or product
 */
public class Handout implements DbEntity
{
	public String serverId;
	public String url;
	public String title;
	public String description;

	/**
	 * Fields are set by column name; an unknown column is ignored.
	 */
	public Handout(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
