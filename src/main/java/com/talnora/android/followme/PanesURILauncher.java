/*
 * Turns a link into a screen or another app and reports whether it did so. The scheme is checked
 * first: web links open in an in-app web view, mail and phone links go to other apps through
 * startExternal, and the speaker and abstract schemes carry the id as the host. Links in the app's
 * own schemes are dispatched by host, reading ids from query parameters. Most routes build a
 * fragment with its arguments and end in launchFragment, which adds it in the pane after current.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the screen for a link: the app's own routes (by host, under the app's url scheme or its
 * abbreviation scheme), screens addressed by their own scheme, and web, mail and phone links.
 * Links to screens this app does not hold are consumed without action.
 */
public final class PanesURILauncher
{
	/**
	 * @return whether a screen or app was opened for the link
	 */
	public static boolean launchUri(Activity activity, Uri uri, Fragment current)
	{
		// Only the scheme is lowercased, so "HTTP" or "Tel" still match. A missing scheme or host
		// becomes "", so the checks below never see null and such a link returns false. Host
		// matching stays case-sensitive: "Event" does not match "event".
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		String host = uri.getHost() == null ? "" : uri.getHost();
		// Web links stay inside the app, shown by a web view screen in the next pane rather than
		// an external browser.
		if (scheme.equals("http") || scheme.equals("https"))
		{
			Bundle args = new Bundle();
			args.putString("url", uri.toString());
			return launchFragment(activity, withArguments(new SimpleWebView(), args), current);
		}
		if (scheme.equals("mailto") || scheme.equals("tel"))
		{
			// A tel link opens the dialer with the number filled in, and a mailto link opens a
			// compose screen; false when no installed app takes the intent.
			return startExternal(activity, new Intent(scheme.equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, uri));
		}
		if (scheme.equals("speaker"))
		{
			return launchSpeaker(activity, host, current);
		}
		if (scheme.equals("abstract"))
		{
			Bundle args = new Bundle();
			args.putString("id", host);
			return launchFragment(activity, withArguments(new AbstractDetailFragment(), args), current);
		}
		if (scheme.equals(SyncEngine.urlscheme(activity)) || scheme.equals(SyncEngine.abbreviation(activity)))
		{
			if (host.equals("event"))
			{
				return launchEvent(activity, uri.getQueryParameter("event"), current);
			} else if (host.equals("speaker"))
			{
				return launchSpeaker(activity, uri.getQueryParameter("speaker"), current);
			} else if (host.equals("globalActivityFeed"))
			{
				Bundle args = new Bundle();
				// Every query parameter is passed on as a string argument, so the feed gets the
				// link's filters as they stand. For a repeated name only its first value is kept.
				for (String name : uri.getQueryParameterNames())
				{
					args.putString(name, uri.getQueryParameter(name));
				}
				return launchFragment(activity, withArguments(new GlobalActivityFeedFragment(), args), current);
			} else if (host.equals("conversation"))
			{
				Bundle args = new Bundle();
				args.putString("ga_id", uri.getQueryParameter("ga_id"));
				return launchFragment(activity, withArguments(new ConversationMessageFeedFragment(), args), current);
			} else if (host.equals("attendee"))
			{
				HashMap<String, String> params = new HashMap<String, String>();
				// The link's "attendee" parameter is renamed to "person", the key
				// handlePersonAction copies into the screen's arguments.
				params.put("person", uri.getQueryParameter("attendee"));
				return launchFragment(activity, PersonDetailFragment.handlePersonAction(activity, params), current);
			} else if (host.equals("product"))
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("product", uri.getQueryParameter("product"));
				return launchFragment(activity, ProductDetailFragment.handleProductAction(params), current);
			} else if (host.equals("handout"))
			{
				ProductDetailFragment.handleHandoutAction(activity, uri.getQueryParameter("url"), current);
				// Reported as handled whatever handleHandoutAction does with the url.
				return true;
			} else if (host.equals("presentation"))
			{
				// Presentations open in their own activity rather than a pane; PresentationViewer
				// reads the id from this "presentation" extra.
				activity.startActivity(new Intent(activity, PresentationViewer.class).putExtra("presentation", uri.getQueryParameter("presentation")));
				return true;
			} else if (host.equals("paper"))
			{
				// An abstract's locked paper opens only from its page, once unlocked
				QueryResults paper = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM abstracts WHERE fullAbstract = ?", new String[]{uri.getQueryParameter("url")});
				// The paper is refused when its abstract's own lock key, such as
				// "abstract::42::abstractFullPaper" for server id 42, or the global key is locked.
				// When no abstract has this url as fullAbstract, no lock applies and the download
				// goes ahead.
				if (paper != null && paper.moveToFirst() && (SyncEngine.isFeatureLocked(activity, "abstract::" + paper.getString(0) + "::abstractFullPaper", false)
						|| SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false)))
				{
					return false;
				}
				AbstractDetailFragment.handleAbstractDownload(activity, current, uri.getQueryParameter("url"));
				return true;
			}
		}
		return false;
	}

	/**
	 * The id travels under the "speaker" key of the map passed to handleSpeakerAction.
	 */
	private static boolean launchSpeaker(Activity activity, String speakerId, Fragment current)
	{
		Map<String, String> parsedUrl = new HashMap<String, String>();
		parsedUrl.put("speaker", speakerId);
		return launchFragment(activity, SpeakerDetailFragment.handleSpeakerAction(activity, parsedUrl, current), current);
	}

	/**
	 * Shows an event's title and description from the local database; false when the query gives
	 * nothing or no event has this server id.
	 */
	private static boolean launchEvent(Activity activity, String eventId, Fragment current)
	{
		QueryResults event = FMDatabase.getDatabase(activity).rawQuery("SELECT title, description FROM events WHERE serverId = ?", new String[]{eventId});
		if (event == null || !event.moveToFirst())
		{
			return false;
		}
		Bundle args = new Bundle();
		args.putString("title", event.getString(0));
		// A null description becomes "", so the text screen always gets a string.
		args.putString("text", event.getString(1) != null ? event.getString(1) : "");
		return launchFragment(activity, withArguments(new SimpleWebTextFragment(), args), current);
	}

	/**
	 * Returns the same fragment, so building a screen and setting its arguments fit in one
	 * expression.
	 */
	private static Fragment withArguments(Fragment fragment, Bundle args)
	{
		fragment.setArguments(args);
		return fragment;
	}

	private static boolean startExternal(Activity activity, Intent intent)
	{
		try
		{
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e)
		{
			// No app handles the intent, so the link counts as not handled instead of throwing.
			return false;
		}
	}

	/**
	 * Opens the screen in the pane after parent (on top when parent is null)
	 */
	public static boolean launchFragment(Activity activity, Fragment fragment, Fragment parent)
	{
		if (activity instanceof FragmentLauncher)
		{
			((PanesActivity) activity).addFragment(parent, fragment);
			return true;
		}
		// The link counts as not handled.
		return false;
	}
}
