package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Conveniences.ShowManagement;

/**
 * The app's panes: opens the screen for the deep link it was started with
 */
public class FMPanesActivity extends PanesActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A link that arrives before the show is synced goes through the start first
		if (!FMDatabase.getDatabasePath(this).exists())
		{
			// The link goes along to LaunchScreen. This activity finishes, so Back does not return
			// to it.
			startActivity(new Intent(this, LaunchScreen.class).setData(getIntent().getData()));
			finish();
			return;
		}
		ShowManagement.checkUserDeleted(this);
		// On a fresh start only. When recreated, the panes are restored, so neither the calendar
		// nor the link is added again.
		if (savedInstanceState == null)
		{
			// The schedule is the first pane; a deep link opens its screen after it
			addFragment(null, new EventCalendarFragment());
			if (getIntent().getData() != null)
			{
				// The calendar was just added, so it is the top screen the link opens from.
				PanesURILauncher.launchUri(this, getIntent().getData(), getTopFragment());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent.getData() != null)
		{
			// The activity is reused, so the new link opens on top of the screen in front.
			PanesURILauncher.launchUri(this, intent.getData(), getTopFragment());
		}
	}

	/**
	 * Tells the open screens that the abstract's bookmark changed
	 */
	public static void onAbstractBookmarkToggled(Context context, String abstractId, String senderTag)
	{
		// A local broadcast stays inside the app. The sender tag lets receivers tell which screen
		// made the change.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("abstractUpdated")
				.putExtra("abstractId", abstractId).putExtra("sender", senderTag));
	}

	public static void onProductUpdated(Context context, String productId)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("productUpdated").putExtra("productId", productId));
	}
}
