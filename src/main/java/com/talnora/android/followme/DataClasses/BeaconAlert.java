package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the beaconAlerts table: an alert of a geofence, encrypted by the show server
 */
public class BeaconAlert implements DbEntity
{
	public String serverId;
	public String geofenceId;
	public String decryptKey;
	public String encryptedAsJson;

	/**
	 * Fields are filled by column name, so renaming a field cuts it off from its column.
	 */
	public BeaconAlert(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
