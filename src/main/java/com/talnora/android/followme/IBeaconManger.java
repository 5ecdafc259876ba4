package com.talnora.android.followme;

import com.talnora.android.followme.DataTypes.IBeaconAlert;

import org.json.JSONObject;

public class IBeaconManger
{
	/**
	 * The alert of a decrypted alert row; null when the row is missing or has no message
	 */
	public static IBeaconAlert getBeaconAlert(String serverId, JSONObject json)
	{
		// optString gives "" for a missing key, so a row with no message, or an empty one, gives
		// null.
		if (json == null || json.optString("message").length() == 0)
		{
			return null;
		}
		IBeaconAlert alert = new IBeaconAlert();
		alert.serverId = serverId;
		alert.title = json.optString("title");
		alert.message = json.optString("message");
		alert.deleted = json.optBoolean("deleted", false);
		return alert;
	}
}
