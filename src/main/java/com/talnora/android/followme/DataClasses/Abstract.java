package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the abstracts table; fullAbstract is the full paper's URL, a download when fullAbstractIsDownload is 1
 */
public class Abstract implements DbEntity
{
	public String serverId;
	public String name;
	public String number;
	public String category;
	public String subCategory;
	public String authors;
	public String body;
	public String bodyCrc32;
	public String fullAbstract;
	/**
	 * This is an Integer rather than a boolean because DbFields maps only String, Integer, Long,
	 * Double and Date.
	 */
	public Integer fullAbstractIsDownload;
	public String type;

	/**
	 * Any column missing from the cursor leaves its field null, so partial queries work.
	 */
	public Abstract(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
