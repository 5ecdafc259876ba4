/*
 * A people list whose rows share a feed post with the tapped attendee instead of opening their
 * details. The post's id comes in as "ga_id". Tapping a row queues the share in the user database,
 * starts a background upload, confirms with a toast and closes the list.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The attendees a feed post can be shared with; the share is queued and uploaded
 */
public class ShareFriendsListFragment extends PeopleListFragment
{
	public static void handleShareAction(Activity activity, HashMap<String, String> params, Fragment current)
	{
		ShareFriendsListFragment fragment = new ShareFriendsListFragment();
		Bundle args = new Bundle();
		args.putString("ga_id", params.get("ga_id"));
		fragment.setArguments(args);
		// Whether the screen opened is not checked.
		PanesURILauncher.launchFragment(activity, fragment, current);
	}

	@Override
	protected String getTitle()
	{
		return "Share with";
	}

	@Override
	protected String itemUrl(String attendeeId)
	{
		return "share://" + Uri.encode(attendeeId);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (!url.startsWith("share://"))
		{
			// Any other link is handled as in the parent screen.
			return super.shouldOverrideUrlLoading(view, url);
		}
		ContentValues share = new ContentValues();
		share.put("action", "share");
		share.put("targetId", getArguments().getString("ga_id"));
		share.put("text", Uri.parse(url).getHost());
		// The share waits in the feed queue as a row with action, post id and attendee id; the
		// background update below is started right after.
		UserDatabase.getDatabase(activity).insert("userFeedQueue", null, share);
		UserDatabase.logAction(activity, "Shared GAF Post", getArguments().getString("ga_id"), Uri.parse(url).getHost());
		SyncEngine.backgroundUpdateUserInformation(activity, null);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Shared"), Toast.LENGTH_SHORT).show();
		// The list closes once the share is queued.
		popLastFragment();
		return true;
	}
}
