/*
 * Tests syncing show content from the fixture server into the show database, syncing ads and
 * drawing them by weight, caching images, and tracking file downloads in the user database. setUp
 * opens the bundled show, enables ads and resets the active ads, so ad state starts fresh in each
 * test. Two tests wait for background work: one by waiting on a monitor, and one by polling the
 * userDownloads table.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineContentTest extends AppTest
{

	@Before
	public void setUp() throws Exception
	{
		ShowFixture.openBundledShow();
		AdEngine.setEnabled(true);
		AdEngine.resetActiveAds();
	}

	@Test
	public void syncBuildsTheShowDatabaseFromTheServer()
	{
		// A successful sync returns true and fills the events, speakers and handouts tables;
		// handout URLs are resolved against the server URL.
		assertTrue(SyncEngine.syncShowContent(context));
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT title, unlisted FROM events WHERE serverId = ?", new String[]{"E1"});
		assertTrue(r.moveToNext());
		assertEquals("Opening Keynote: Light at Scale", r.getString(0));
		assertEquals(0, r.getInt(1));
		r = FMDatabase.getDatabase(context).rawQuery("SELECT COUNT(*) FROM speakers", null);
		r.moveToNext();
		assertEquals(3, r.getInt(0));
		r = FMDatabase.getDatabase(context).rawQuery("SELECT url FROM handouts WHERE serverId = 'H1'", null);
		r.moveToNext();
		assertEquals(server.url() + "/files/datasheet.pdf", r.getString(0));
	}

	@Test
	public void aFailedSyncKeepsTheOldDatabase()
	{
		assertTrue(SyncEngine.syncShowContent(context));
		// With the server stopped, the sync returns false and the database from the first sync
		// still answers queries.
		server.stop();
		assertFalse(SyncEngine.syncShowContent(context));
		assertTrue(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM events WHERE serverId = 'E2'", null));
	}

	@Test
	public void adsAreSyncedInPlaceAndDrawnByBias()
	{
		assertTrue(SyncEngine.syncShowContent(context));
		// Ads are synced after content, and the fixture yields three ad rows.
		AdEngine.synchronize(context);
		Cursor c = AdEngine.getDatabase(context).rawQuery("SELECT serverId FROM ads ORDER BY serverId", null);
		assertEquals(3, c.getCount());
		c.close();
		// The ad loaded for 1 is AD1, with one creative that has one rect.
		AdEngine.Ad first = AdEngine.load(context, 1);
		assertEquals("AD1", first.serverId);
		assertEquals(1, AdEngine.loadCreatives(context, first.rowid).length);
		assertEquals(1, AdEngine.getAdCreativeRects(context, AdEngine.loadCreatives(context, first.rowid)[0]).length);
		// Ads stored earlier that the server now drops, or lists without a banner, are not drawn
		AdEngine.getDatabase(context).execSQL("INSERT INTO ads (serverId, live, bias, bannerImageURL) VALUES ('AD9', 1, 5, 'x'), ('AD4', 1, 5, 'x')");
		// After this second sync, the rows AD9 and AD4 inserted above must not appear among the
		// drawn ads.
		AdEngine.synchronize(context);

		Map<String, Integer> drawn = new HashMap<String, Integer>();
		// In 4000 draws AD3 never appears, AD1 lands near 3000 and AD2 near 1000, each within 200,
		// a 3:1 split set by their bias.
		for (int i = 0; i < 4000; i++)
		{
			String id = AdEngine.getNextAd(context).serverId;
			drawn.put(id, drawn.containsKey(id) ? drawn.get(id) + 1 : 1);
		}
		assertNull(drawn.get("AD3"));
		assertEquals(3000, drawn.get("AD1"), 200);
		assertEquals(1000, drawn.get("AD2"), 200);
	}

	@Test
	public void imagesAreCachedUnderTheirUrlName() throws Exception
	{
		String url = server.url() + "/files/speaker1.png";
		assertNull(ImageCaching.localURLForURL(context, url, false));
		final Object done = new Object();
		// The test holds the monitor before starting the cache, so the callback cannot notify
		// until wait has released the lock, and the signal cannot be lost.
		synchronized (done)
		{
			ImageCaching.cacheURL(context, url, new Runnable()
			{
				public void run()
				{
					synchronized (done)
					{
						done.notify();
					}
				}
			});
			done.wait();
		}
		// The cached file sits in the files directory under the name fileNameFromURL gives for the
		// URL.
		assertEquals(new File(context.getFilesDir(), ImageCaching.fileNameFromURL(url)).getPath(), ImageCaching.localURLForURL(context, url, false).getPath());
		assertEquals(48, ImageCaching.imageForURL(context, url, false).getWidth());
		// An image the server doesn't have yields null.
		assertNull(ImageCaching.imageForURL(context, server.url() + "/files/none.png", true));
	}

	/**
	 * Polls every 10 ms until the first matching row no longer has a null completed value, then
	 * returns the row count: 1 if the row was kept, 0 if it was removed.
	 */
	private int waitForDownloads(String url) throws Exception
	{
		while (true)
		{
			Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{url});
			boolean running = c.moveToFirst() && c.isNull(0);
			int rows = c.getCount();
			c.close();
			if (!running)
			{
				return rows;
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadsKeepARowOnlyWhenTheFileArrives() throws Exception
	{
		// A one-element array gives the anonymous listener a counter it can change.
		final int[] changes = new int[1];
		DownloadsManager.DownloadListener listener = new DownloadsManager.DownloadListener()
		{
			public void downloadsChanged()
			{
				changes[0]++;
			}
		};
		// The listener list is reached statically, so the listener is removed at the end to keep
		// it out of later tests.
		DownloadsManager.addListener(listener);
		String url = server.url() + "/files/datasheet.pdf";
		DownloadsManager.addDownload(context, "productHandout", "P1", "PhotonChip 400G", "H1", null, url);
		assertEquals(1, waitForDownloads(url));
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT completed, localPath, name FROM userDownloads WHERE url = ?", new String[]{url});
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		// The stored file has the fixture's 904 bytes, and the name is taken from the URL's file
		// name, not from the title passed in.
		assertEquals(904, new File(c.getString(1)).length());
		assertEquals("datasheet.pdf", c.getString(2));
		c.close();
		// A finished download reports progress -1.
		assertEquals(-1, DownloadsManager.getProgress(url));
		assertTrue(changes[0] >= 3);

		String missing = server.url() + "/files/missing.pdf";
		DownloadsManager.addDownload(context, "abstract", "A9", null, "A9", "Missing", missing);
		// A download that fails leaves no row behind.
		assertEquals(0, waitForDownloads(missing));
		DownloadsManager.removeListener(listener);
	}
}
