package com.mapsaurus.paneslayout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * STAND-IN for the panes library's PanesActivity, which no registry serves. It keeps the panes as
 * a stack, each new pane laid over the ones before it; the app's own disableSplashScreen is kept.
 */
public class PanesActivity extends FragmentActivity implements FragmentLauncher
{
	private final int PANE_ID = View.generateViewId();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout pane = new FrameLayout(this);
		pane.setId(PANE_ID);
		setContentView(pane);
	}

	/**
	 * Shows next after prev, closing the panes beyond prev; a null prev adds next on top
	 */
	@Override
	public void addFragment(Fragment prev, Fragment next)
	{
		FragmentManager manager = getSupportFragmentManager();
		if (prev != null && prev.getTag() != null)
		{
			manager.popBackStackImmediate(prev.getTag(), 0);
		}
		String tag = "pane" + System.identityHashCode(next);
		// Earlier panes stay alive under the new one, as they stay on screen beside it in the library
		manager.beginTransaction().add(PANE_ID, next, tag).addToBackStack(tag).commit();
		manager.executePendingTransactions();
	}

	/**
	 * The pane in front
	 */
	public Fragment getTopFragment()
	{
		return getSupportFragmentManager().findFragmentById(PANE_ID);
	}

	/**
	 * Closes the pane in front; the last pane closes the activity
	 */
	public void popFragment()
	{
		if (getSupportFragmentManager().getBackStackEntryCount() > 1)
		{
			getSupportFragmentManager().popBackStackImmediate();
		} else
		{
			finish();
		}
	}

	/**
	 * Coming back from another app shows no splash screen
	 */
	public void disableSplashScreen()
	{
		getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
	}
}
