/*
 * Keeps one LocationListener per process over the system location manager. Screens get it through
 * getInstance and call stopUpdatingLocation to remove it from the manager's updates; its callbacks
 * ignore every event.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The app's own location updates, shared by the screens that follow the user's position
 */
public class MapsLocationProvider implements LocationListener
{
	private static MapsLocationProvider instance = null;

	private final LocationManager locationManager;

	private MapsLocationProvider(Context context)
	{
		// The manager comes from the application context, so the static instance keeps no screen
		// alive.
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The provider; null where the device has no location service
	 */
	public static synchronized MapsLocationProvider getInstance(Context context)
	{
		// Nothing is created when the passed context has no location service, so callers get null
		// and the check repeats on the next call; once made, the same instance is returned.
		if (instance == null && context.getSystemService(Context.LOCATION_SERVICE) != null)
		{
			instance = new MapsLocationProvider(context);
		}
		return instance;
	}

	public void stopUpdatingLocation()
	{
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
