/*
 * A productPictures row; DbFields fills the URL and text fields from the columns of the same names
 * and writes them back, as NULL where a field is null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the productPictures table
 */
public class ProductPicture implements DbEntity
{
	public String serverId;
	public String url;
	public String thumbnailUrl;
	public String title;
	public String caption;

	public ProductPicture(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
