/*
 * Paints a view with the background colour from the show record's theme settings.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

public final class Theming
{
	/**
	 * Paints the show theme's background colour (themeSettings.backgroundColor) behind a page
	 */
	public static void applyBackgroundWebView(Activity activity, View parentView)
	{
		JSONObject features = SyncEngine.getShowRecord(activity).optJSONObject("features");
		JSONObject theme = features != null ? features.optJSONObject("themeSettings") : null;
		// optJSONObject returns null for a missing level, so an absent features, themeSettings or
		// backgroundColor leaves the view unpainted.
		String color = theme != null ? theme.optString("backgroundColor", null) : null;
		if (parentView != null && color != null)
		{
			// Color.parseColor accepts forms such as "#RRGGBB" and named colours, and throws
			// IllegalArgumentException for anything else.
			parentView.setBackgroundColor(Color.parseColor(color));
		}
	}
}
