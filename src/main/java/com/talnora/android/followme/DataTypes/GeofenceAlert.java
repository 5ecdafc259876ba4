package com.talnora.android.followme.DataTypes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.UserDatabase;

/**
 * An alert of a geofence, shown as a notification when the user enters the fence
 */
public class GeofenceAlert extends IBeaconAlert
{
	private static final String CHANNEL = "alerts";

	/** The row the alert was read from */
	public BeaconAlert data;

	/**
	 * Copies only the shared fields. data is not set here and stays null.
	 */
	public GeofenceAlert(IBeaconAlert alert)
	{
		serverId = alert.serverId;
		title = alert.title;
		message = alert.message;
		deleted = alert.deleted;
	}

	/**
	 * Shows the alert as a notification and logs it under source
	 */
	public void triggerAlert(Context context, boolean inApp, String source)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels are required from Android O. Creating the same channel again changes
			// nothing, so this can run for every alert.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The notification is tagged with serverId and id 0, so the same alert shown again
		// replaces its notification instead of adding a second.
		manager.notify(serverId, 0, new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.build());
		UserDatabase.logAction(context, "Alert Triggered", source, serverId);
	}
}
