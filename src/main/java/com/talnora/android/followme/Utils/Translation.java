package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations of show content, from the show database's translations table
 */
public final class Translation
{
	/**
	 * The field of the object in lang; defaultValue (which may be null) when it has none
	 */
	public static String getTranslation(Context context, String field, String defaultValue, String lang, String objectId)
	{
		// Null values are skipped, so a null translation falls back to defaultValue. With several
		// rows any one may come back.
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM translations WHERE objectId = ? AND field = ? AND locale = ? AND value IS NOT NULL LIMIT 1",
				new String[]{objectId, field, lang});
		return r != null && r.moveToFirst() ? r.getString(0) : defaultValue;
	}

	/**
	 * The field of every object of the type in lang, by object id
	 */
	public static Map<String, String> getAllTranslationsForField(Context context, String field, String objectType, String lang)
	{
		Map<String, String> translations = new HashMap<String, String>();
		// With several rows for an object the last one read wins.
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT objectId, value FROM translations WHERE field = ? AND objectType = ? AND locale = ? AND value IS NOT NULL",
				new String[]{field, objectType, lang});
		// A null result gives an empty map.
		while (r != null && r.moveToNext())
		{
			translations.put(r.getString(0), r.getString(1));
		}
		return translations;
	}
}
