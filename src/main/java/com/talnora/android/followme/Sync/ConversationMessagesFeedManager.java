package com.talnora.android.followme.Sync;

import android.content.Context;
import android.net.Uri;

/**
 * The conversation under a post of the global activity feed, a page at a time
 */
public class ConversationMessagesFeedManager
{
	public static void downloadConversationFeed(Context context, String globalActivityId, int page, int limit, boolean initialLoad, Object unused, FeedListener listener)
	{
		// The id is encoded because it goes into a query string. initialLoad and unused are not
		// read.
		new FeedDownload(context, "conversation?ga_id=" + Uri.encode(globalActivityId) + "&page=" + page + "&limit=" + limit, "messages", page, listener).execute();
	}
}
