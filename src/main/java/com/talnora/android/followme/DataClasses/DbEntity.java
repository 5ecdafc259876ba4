package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;

/**
 * A row of a show database table; the table is named after the class (CoreAppsDatabase.getTableName)
 */
public interface DbEntity
{
	/**
	 * Maps each column name to its value, ready for insert or update.
	 */
	ContentValues getContentValues();
}
