package com.talnora.android.followme.Sync;

import android.content.Context;
import android.os.AsyncTask;

import com.talnora.android.followme.SyncEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of a feed from the show server off the UI thread and hands its entries to the
 * listener on the UI thread
 */
class FeedDownload extends AsyncTask<Void, Void, Boolean>
{
	private final String url;
	private final String key;
	private final int page;
	private final FeedListener listener;
	private final List<JSONObject> entries = new ArrayList<JSONObject>();

	FeedDownload(Context context, String request, String key, int page, FeedListener listener)
	{
		// request must already contain a query, because fmid is joined to it with '&'.
		this.url = SyncEngine.getSyncEndpoint(context) + "/" + request + "&fmid=" + SyncEngine.getFmid(context);
		this.key = key;
		this.page = page;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			// Bad JSON, a missing key or a failed download all report false.
			JSONArray items = new JSONObject(SyncEngine.download(url)).getJSONArray(key);
			for (int i = 0; i < items.length(); i++)
			{
				entries.add(items.getJSONObject(i));
			}
			return true;
		} catch (Exception e)
		{
			SyncEngine.filterExceptions(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the UI thread. page is handed back so the listener can tell which requested page
		// arrived.
		listener.feedUpdated(success, page, entries);
	}
}
