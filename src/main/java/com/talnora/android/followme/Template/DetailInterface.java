package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The detail page's own calls from Java
 */
public class DetailInterface extends JavascriptBridge
{
	public DetailInterface(Activity activity, WebView webView)
	{
		super(activity, webView);
	}

	/**
	 * Shows the notes badge on the list item with that element id
	 */
	public void addHandoutNotesAdornment(String elementId)
	{
		// The id is quoted as a JavaScript string, so quotes inside it cannot end the call.
		executeUiJavascript(activity, "Template.addNotesAdornment(" + escapeParameter(elementId) + ")");
	}
}
