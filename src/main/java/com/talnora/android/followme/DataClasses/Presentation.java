package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the presentations table: the slides of an event
 */
public class Presentation implements DbEntity
{
	public String serverId;
	public String eventId;
	public String title;

	/**
	 * A missing column or a NULL leaves its field null.
	 */
	public Presentation(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
