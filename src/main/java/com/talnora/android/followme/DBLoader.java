package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a show database that was built elsewhere (by the sync); it never creates or changes the
 * schema.
 */
public class DBLoader extends SQLiteOpenHelper
{
	public DBLoader(Context context, String absolutePath)
	{
		// Version 1 with empty callbacks: opening never builds or migrates tables, and the file's
		// existing schema is used as it is.
		super(context, absolutePath, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Left empty because the default implementation throws when the file's version is higher than
	 * 1.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
