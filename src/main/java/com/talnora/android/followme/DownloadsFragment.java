package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Links;

import java.io.File;

/**
 * The user's downloads: each with its owner and state; a finished one opens in a viewer app
 */
public class DownloadsFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener
{
	public DownloadsFragment()
	{
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Downloads");
		defaultBar.setTitle(SyncEngine.localizeString(activity, "Downloads"));
	}

	/**
	 * Listens first, then draws the list, so that no change made meanwhile is missed
	 */
	@Override
	public void onStart()
	{
		DownloadsManager.addListener(this);
		super.onStart();
		downloadsChanged();
	}

	@Override
	public void onStop()
	{
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
	public void downloadsChanged()
	{
		// Rendered on the calling thread, which may be a download worker; only loading the page
		// moves to the UI thread.
		final String page = render();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The web view may be gone by the time the posted load runs.
				if (webView != null)
				{
					webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
				}
			}
		});
	}

	private String render()
	{
		Template tpl = FMTemplateTheme.getTemplate(activity, null, null, null);
		tpl.assign("DETAILTYPE", "downloads");
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, name, owningName, url, completed FROM userDownloads ORDER BY rowid DESC", null);
		try
		{
			while (c.moveToNext())
			{
				String url = c.getString(3);
				int percent = DownloadsManager.getProgress(url);
				tpl.assign("ITEMID", "download_" + c.getLong(0));
				tpl.assign("ITEMURL", "download://" + c.getLong(0));
				// completed is NULL while the file is still coming in.
				tpl.assign("BTNCLASS", c.isNull(4) ? "loading" : "downloaded");
				tpl.assign("LINEONE", c.getString(1));
				tpl.parse("main.content.section.item.list.list_item.lineone");
				// Example: a running download at 42% reads Downloading 42%; when DownloadsManager
				// has no progress for the URL, the percent is left off.
				tpl.assign("LINETWO", c.isNull(4) ? SyncEngine.localizeString(activity, "Downloading") + (percent >= 0 ? " " + percent + "%" : "")
						: SyncEngine.localizeString(activity, "Downloaded"));
				tpl.parse("main.content.section.item.list.list_item.linetwo");
				if (c.getString(2) != null)
				{
					tpl.assign("LINETHREE", c.getString(2));
					tpl.parse("main.content.section.item.list.list_item.linethree");
				}
				// Sub-blocks are parsed before the item that holds them, and items before the
				// list, working from the innermost block outward.
				tpl.parse("main.content.section.item.list.list_item");
			}
		} finally
		{
			c.close();
		}
		tpl.parse("main.content.section.item.list");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		return finishParsingTemplate(tpl);
	}

	/**
	 * A finished download opens in the app that views its type
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (!url.startsWith("download://"))
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
		// The link's host is the rowid; a row that is not completed matches nothing, so a tap on
		// it does nothing.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed = 1",
				new String[]{Uri.parse(url).getHost()});
		try
		{
			if (c.moveToFirst())
			{
				File file = new File(c.getString(0));
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
				// The read grant lets the chosen app open the file through the URI from
				// Links.createFileUri.
				Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Links.createFileUri(activity, file), type)
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, SyncEngine.localizeString(activity, "Open")));
			}
		} catch (ActivityNotFoundException e)
		{
			FMApplication.handleSilentException(e);
		} finally
		{
			c.close();
		}
		// Download links are handled here in every case, so the web view never tries to load them.
		return true;
	}
}
