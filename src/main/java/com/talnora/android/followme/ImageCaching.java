package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies of remote images, kept in the app's files folder under a name made from their URL
 */
public class ImageCaching
{
	/**
	 * URLs that cacheURL is fetching, guarded by locking the set itself, so each URL has at most
	 * one background fetch.
	 */
	private static final Set<String> inFlight = new HashSet<String>();

	/**
	 * The cache file name of a URL: its digest, with the URL's extension
	 */
	public static String fileNameFromURL(String url)
	{
		try
		{
			// Signum 1 keeps the number positive. toString(16) drops leading zeros, so the digest
			// can be shorter than 32 hex digits.
			String digest = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
			String path = Uri.parse(url).getPath();
			int dot = path == null ? -1 : path.lastIndexOf('.');
			// The extension is used only when the last dot comes after the last slash.
			// "/x/pic.png" gives ".png", while "/a.b/c" gives no extension.
			return "img-" + digest + (dot > path.lastIndexOf('/') ? path.substring(dot) : "");
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static File cacheFile(Context context, String url)
	{
		return new File(context.getFilesDir(), fileNameFromURL(url));
	}

	/**
	 * The cached copy of url, fetched first when download is set; null when there is none
	 */
	public static Uri localURLForURL(Context context, String url, boolean download)
	{
		if (url == null || url.length() == 0)
		{
			return null;
		}
		File file = cacheFile(context, url);
		if (!file.exists() && download)
		{
			fetch(context, url);
		}
		// Checked again because the fetch may have failed and left no file.
		return file.exists() ? Uri.fromFile(file) : null;
	}

	/**
	 * Fetches url into the cache in the background, then runs done (may be null). A URL that is
	 * cached or being fetched is left alone.
	 */
	public static void cacheURL(final Context context, final String url, final Runnable done)
	{
		if (url == null || url.length() == 0 || cacheFile(context, url).exists())
		{
			return;
		}
		synchronized (inFlight)
		{
			if (!inFlight.add(url))
			{
				return;
			}
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				fetch(context, url);
				synchronized (inFlight)
				{
					inFlight.remove(url);
				}
				if (done != null)
				{
					done.run();
				}
			}
		}).start();
	}

	/**
	 * The cached image of url as a bitmap, fetched first when download is set; null when there is
	 * none
	 */
	public static Bitmap imageForURL(Context context, String url, boolean download)
	{
		Uri local = localURLForURL(context, url, download);
		return local != null ? BitmapFactory.decodeFile(local.getPath()) : null;
	}

	private static void fetch(Context context, String url)
	{
		File file = cacheFile(context, url);
		// The data is written to a ".part" file and renamed only after the copy finishes, so a
		// broken download is never read as a cached image.
		File part = new File(file.getPath() + ".part");
		try
		{
			InputStream in = new BaseImageDownloader(context).getStream(url, null);
			OutputStream out = new FileOutputStream(part);
			try
			{
				IoUtils.copyStream(in, out, null);
			} finally
			{
				IoUtils.closeSilently(in);
				IoUtils.closeSilently(out);
			}
			part.renameTo(file);
		} catch (IOException e)
		{
			// The partial file is removed so the next attempt starts fresh.
			part.delete();
			SyncEngine.filterExceptions(e);
		}
	}
}
