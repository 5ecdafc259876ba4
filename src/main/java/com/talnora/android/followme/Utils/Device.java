/*
 * Small device helpers: comparing the running API level with a minimum, checking whether a package
 * is installed, and turning on web view inspection for debuggable builds.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

public final class Device
{
	public static boolean apiLevelCheck(int level)
	{
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * Lets a debuggable build's web views be inspected
	 */
	public static void enableWebviewDebugging(Activity activity, WebView webView)
	{
		// setWebContentsDebuggingEnabled exists from KitKat on, and it is static, so it applies to
		// every web view in the app, not only the one passed.
		if (apiLevelCheck(Build.VERSION_CODES.KITKAT) && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is absent, which
			// becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
