package com.talnora.android.followme;

import org.json.JSONObject;

/**
 * A show known to the app, built from its show record by ShellUtils.getShow.
 */
public class FMShow
{
	public String abbreviation;
	public String name;
	public boolean locked;

	FMShow(JSONObject record)
	{
		abbreviation = record.optString("abbreviation");
		// A record with no name uses the abbreviation, which is "" when that is missing too.
		name = record.optString("name", abbreviation);
		locked = record.optBoolean("locked", false);
	}
}
