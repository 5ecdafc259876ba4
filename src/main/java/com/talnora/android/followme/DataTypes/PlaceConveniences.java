package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.UserDatabase;

public class PlaceConveniences
{
	/**
	 * The first map matching the selection; null when none does
	 */
	public static Place getPlaceMatching(Context context, String selection, String[] args)
	{
		try
		{
			// Exceptions are logged and turned into null, so callers see an error as no match.
			return CoreAppsDatabase.getInstance(context).load(Place.class, selection, args);
		} catch (Exception e)
		{
			FMApplication.handleSilentException(e);
			return null;
		}
	}

	/**
	 * The text of the user's notes on the map, one row each, in column 0
	 */
	public static Cursor getMapNotesCursor(Context context, Place place)
	{
		// The caller must close the cursor. place needs a serverId. Rows come oldest first.
		return UserDatabase.getDatabase(context).rawQuery("SELECT notes FROM userMapNotes WHERE placeId = ? AND notes IS NOT NULL ORDER BY date",
				new String[]{place.serverId});
	}
}
