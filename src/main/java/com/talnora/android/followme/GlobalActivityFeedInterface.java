/*
 * Lets Java drive the feed page. Each public method names one function on the page's ActivityFeed
 * object and passes its arguments to call, which builds the script text and hands it, with the
 * activity, to executeUiJavascript.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.JavascriptBridge;

/**
 * The feed pages' calls from Java, to the page's ActivityFeed object
 */
public class GlobalActivityFeedInterface extends JavascriptBridge
{
	public GlobalActivityFeedInterface(Activity activity, WebView webView)
	{
		super(activity, webView);
	}

	/**
	 * Builds "ActivityFeed.fn(a, b)" with the arguments joined by ", " and inserted verbatim, so
	 * each must already be a script expression; e.g. call("toggleLike", x) gives
	 * ActivityFeed.toggleLike(x).
	 */
	private void call(String function, String... args)
	{
		StringBuilder script = new StringBuilder("ActivityFeed.").append(function).append("(");
		for (int i = 0; i < args.length; i++)
		{
			script.append(i > 0 ? ", " : "").append(args[i]);
		}
		executeUiJavascript(activity, script.append(")").toString());
	}

	public void clearItems()
	{
		call("clearItems");
	}

	/** postJson is one post's JSON */
	public void addItem(String postJson)
	{
		call("addItem", postJson);
	}

	public void addConversationElement(String messageJson, String currentUserId)
	{
		// The message JSON goes in as an object literal, while the user id passes through
		// escapeParameter.
		call("addConversationElement", messageJson, escapeParameter(currentUserId));
	}

	public void removeConversationElement(String id)
	{
		call("removeConversationElement", escapeParameter(id));
	}

	public void toggleLike(String gaId)
	{
		call("toggleLike", escapeParameter(gaId));
	}

	public void showOverlay()
	{
		call("showOverlay");
	}

	public void hideOverlay()
	{
		call("hideOverlay");
	}

	public void showLoadMore()
	{
		call("showLoadMore");
	}

	public void hideLoadMore()
	{
		call("hideLoadMore");
	}
}
