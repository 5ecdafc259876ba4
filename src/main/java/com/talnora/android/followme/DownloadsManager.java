/*
 * Tracks the user's file downloads. addDownload inserts the row, records 0% progress and hands the
 * URL to a FileDownloader. Its listener updates progress, and on the end status it marks the row
 * completed or deletes both row and file. stopService cancels the running ones, and each change
 * calls the registered listeners from whichever thread made it.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talnelix.FileDownloader;
import com.talnelix.FileDownloaderListener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The user's downloads: each is a userDownloads row, with completed NULL while the file comes in
 * and 1 once it is in the show's downloads folder. A failed or stopped download loses its row.
 */
public class DownloadsManager
{
	public interface DownloadListener
	{
		void downloadsChanged();
	}

	private static final CopyOnWriteArraySet<DownloadListener> listeners = new CopyOnWriteArraySet<DownloadListener>();
	/**
	 * Copy-on-write collections let worker callbacks add and remove entries while stopService or
	 * notifyListeners iterate.
	 */
	private static final List<FileDownloader> running = new CopyOnWriteArrayList<FileDownloader>();
	/**
	 * Keyed by URL; an entry exists only from addDownload until the end status.
	 */
	private static final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();
	/**
	 * Set by stopService before cancelling, so the callbacks of cancelled downloads delete their
	 * rows instead of marking them completed; a new addDownload clears it.
	 */
	private static volatile boolean stopped = false;

	public static void addListener(DownloadListener listener)
	{
		listeners.add(listener);
	}

	public static void removeListener(DownloadListener listener)
	{
		listeners.remove(listener);
	}

	private static void notifyListeners()
	{
		for (DownloadListener listener : listeners)
		{
			listener.downloadsChanged();
		}
	}

	/**
	 * How much of url's running download has come in, in percent; -1 when none runs
	 */
	public static int getProgress(String url)
	{
		Integer percent = progress.get(url);
		return percent != null ? percent : -1;
	}

	/**
	 * Starts downloading url; a missing name is taken from the URL
	 */
	public static void addDownload(final Context context, String type, String owningServerId, String owningName, String itemServerId, String itemName, final String url)
	{
		stopped = false;
		final Context appContext = context.getApplicationContext();
		// The local file is named after the URL's last path segment, e.g. a URL ending in /a.pdf
		// saves as downloads/a.pdf.
		String fileName = Uri.parse(url).getLastPathSegment();
		File dir = new File(ShellUtils.getFilesDir(appContext), "downloads");
		dir.mkdirs();
		final File file = new File(dir, fileName);

		ContentValues values = new ContentValues();
		values.put("id", itemServerId);
		values.put("type", type);
		values.put("owningServerId", owningServerId);
		values.put("owningName", owningName);
		values.put("url", url);
		values.put("name", itemName != null ? itemName : fileName);
		values.put("localPath", file.getPath());
		values.putNull("completed");
		// Kept for the callbacks, which update or delete only this row.
		final long rowid = UserDatabase.getDatabase(appContext).insert("userDownloads", null, values);
		progress.put(url, 0);
		notifyListeners();

		running.add(new FileDownloader(url, file.getPath(), new FileDownloaderListener()
		{
			@Override
			public void onDownloadStatusChange(int status, FileDownloader downloader)
			{
				// Status 1, started, changes nothing.
				if (status == 1)
				{
					return;
				}
				running.remove(downloader);
				progress.remove(url);
				String[] row = {Long.toString(rowid)};
				// Status 3 also covers cancelling, so only the stopped flag tells a finished
				// download from a stopped one; status 2 and stopped downloads lose their row and
				// file.
				if (status == 3 && !stopped)
				{
					ContentValues done = new ContentValues();
					done.put("completed", 1);
					UserDatabase.getDatabase(appContext).update("userDownloads", done, "rowid = ?", row);
				} else
				{
					UserDatabase.getDatabase(appContext).delete("userDownloads", "rowid = ?", row);
					file.delete();
				}
				notifyListeners();
			}

			@Override
			public void onProgressUpdate(int percent, FileDownloader downloader)
			{
				Integer last = progress.put(url, percent);
				// Listeners hear only real changes: 41 after 41 is quiet, and 42 after 41
				// notifies.
				if (last == null || last != percent)
				{
					notifyListeners();
				}
			}
		}, null));
	}

	/**
	 * Stops every running download
	 */
	public static void stopService(Context context)
	{
		stopped = true;
		for (FileDownloader downloader : running)
		{
			downloader.cancel();
		}
	}
}
