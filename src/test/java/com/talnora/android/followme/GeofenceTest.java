/*
 * Checks the app's location and alert code against the bundled show after its content has been
 * synced. It covers the boot receiver's alarm and geofence job, the geofence list read back from
 * the database, the job service reacting to simulated fixes, transition broadcasts, and the
 * periodic alert check. Notifications are observed through the shadowed notification manager via
 * notificationTitles(). Logged actions are counted in the userActions table via logged(). Fixes
 * are fed through fix(), which also runs the main looper so the app's listeners receive them.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.FMGeofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends AppTest
{

	@Before
	public void setUp() throws Exception
	{
		ShowFixture.openBundledShow();
		// Syncing must succeed, because the geofences and alerts these tests use come from the
		// synced content.
		assertTrue(SyncEngine.syncShowContent(context));
	}

	/** The titles of the notifications shown, once the expected ones came and the app's work is done */
	private List<String> notificationTitles(int expected) throws Exception
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The loop waits only until at least the expected count has arrived. With 0 it ends at
		// once, so Start.awaitIdle is what lets pending work finish before the titles are read.
		while (shadowOf(manager).getAllNotifications().size() < expected)
		{
			// Idling runs work posted to the main thread, and the short sleep gives background
			// threads time to post their notifications.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		Start.awaitIdle();
		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf(manager).getAllNotifications())
		{
			titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		}
		return titles;
	}

	private int logged(String action)
	{
		// Counts logged actions of one kind. Callers compare the count with an exact number, so a
		// duplicate entry fails the check.
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT COUNT(*) FROM userActions WHERE action = ?", new String[]{action});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void bootInstallsTheAlertAlarmAndStartsGeofencing()
	{
		// The installed flag is static and outlives a single test, so it is reset to make the
		// receiver do its install work again.
		BootReceiver.installed = false;
		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's pending intent must name AlertAlarmReceiver as its target
		// component.
		assertEquals(AlertAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(GeofenceJobService.isJobServiceOn(context));

		// Removing geofences switches the job service off. Stopping beacon monitoring then cancels
		// the alert alarm, leaving none scheduled.
		GeofenceManager.removeGeofences(context);
		assertFalse(GeofenceJobService.isJobServiceOn(context));
		FMApplication.stopMonitoringBeacons(context);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void aServiceDestroyedWhileAsleepHearsNoMoreGeofenceChanges()
	{
		// The service is created and started with flags 0 and start id 1, as the system would
		// start it.
		org.robolectric.android.controller.ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
		// The scan ends and the service sleeps, then it is stopped
		ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(service.get().listening);
		service.destroy();
		// Removing geofences after destroy, then idling the looper, must not throw; nothing else
		// is checked after this point.
		GeofenceService.removeGeofences(context);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void syncedGeofencesAreListedWithoutDeletedOrUndecryptableRows()
	{
		ContentValues broken = new ContentValues();
		broken.put("serverId", "G9");
		broken.put("decryptKey", "wrong");
		// This row's key does not match its payload, so getGeofenceById returns null for G9 below.
		broken.put("encryptedAsJson", "bm90IGVuY3J5cHRlZA==");
		FMDatabase.getDatabase(context).insert("geofences", null, broken);

		// With false, two geofences come back with G1 first; passing true returns one more.
		List<FMGeofence> fences = GeofenceManager.getAllGeofences(context, false);
		assertEquals(2, fences.size());
		assertEquals("G1", fences.get(0).getFenceId());
		assertEquals("Exhibit Hall", fences.get(0).getName());
		assertEquals(120, fences.get(0).getRadius(), 0);
		assertEquals(3, GeofenceManager.getAllGeofences(context, true).size());
		assertEquals(40.753, GeofenceManager.getGeofenceById(context, "G2").getLatitude(), 1e-9);
		assertNull(GeofenceManager.getGeofenceById(context, "G9"));
		// G1 has exactly one alert attached.
		assertEquals(1, GeofenceManager.getGeofenceAlertsById(context, "G1").size());
	}

	private static void fix(LocationManager locations, Location location)
	{
		// The shadow delivers the fix, and idling the main looper runs the listeners that handle
		// it.
		shadowOf(locations).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	private static Location at(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current wall-clock time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void theJobServiceAlertsOnEnteringAndLogsTheExit() throws Exception
	{
		// Fine location is granted and the GPS provider enabled so the job can ask for a fix. The
		// permission test below leaves both unset.
		shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GeofenceJobService job = Robolectric.setupService(GeofenceJobService.class);

		// Each round restarts the job, which returns true, and then feeds it one fix. This first
		// fix lies away from every fence, so no notification follows.
		assertTrue(job.onStartJob(null));
		fix(locations, at(40.0, -70.0));
		assertEquals(0, notificationTitles(0).size());

		assertTrue(job.onStartJob(null));
		// This fix lies inside G1, so its entry notification is shown and one entry is logged.
		// Moving away again in the third round logs one exit.
		fix(locations, at(40.7571, -73.9991));
		assertEquals(java.util.Arrays.asList("Welcome to the Exhibit Hall"), notificationTitles(1));
		assertEquals(1, logged("Geofence Entered"));

		assertTrue(job.onStartJob(null));
		fix(locations, at(40.1, -70.1));
		assertEquals(1, logged("Geofence Exited"));
	}

	@Test
	public void withoutLocationPermissionTheJobAsksForNoFix()
	{
		GeofenceJobService job = Robolectric.setupService(GeofenceJobService.class);
		assertTrue(job.onStartJob(null));
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without the permission, no location request is registered on either the network or the
		// GPS provider.
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty() && shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void broadcastTransitionsReachTheAlerts() throws Exception
	{
		// The receiver is called directly with an entry broadcast for G2, as the system would
		// deliver it.
		new GeofenceTransitionsService().onReceive(context, new Intent(GeofenceService.ENTERED_GEOFENCE).putExtra("id", "G2"));
		assertEquals(java.util.Arrays.asList("Badge pickup"), notificationTitles(1));
		new GeofenceTransitionsService().onReceive(context, new Intent(GeofenceService.EXITED_GEOFENCE).putExtra("id", "G2"));
		assertEquals(1, logged("Geofence Exited"));
	}

	@Test
	public void thePeriodicCheckShowsEachDueAlertOnce() throws Exception
	{
		// The first check shows the one alert that is due. After the notifications are cleared, a
		// second check shows none, so a shown alert is not repeated.
		AlertAlarmReceiver.checkAlerts(context);
		assertEquals(java.util.Arrays.asList("Welcome"), notificationTitles(1));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		AlertAlarmReceiver.checkAlerts(context);
		assertEquals(0, notificationTitles(0).size());
	}
}
