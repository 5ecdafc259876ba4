/*
 * Date and time formats for the device's default locale, with the clock style following the user's
 * 12- or 24-hour setting. Each call returns a new SimpleDateFormat.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Temporal
{
	private static String time(Context context)
	{
		// "HH:mm" shows 14:05, while "h:mm a" shows 2:05 PM.
		return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
	}

	public static SimpleDateFormat getDateTimeFormat(Context context)
	{
		return new SimpleDateFormat("EEE, MMM d, yyyy " + time(context), Locale.getDefault());
	}

	public static SimpleDateFormat getTimeFormat(Context context)
	{
		return new SimpleDateFormat(time(context), Locale.getDefault());
	}

	public static SimpleDateFormat getDateFormat(Context context)
	{
		return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
	}
}
