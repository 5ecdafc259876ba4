package com.talnora.android.followme.DataTypes;

/**
 * An alert the show sends when the user reaches a place
 */
public class IBeaconAlert
{
	public String serverId;
	public String title;
	public String message;
	/**
	 * The scheduled check skips deleted alerts.
	 */
	public boolean deleted;
}
