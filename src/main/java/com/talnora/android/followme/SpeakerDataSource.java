package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

public class SpeakerDataSource
{
	/**
	 * Each author's own text for the abstract (such as the affiliation given for it), by speaker id
	 */
	public static Map<String, String> getAuthorDetailText(Context context, String abstractId)
	{
		Map<String, String> texts = new HashMap<String, String>();
		// Authors with no text are absent from the map. If a speaker has two rows, the later row's
		// text wins.
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT speakerId, authorText FROM abstractAuthors WHERE abstractId = ? AND authorText IS NOT NULL AND authorText <> ''",
				new String[]{abstractId});
		// Null results give an empty map.
		while (r != null && r.moveToNext())
		{
			texts.put(r.getString(0), r.getString(1));
		}
		return texts;
	}
}
