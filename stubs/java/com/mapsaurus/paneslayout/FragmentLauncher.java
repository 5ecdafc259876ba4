package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

/**
 * STAND-IN for the panes library's FragmentLauncher, which no registry serves: only the member the
 * app calls.
 */
public interface FragmentLauncher
{
	void addFragment(Fragment prev, Fragment next);
}
