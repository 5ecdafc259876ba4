/*
 * A presentationSlides row whose public fields DbFields maps to columns of the same names;
 * slideNumber is an Integer, null when its column is NULL.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the presentationSlides table
 */
public class PresentationSlide implements DbEntity
{
	public String serverId;
	public String presentationId;
	public Integer slideNumber;
	public String image;

	public PresentationSlide(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
