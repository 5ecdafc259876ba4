/*
 * Shows attendees as a templated HTML list in a web view, with each row linking through itemUrl.
 * The page is built off the main thread from either a JSON list passed in the arguments or the
 * show server's attendee list. Subclasses change the title and the row links by overriding
 * getTitle and itemUrl.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.Template.Template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of attendees: the custom list it is given (such as the people who liked a post), else
 * all of the show's attendees from the show server
 */
public class PeopleListFragment extends FMTemplateFragment
{
	public PeopleListFragment()
	{
		leftPaneFragment = false;
	}

	public static TimedFragment handlePeopleFragmentAction(Activity activity)
	{
		return new PeopleListFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("People List");
		defaultBar.setTitle(SyncEngine.localizeString(activity, getTitle()));
		// Downloading and rendering run in the background; only loading the finished page touches
		// the view, on the main thread.
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				Bundle args = getArguments();
				try
				{
					// A passed list wins over the server even when it is empty. Any download or
					// JSON failure is caught below and renders an empty list.
					String people = args != null && args.containsKey("customAttendeeList") ? args.getString("customAttendeeList")
							: SyncEngine.download(SyncEngine.getSyncEndpoint(activity) + "/attendees");
					return render(new JSONArray(people));
				} catch (Exception e)
				{
					SyncEngine.filterExceptions(e);
					return render(new JSONArray());
				}
			}

			@Override
			protected void onPostExecute(String page)
			{
				// The view may be gone by the time the work finishes; then the page is dropped.
				if (webView != null)
				{
					webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
				}
			}
		}.execute();
	}

	protected String getTitle()
	{
		return "People";
	}

	/** Where tapping the person leads */
	protected String itemUrl(String attendeeId)
	{
		// The id is URL-encoded, and the link goes to the app scheme's attendee route, which opens
		// that person's details.
		return SyncEngine.urlscheme(activity) + "://attendee?attendee=" + Uri.encode(attendeeId);
	}

	private String render(JSONArray people)
	{
		Template tpl = FMTemplateTheme.getTemplate(activity, null, null, null);
		tpl.assign("DETAILTYPE", "people");
		for (int i = 0; i < people.length(); i++)
		{
			JSONObject person = people.optJSONObject(i);
			tpl.assign("ITEMID", "person_" + person.optString("id"));
			tpl.assign("ITEMURL", itemUrl(person.optString("id")));
			tpl.assign("LINEONE", person.optString("name"));
			tpl.parse("main.content.section.item.list.list_item.lineone");
			// Trims the joining comma when one part is missing: title "CTO" with no company gives
			// "CTO, ", then "CTO". With both missing, ", " becomes "" and no second line is added.
			String work = (person.optString("title") + ", " + person.optString("company")).replaceAll("^, |, $", "");
			if (work.length() > 0)
			{
				tpl.assign("LINETWO", work);
				tpl.parse("main.content.section.item.list.list_item.linetwo");
			}
			tpl.parse("main.content.section.item.list.list_item");
		}
		// Enclosing blocks are parsed from the innermost out, after all items, so each takes in
		// what was parsed within it.
		tpl.parse("main.content.section.item.list");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		return finishParsingTemplate(tpl);
	}
}
