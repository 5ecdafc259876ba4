package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * The exhibitor list; only its rules for showing exhibitors are here
 */
public class ExhibitorsListFragment
{
	/**
	 * The exhibitors whose hide_logo attribute is set, by id: their logos are not shown
	 */
	public static Map<String, Boolean> getExhibitorAttriHideLogos(Context context)
	{
		Map<String, Boolean> hidden = new HashMap<String, Boolean>();
		// Only a value of exactly '1' that is not deleted counts. The map only ever holds true,
		// and an absent id means the logo is shown.
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT objectId FROM objectAttributes WHERE objectType = 'exhibitor' AND name = 'hide_logo' AND value = '1' AND deleted <> 1", null);
		while (r != null && r.moveToNext())
		{
			hidden.put(r.getString(0), true);
		}
		return hidden;
	}
}
