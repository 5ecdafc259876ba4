package com.talnora.android.followme;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a web view shadow that keeps the scripts the app ran in the page since it was last
 * loaded, so the page can be shown as the user sees it
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
	final List<String> scripts = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		// Only javascript: URLs are scripts run in the page; any other URL is a navigation and is
		// not recorded
		if (url.startsWith("javascript:"))
		{
			scripts.add(url.substring("javascript:".length()));
		}
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
		// A new page starts with no scripts, so the list holds just those run since this load
		scripts.clear();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
