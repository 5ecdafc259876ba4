package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talnora.android.followme.AdEngine;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMShow;
import com.talnora.android.followme.GeofenceManager;
import com.talnora.android.followme.Installation;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.PushNotificationService;
import com.talnora.android.followme.ShellStats;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A class for shared show management methods
 */
public class ShowManagement
{
	/**
	 * Deactivate all show data without running an install
	 *
	 * @param context The calling context
	 */
	public static void deactivateShow(Context context)
	{
		// Cancel sync and ad callbacks
		SyncEngine.cancelled = true;
		AdEngine.setEnabled(false);

		// Cancel all scheduled notifications from the active show
		UserDatabase.removeScheduledNotifications(context);

		// Cancel all active geofences
		if (FMDatabase.isValidDatabase(context))
		{
			// Geofence removal failures are only logged so that the rest of the teardown still
			// runs.
			try
			{
				GeofenceManager.removeGeofences(context);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Stop all downloads
		DownloadsManager.stopService(context);

		// Stop monitoring any active beacons
		FMApplication.stopMonitoringBeacons(context);

		// Reset the active ad list and performance stats
		AdEngine.resetActiveAds();

		// Reset the user data
		Installation.resetInstall();

		// The push notification service is left active

		// Mark the deactivation history
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Keeps the outgoing abbreviation as prev_fm_abbreviation; if none was set this stores
		// null.
		ed.putString("prev_fm_abbreviation", prefs.getString("fm_abbreviation", null));
		ed.remove("fm_abbreviation");
		// apply() writes asynchronously, so the database resets below do not wait on the disk
		// write.
		ed.apply();

		// Reset all local sqlite databases
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		ShellUtils.resetDatabases(context);

		// Reset Rollbar custom data
		FMApplication.updateRollbarCustomData(context);

		// Reset all cached theme objects
		SyncEngine.resetThemeObjects();

		// Clears the cancel flag set at the start, so sync is cancelled only while the reset above
		// runs.
		SyncEngine.cancelled = false;
	}

	/**
	 * Force the show open in My Conferences mode
	 *
	 * @param activity The calling activity
	 * @param show     The show to open
	 */
	public static void forceShowOpen(Activity activity, FMShow show)
	{
		// Log install action, as needed
		boolean installed = ShellUtils.isShowInstalled(activity, show);
		// The installed state is read once up front and reused below, so the profile copy only
		// happens for a show that was not installed before this call.
		if (!installed)
		{
			ShellStats.logAction(activity, "Show Installed", show.abbreviation);

			// Create an installation, as needed
			Installation.createInstallation(activity, show.abbreviation);
		}

		// Check for multi pane support
		boolean multiPaneEnabled = SyncEngine.multiPaneEnabled(activity);

		// Remove all scheduled notifications before changing to a new show
		UserDatabase.removeScheduledNotifications(activity);

		// Reset the active ad list
		AdEngine.resetActiveAds();

		// Close the active database
		ShellUtils.resetDatabases(activity);

		// Update the saved show abbreviation
		SharedPreferences.Editor ed = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
		// The stored abbreviation uses hyphens; it is turned back to underscores below for the
		// push subscription.
		ed.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
		ed.putBoolean("locked", show.locked);
		// commit() writes synchronously so the new abbreviation is already stored when
		// SyncEngine.abbreviation reads it below.
		ed.commit();

		// Mark the updated show in Rollbar
		FMApplication.updateRollbarCustomData(activity);

		// Update any existing subscriptions
		if (PushNotificationService.hasGooglePlayServices(activity))
		{
			// The topic id comes from the saved preference rather than from show directly, so it
			// matches what the rest of the app will read.
			String new_show_id = SyncEngine.abbreviation(activity).replace("-", "_");
			PushNotificationService.subscribe(new_show_id);
		}

		// Ensure the needed internal directories exist
		ShellUtils.getFilesDir(activity).mkdirs();

		// Written after the show switch, so the flag read earlier from the old show's state is
		// kept for the new one.
		ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("multiPane", multiPaneEnabled).commit();

		// Remove any existing installation data
		Installation.resetInstall();

		// Reset any cached theme data
		SyncEngine.resetThemeObjects();

		// Copy shared profile data
		if (!installed)
		{
			ShellUtils.copySharedProfileData(activity, show.abbreviation);
		}

		// Log open action, as needed
		ShellStats.logAction(activity, "Show Opened", show.abbreviation);

		// Restart the application from the launch screen
		Intent intent = new Intent(activity, LaunchScreen.class);
		// Starting LaunchScreen and finishing this activity makes the app reload against the newly
		// saved show.
		intent.putExtra("no_delay", true);
		activity.startActivity(intent);
		activity.finish();
	}


	/**
	 * Whether or not the given show is already bundled into the apk
	 *
	 * @param context The calling context
	 * @param abbreviation The abbreviation for the show to check
	 * @return Returns true if a flat JSON file exists matching the show abbreviation
	 */
	public static boolean hasBundledShow(Context context, String abbreviation)
	{
		try
		{
			// Any failure listing assets is treated as no bundled show.
			List<String> assets = Arrays.asList(context.getAssets().list(""));
			String show_json_abbrev = abbreviation + ".json";

			if (assets.contains(show_json_abbrev))
			{
				return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Also reached when listing assets throws.
		return false;
	}

	/**
	 * If available, load a given JSON file bundled into the apk as the app's starter data
	 *
	 * @param : con - the calling context
	 * @return Returns any valid FMShow, if the file is available
	 */
	public static FMShow getBundledShow(Context con, String abbreviation)
	{
		FMShow show = null;

		BufferedReader reader = null;

		try
		{
			List<String> assets = Arrays.asList(con.getAssets().list(""));
			String show_json_abbrev = abbreviation + ".json";

			// Only assets at the root whose name is the abbreviation plus ".json" count as
			// bundled.
			if (assets.contains(show_json_abbrev))
			{
				reader = new BufferedReader(new InputStreamReader(con.getAssets().open(show_json_abbrev)));

				StringBuilder buf = new StringBuilder();
				String line = reader.readLine();
				while (line != null)
				{
					// readLine strips line breaks; the lines are joined without them, which JSON
					// parsing tolerates.
					buf.append(line);
					line = reader.readLine();
				}

				JSONObject json_data = new JSONObject(buf.toString());
				// The show is keyed by the abbreviation inside the JSON, not by the file name it
				// was loaded from.
				show = ShellUtils.getShow(con, json_data.getString("abbreviation"), json_data);
			}
		} catch (Exception e)
		{
			// Read or parse errors leave show null, so callers get null both for a missing and for
			// an invalid file.
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				IoUtils.closeSilently(reader);
			}
		}

		return show;
	}

	/**
	 * Delete all user content and prefs, and log out
	 *
	 * @param context The context that deleted the permanent lock
	 * @param requestId The request id to be marked in local prefs
	 */
	public static void deleteUserData(final Context context, final String requestId)
	{
		// The context is captured before the background task so the work does not rely on the
		// caller staying alive.
		final Context activeContext = FMApplication.getSafeContext(context);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			public Void doInBackground(Void... params)
			{
				UserDatabase.deleteAllDatabases(activeContext);
				ShellUtils.deleteAllUserPreferences(activeContext);

				// The request id is recorded only when given; a null id just wipes data without
				// marking permLock.
				if (requestId != null)
				{
					SharedPreferences prefs = activeContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("permLock", requestId);
					ed.apply();
				}

				if (SyncEngine.isMSA(activeContext))
				{
					ShowManagement.deactivateShow(activeContext);  // Reset the app as though no show was installed, for MSA
				}

				Intent intent = new Intent(activeContext, LaunchScreen.class);
				// The launch screen replaces the whole task, because the existing screens refer to
				// data that was just deleted.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  // Erase existing activity stack
				activeContext.startActivity(intent);

				return null;
			}
		}.execute();
	}

	/**
	 * Check to see if the current user was deleted.
	 * If so, launch a dialog to let the user know and wipe all content
	 *
	 * @param context The context from which this check is launched
	 */
	public static void checkUserDeleted(final Activity context)
	{
		// A dialog cannot be shown on a missing or finishing activity.
		if (context == null || context.isFinishing())
		{
			return;
		}

		try
		{
			final SharedPreferences plp = context.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE);
			if (plp.contains("deleteRequestId"))
			{
				final AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle(SyncEngine.localizeString(context, "User Deleted"))
						.setMessage(SyncEngine.localizeString(context, "userDeletedMessage", "The user has been marked for deletion on another device."))
						.setPositiveButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// The id is read when the button is pressed, not when the dialog
								// is built.
								deleteUserData(context, plp.getString("deleteRequestId", null));
							}

						}).create();

				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Checked again because the activity can start finishing before this
							// runnable runs on the UI thread.
							if (context == null || context.isFinishing())
							{
								return;
							}
							dialog.show();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
