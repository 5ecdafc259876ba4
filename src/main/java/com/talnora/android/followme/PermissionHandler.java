/*
 * Tells whether a context holds at least one of several permissions; an empty array gives false.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionHandler
{
	public interface PermissionCallback
	{
		void onPermissionGranted();

		void onPermissionDenied();
	}

	/**
	 * True when at least one of the permissions is granted
	 */
	public static boolean hasAnyPermission(Context context, String[] permissions)
	{
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
			{
				return true;
			}
		}
		return false;
	}
}
