package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * STAND-IN for the online profile sign-in, whose service cannot be had here: it marks the user
 * logged in to the open show and returns to the screen that asked.
 */
public class OPLFragment
{
	public static void onlineProfileLogin(Activity activity, Fragment fragment)
	{
		// The flag is kept per show, under the open show's abbreviation, so another show is not
		// marked logged in.
		ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("oplLoggedIn-" + SyncEngine.abbreviation(activity), true).commit();
		UserDatabase.logAction(activity, "Online Profile Login", null);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Logged in"), Toast.LENGTH_SHORT).show();
	}
}
