package com.talnora.android.followme.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public final class Ui
{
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
				actions.get(which).onClick(dialog, which);
			}
		}).show();
	}
}
