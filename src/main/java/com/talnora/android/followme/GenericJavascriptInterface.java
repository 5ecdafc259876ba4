package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object pages reach as "Android"; the app's pages call nothing on it yet
 */
public class GenericJavascriptInterface
{
	/**
	 * Held so subclasses can reach the activity and the page it belongs to.
	 */
	protected final Activity activity;
	protected final WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView)
	{
		this.activity = activity;
		this.webView = webView;
	}
}
