/*
 * A products row read and written by DbFields through its public fields, one column per field
 * name; columns missing from the cursor leave their fields null.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the products table
 */
public class Product implements DbEntity
{
	public String serverId;
	public String name;
	public String imageUrl;
	public String exhibitorId;
	public String website;
	public String description;

	public Product(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
