package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.android.followme.SyncEngine;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public final class Ui
{
	/**
	 * Static, so one dialog at most across all activities; it holds its activity until dismissed.
	 */
	private static ProgressDialog shellProgress;

	/**
	 * The one progress dialog of the shell; cancelling it calls the listener
	 */
	public static void showShellProgressDialog(Activity activity, DialogInterface.OnCancelListener onCancel)
	{
		// Dismissed first so a second call does not leave the earlier dialog showing with no
		// reference.
		dismissProgressDialog();
		// Indeterminate and cancelable: the back key cancels it and calls onCancel.
		shellProgress = ProgressDialog.show(activity, null, SyncEngine.localizeString(activity, "Please Wait"), true, true, onCancel);
	}

	public static void dismissProgressDialog()
	{
		if (shellProgress != null && shellProgress.isShowing())
		{
			shellProgress.dismiss();
		}
		// Cleared even when the dialog was no longer showing.
		shellProgress = null;
	}

	/**
	 * Tells the open lists of that type of object (or of map notes) that their content changed
	 */
	public static void invalidateList(Context context, String type)
	{
		// Reaches only receivers in this process registered with LocalBroadcastManager for
		// "listInvalidated".
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("listInvalidated").putExtra("type", type));
	}

	/**
	 * A menu of the titles; choosing one runs the action at the same index
	 */
	public static void showHandoutMenu(Context context, List<String> titles, final List<DialogInterface.OnClickListener> actions)
	{
		new AlertDialog.Builder(context).setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Titles and actions pair by index; an actions list shorter than titles throws on
				// tap.
				actions.get(which).onClick(dialog, which);
			}
		}).show();
	}
}
