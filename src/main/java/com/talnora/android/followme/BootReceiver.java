/*
 * Keeps a repeating wake-up alarm for AlertAlarmReceiver scheduled, and starts geofencing after
 * boot. Every broadcast first calls installAlarm, which a static flag limits to one registration
 * per process.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

  public final static String BB10_BOOT_COMPLETED = "com.talnora.android.followme.BB10_BOOT_COMPLETED";

  /**
   * Returns one hour in milliseconds, or ten minutes while now lies strictly between the show's
   * start and end; any exception reading the dates leaves the hour.
   */
  private long bestCheckTime(Context context) {
    long time = 1000 * 60 * 60;
    try {
      // If show is currently happening, check every 10
      // minutes. Otherwise, check every hour.
      Date startDate = FMDatabase.getShowStartDate(context);
      Date endDate = FMDatabase.getShowEndDate(context);
      if (new Date().getTime() > startDate.getTime() &&
          new Date().getTime() < endDate.getTime()) {
        time = 1000 * 60 * 10;
      }
    } catch (Exception e) {
    }

    return time;
  }

  /**
   * Static, so it resets with the process and the alarm is registered again on the next start.
   */
  static boolean installed = false;

  @Override
  public void onReceive(Context context, Intent intent) {
    installAlarm(context);
    if (BB10_BOOT_COMPLETED.equals(intent.getAction()) ||
        Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        ) {

      GeofenceManager.initGeofenceService(context);

    }
  }

  public static void installAlarm(Context context) {
    if (installed) return;

    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent alertIntent = new Intent(context, AlertAlarmReceiver.class);
    PendingIntent alertPendingIntent =
        PendingIntent.getBroadcast(context, 0, alertIntent, 0);
    installed = true;
    // Cancelling the matching PendingIntent first replaces an alarm left from an earlier process
    // rather than adding a second; the first firing comes half an hour out.
    alarms.cancel(alertPendingIntent);
    // Repeat every 30 minutes
    alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alertPendingIntent);
  }

}
