package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Contextual help: a screen's tip (the show's caption for its key) is shown the first time the
 * screen opens, and again when the user asks for it
 */
public class HelpManager
{
	private final Activity activity;

	public HelpManager(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Shows the tip for key once
	 */
	public void trigger(String key)
	{
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		// The flag is written only when a tip was actually shown. A screen whose tip is missing,
		// or whose activity was finishing, tries again next time.
		if (!prefs.getBoolean("helpShown-" + key, false) && show(key))
		{
			prefs.edit().putBoolean("helpShown-" + key, true).commit();
		}
	}

	/**
	 * Shows the tip for key; false when the show has none
	 */
	public boolean show(String key)
	{
		String text = SyncEngine.localizeString(activity, key, null);
		// No dialog on a finishing activity; returning false keeps trigger from marking the tip as
		// shown.
		if (text == null || activity.isFinishing())
		{
			return false;
		}
		new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Help")).setMessage(text)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null).show();
		return true;
	}
}
