/*
 * Shows one attendee, whose id is the "person" argument, as a templated page in a web view. The
 * record is downloaded and rendered in the background, and only the finished HTML is loaded on the
 * main thread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * An attendee's record, from the show server
 */
public class PersonDetailFragment extends FMTemplateFragment
{
	public PersonDetailFragment()
	{
		leftPaneFragment = false;
	}

	public static TimedFragment handlePersonAction(Activity activity, HashMap<String, String> params)
	{
		PersonDetailFragment fragment = new PersonDetailFragment();
		Bundle args = new Bundle();
		// Only the "person" entry of the link's parameters is kept; it is the id the screen later
		// downloads.
		args.putString("person", params.get("person"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Person Detail");
		// Arguments must hold "person", as handlePersonAction sets it; a null Bundle here would
		// throw.
		setTimedId(getArguments().getString("person"));
		defaultBar.setTitle(SyncEngine.localizeString(activity, "Attendee"));
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				Template tpl = FMTemplateTheme.getTemplate(activity, null, null, getArguments().getString("person"));
				tpl.assign("DETAILTYPE", "person");
				try
				{
					// The id is URL-encoded into the query. If the download or JSON fails, the
					// blocks below are skipped and the page is finished with whatever was parsed
					// so far.
					JSONObject person = new JSONObject(SyncEngine.download(SyncEngine.getSyncEndpoint(activity) + "/attendee?id=" + Uri.encode(getArguments().getString("person"))));
					tpl.assign("TEXT", person.optString("name"));
					tpl.parse("main.content.section.item.title");
					// Title and company each get a heading only when present and non-empty.
					for (String field : new String[]{"title", "company"})
					{
						if (person.optString(field).length() > 0)
						{
							tpl.assign("TEXT", person.optString(field));
							tpl.parse("main.content.section.item.heading");
						}
					}
					if (person.optString("email").length() > 0)
					{
						tpl.assign("NAME", SyncEngine.localizeString(activity, "Email"));
						tpl.assign("VALUE", person.optString("email"));
						// The email row links as a mailto: URL.
						tpl.assign("BTNURL", "mailto:" + person.optString("email"));
						tpl.parse("main.content.section.item.table.link_table_row");
						tpl.parse("main.content.section.item.table");
					}
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
					tpl.parse("main.content");
				} catch (Exception e)
				{
					SyncEngine.filterExceptions(e);
				}
				// Also runs after a failure, so a page is always returned for the web view.
				return finishParsingTemplate(tpl);
			}

			@Override
			protected void onPostExecute(String page)
			{
				if (webView != null)
				{
					webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
				}
			}
		}.execute();
	}
}
