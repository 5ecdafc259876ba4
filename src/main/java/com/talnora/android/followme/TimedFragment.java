package com.talnora.android.followme;

import android.os.SystemClock;

/**
 * A screen whose time on screen is logged as its timed action, with the id of what it shows
 */
public class TimedFragment extends GenericFragment
{
	private volatile String timedAction;
	private volatile String timedId;
	private long resumedAt;

	protected void setTimedAction(String action)
	{
		timedAction = action;
	}

	protected void setTimedId(String id)
	{
		timedId = id;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumedAt = SystemClock.elapsedRealtime();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (timedAction != null)
		{
			UserDatabase.logAction(activity, timedAction, timedId, Long.toString((SystemClock.elapsedRealtime() - resumedAt) / 1000));
		}
	}
}
