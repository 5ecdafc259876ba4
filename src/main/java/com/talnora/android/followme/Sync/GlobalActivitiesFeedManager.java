package com.talnora.android.followme.Sync;

import android.content.Context;

/**
 * The show's global activity feed, a page at a time
 */
public class GlobalActivitiesFeedManager
{
	/**
	 * Lets callers name the listener through this class. It adds nothing to the shared one.
	 */
	public interface FeedListener extends com.talnora.android.followme.Sync.FeedListener
	{
	}

	/**
	 * @param uriParams further filters, each as "&name=value" (query, ga_id)
	 */
	public static void downloadGlobalActivities(Context context, int page, int limit, boolean initialLoad, String uriParams, Object unused, FeedListener listener)
	{
		// uriParams is appended as it stands, so callers must encode its values themselves.
		new FeedDownload(context, "global_activities?page=" + page + "&limit=" + limit + (uriParams != null ? uriParams : ""), "posts", page, listener).execute();
	}
}
