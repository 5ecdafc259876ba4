package com.talnora.android.followme.Sync;

import org.json.JSONObject;

import java.util.List;

/**
 * Hears, on the UI thread, a page of a feed: the entries are never null, empty on failure
 */
public interface FeedListener
{
	/**
	 * page is the page number the request asked for.
	 */
	void feedUpdated(boolean success, int page, List<JSONObject> entries);
}
