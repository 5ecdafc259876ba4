/*
 * A speakers row of text fields only, each read from and written to the column of its own name by
 * DbFields.
 */
package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the speakers table
 */
public class Speaker implements DbEntity
{
	public String serverId;
	public String name;
	public String title;
	public String company;
	public String imageUrl;
	public String twitter;
	public String linkedIn;
	public String facebook;
	public String website;
	public String email;
	public String phone;
	public String bio;
	public String disclosures;

	/**
	 * Fields whose columns are absent or NULL stay null, so any contact detail may be missing.
	 */
	public Speaker(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
