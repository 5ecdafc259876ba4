/*
 * Runs the periodic alert check off the main thread. onReceive hands the work to a new thread, and
 * checkAlerts asks the sync endpoint for alerts since the stored last check time of the current
 * show. It shows each alert that is present and not deleted as a notification, then stores the new
 * check time under the show's abbreviation.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The periodic alert check that BootReceiver schedules: asks the show server for the alerts sent
 * since the last check and shows each as a notification.
 */
public class AlertAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Context appContext = context.getApplicationContext();
		// goAsync keeps the broadcast alive after onReceive returns, so the network request can
		// run on the new thread; finish in the finally releases it even when the check throws.
		final PendingResult result = goAsync();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					checkAlerts(appContext);
				} finally
				{
					result.finish();
				}
			}
		}).start();
	}

	static void checkAlerts(Context context)
	{
		String abbreviation = SyncEngine.abbreviation(context);
		if (abbreviation == null)
		{
			return;
		}
		SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
		// Taken before the request, so an alert sent while the request runs is asked for again
		// next time rather than skipped; it is in seconds, the unit stored as the next since
		// value.
		long now = System.currentTimeMillis() / 1000;
		try
		{
			JSONArray alerts = new JSONObject(SyncEngine.download(SyncEngine.getSyncEndpoint(context) + "/alerts?since="
					+ prefs.getLong("lastAlertCheck-" + abbreviation, 0))).getJSONArray("alerts");
			for (int i = 0; i < alerts.length(); i++)
			{
				JSONObject json = alerts.getJSONObject(i);
				IBeaconAlert alert = IBeaconManger.getBeaconAlert(json.optString("id"), json);
				if (alert != null && !alert.deleted)
				{
					new GeofenceAlert(alert).triggerAlert(context, false, "scheduledAlert");
				}
			}
			// Reached only when every alert was handled; a failed request or parse leaves the old
			// time, so the next check asks for the same span again.
			prefs.edit().putLong("lastAlertCheck-" + abbreviation, now).commit();
		} catch (Exception e)
		{
			SyncEngine.filterExceptions(e);
		}
	}
}
