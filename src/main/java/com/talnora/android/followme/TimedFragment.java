package com.talnora.android.followme;

import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen whose time on screen is logged as its timed action, with the id of what it shows
 */
public class TimedFragment extends GenericFragment
{
	/**
	 * Read in onPause, possibly set from another thread; null turns off logging for the screen.
	 */
	private volatile String timedAction;
	private volatile String timedId;
	private long resumedAt;
	private boolean activeFragmentMenuOnly = false;

	protected void setTimedAction(String action)
	{
		timedAction = action;
	}

	protected void setTimedId(String id)
	{
		timedId = id;
	}

	/**
	 * Shows the "Loading..." dialog until the page is loaded
	 */
	protected void showLoadingDialog()
	{
		showProgressDialog();
	}

	/**
	 * Announces a change (an English caption key, localized) to accessibility users
	 */
	protected void speakText(String key)
	{
		AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (parentView != null && accessibility != null && accessibility.isEnabled())
		{
			parentView.announceForAccessibility(SyncEngine.localizeString(activity, key));
		}
	}

	/**
	 * The screen's own action items; none by default
	 */
	protected void populateActionBarMenuItems(List<View> views)
	{
	}

	protected void setUseActiveFragmentMenuOnly(boolean activeOnly)
	{
		activeFragmentMenuOnly = activeOnly;
	}

	/**
	 * Puts the screen's action items in its bar; with active-menu-only set, only while the screen
	 * is in front
	 */
	protected void rebuildActionBarMenuItems()
	{
		List<View> views = new ArrayList<View>();
		// With active-only set and the screen not resumed, the bar still gets the empty list,
		// which clears the items.
		if (!activeFragmentMenuOnly || isResumed())
		{
			populateActionBarMenuItems(views);
		}
		defaultBar.setMenuItems(views);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Elapsed real time, so clock changes while the screen is open do not skew the logged
		// duration.
		resumedAt = SystemClock.elapsedRealtime();
		rebuildActionBarMenuItems();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (timedAction != null)
		{
			// Whole seconds, truncated: 59,900 ms logs "59". Every pause logs a row, so one visit
			// broken by pauses logs several.
			UserDatabase.logAction(activity, timedAction, timedId, Long.toString((SystemClock.elapsedRealtime() - resumedAt) / 1000));
		}
	}
}
