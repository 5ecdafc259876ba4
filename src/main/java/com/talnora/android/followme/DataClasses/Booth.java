/*
 * A booths row mapped by DbFields: each public field is read from and written to the column of the
 * same name, so renaming a field changes the column it uses.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the booths table: a booth or room on a map place
 */
public class Booth implements DbEntity
{
	public String serverId;
	public String number;
	public String placeId;
	public String type;
	public String exhibitorId;
	public Integer backgroundColor;
	public String requiredCaption;
	public String fullCaption;
	public String image;
	/**
	 * The booth's box and caption box; any of them is null when its column is NULL.
	 */
	public Double boundsX;
	public Double boundsY;
	public Double boundsWidth;
	public Double boundsHeight;
	public Double captionX;
	public Double captionY;
	public Double captionWidth;
	public Double captionHeight;
	public Integer isRectangular;

	public Booth(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
