package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the page's JavaScript from Java, on the UI thread. Scripts asked for before the page is
 * handed to the web view wait until setTemplateLoaded.
 */
public class JavascriptBridge
{
	protected final Activity activity;
	protected final WebView webView;
	private final List<String> queue = new ArrayList<String>();
	/**
	 * Read and written only under the queue's lock, together with the queue.
	 */
	private boolean loaded = false;

	public JavascriptBridge(Activity activity, WebView webView)
	{
		this.activity = activity;
		this.webView = webView;
	}

	public void setTemplateLoaded(Activity activity)
	{
		List<String> waiting;
		synchronized (queue)
		{
			loaded = true;
			// Copied so the scripts run outside the lock. Since loaded is already true, they go
			// straight to the web view in the order they were asked for.
			waiting = new ArrayList<String>(queue);
			queue.clear();
		}
		for (String script : waiting)
		{
			executeUiJavascript(activity, script);
		}
	}

	public void executeUiJavascript(Activity activity, final String script)
	{
		synchronized (queue)
		{
			if (!loaded)
			{
				queue.add(script);
				return;
			}
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// WebView calls must run on the UI thread.
				webView.loadUrl("javascript:" + script);
			}
		});
	}

	/**
	 * The value as a JavaScript string literal, quotes included
	 */
	public String escapeParameter(String value)
	{
		// null becomes "", the empty string literal.
		return JSONObject.quote(value != null ? value : "");
	}
}
