/*
 * Decides where the app starts. With no open show it opens the bundled show for the slug and
 * leaves, letting that restart this screen. Otherwise it restores any saved launch link, shows the
 * show's name as a splash, and starts ads, the alarm and geofencing. It then opens the panes: at
 * once or after the splash delay when the show's database exists, or after a background sync when
 * it does not.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.ShowManagement;

/**
 * The start: opens the show bundled with the app when none is open, syncs the show's content when
 * it is not on the device yet, then opens the panes with the link the app was started with.
 */
public class LaunchScreen extends Activity
{
	/**
	 * Milliseconds the splash stays up before the panes open.
	 */
	private static final long SPLASH_DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		if (SyncEngine.abbreviation(this) == null)
		{
			FMShow show = ShowManagement.getBundledShow(this, SyncEngine.slug(this));
			if (show != null)
			{
				// The show's opening restarts this screen; the link waits in Prefs till then
				if (getIntent().getData() != null)
				{
					prefs.edit().putString("launchLink", getIntent().getDataString()).commit();
				}
				ShowManagement.forceShowOpen(this, show);
				return;
			}
		}
		// Restores the link saved before the restart, only when this launch brought none, and
		// removes it so it is used once.
		if (getIntent().getData() == null && prefs.contains("launchLink"))
		{
			getIntent().setData(Uri.parse(prefs.getString("launchLink", null)));
			prefs.edit().remove("launchLink").commit();
		}

		TextView splash = new TextView(this);
		splash.setGravity(Gravity.CENTER);
		splash.setTextSize(24);
		splash.setText(SyncEngine.getShowName(this));
		setContentView(splash);

		AdEngine.setEnabled(true);
		BootReceiver.installAlarm(this);
		GeofenceManager.initGeofenceService(this);

		if (FMDatabase.getDatabasePath(this).exists())
		{
			// skipSplashScreen is removed after being read, so it skips the delay for one launch
			// only.
			boolean noDelay = getIntent().getBooleanExtra("no_delay", false) || prefs.getBoolean("skipSplashScreen", false);
			prefs.edit().remove("skipSplashScreen").commit();
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openPanes();
				}
			}, noDelay ? 0 : SPLASH_DELAY);
		} else
		{
			sync();
		}
	}

	private void sync()
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return SyncEngine.syncShowContent(LaunchScreen.this);
			}

			@Override
			protected void onPostExecute(Boolean synced)
			{
				// The user may have left during the sync; no dialog or screen is started then.
				if (isFinishing())
				{
					return;
				}
				if (synced)
				{
					openPanes();
					return;
				}
				// Not cancelable, so the dialog ends only by Retry, which starts another sync.
				new AlertDialog.Builder(LaunchScreen.this)
						.setTitle(SyncEngine.getShowName(LaunchScreen.this))
						.setMessage(SyncEngine.localizeString(LaunchScreen.this, "syncFailed", "The show could not be downloaded. Please check your connection and try again."))
						.setCancelable(false)
						.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this, "Retry"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								sync();
							}
						})
						.show();
			}
		}.execute();
	}

	private void openPanes()
	{
		if (!isFinishing())
		{
			// The link goes on to the panes, and finishing keeps back from returning to the
			// splash.
			startActivity(new Intent(this, FMPanesActivity.class).setData(getIntent().getData()));
			finish();
		}
	}
}
