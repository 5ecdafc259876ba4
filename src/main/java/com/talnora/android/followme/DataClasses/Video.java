package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the videos table; sourceUrl is the video file, joined from its format
 */
public class Video implements DbEntity
{
	public String serverId;
	public String title;
	public String thumbnail;
	public String sourceUrl;
	public String caption;

	/**
	 * sourceUrl is filled only when the query selects that joined column.
	 */
	public Video(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
