/*
 * Rounds dp times screen density: 16 dp at density 1.5 gives 24 px.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

public final class Graphics
{
	public static int dpToPx(Context context, float dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
