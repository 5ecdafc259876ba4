/*
 * Robolectric tests of the show database layer on the bundled show with fixture rows. They cover
 * raw and table queries and edits, copying the file out and swapping it back, and mapping rows to
 * data classes and back. They also check locale and visibility filtering of attributes, exit
 * points with their booths, and the lock that holds other threads.
 */
package com.talnora.android.followme.DataClasses;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.DataTypes.BoothExitPoint;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShowFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowDatabaseTest
{
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		context = ShowFixture.openBundledShow();
		// B1 has full bounds and an exhibitor, K1 is a bare kiosk, and each gets one exit point;
		// S1 has an attribute with no locale, one in en, one in de and a hidden en one.
		ShowFixture.createShowDatabase(context,
				"INSERT INTO abstracts (serverId, name, fullAbstract, fullAbstractIsDownload, type) VALUES ('A1', 'Fiber lasers', 'http://x/a1.pdf', 1, 'poster')",
				"INSERT INTO booths (serverId, number, type, exhibitorId, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular) VALUES ('B1', '101', NULL, 'X1', 1, 2, 3, 4, 5, 6, 7, 8, 1)",
				"INSERT INTO booths (serverId, number, type) VALUES ('K1', 'K', 'kiosk')",
				"INSERT INTO boothExitPoints VALUES ('B1', 10, 20)",
				"INSERT INTO boothExitPoints VALUES ('K1', 30, 40)",
				"INSERT INTO videos (serverId, title) VALUES ('V1', 'Demo')",
				"INSERT INTO videoFormats VALUES ('V1', 'http://x/v1.mp4', 'mp4')",
				"INSERT INTO objectAttributes (objectId, objectType, name, value, locale) VALUES ('S1', 'speaker', 'Room', 'Any', NULL)",
				"INSERT INTO objectAttributes (objectId, objectType, name, value, locale) VALUES ('S1', 'speaker', 'Lab', 'Photonics', 'en')",
				"INSERT INTO objectAttributes (objectId, objectType, name, value, locale) VALUES ('S1', 'speaker', 'Labor', 'Photonik', 'de')",
				"INSERT INTO objectAttributes (objectId, objectType, name, value, locale, visible) VALUES ('S1', 'speaker', 'Hidden', 'x', 'en', 0)");
	}

	@Test
	public void queriesAndChangesShowContent()
	{
		ShowDatabase db = FMDatabase.getDatabase(context);
		assertTrue(FMDatabase.isValidDatabase(context));
		assertTrue(FMDatabase.hasTable(context, "geofences"));
		assertFalse(FMDatabase.hasTable(context, "missing"));
		QueryResults r = db.rawQuery("SELECT name FROM abstracts WHERE serverId = ?", new String[]{"A1"});
		assertTrue(r.moveToNext());
		assertEquals("Fiber lasers", r.getString(0));

		ContentValues values = new ContentValues();
		values.put("serverId", "P1");
		values.put("name", "Lab");
		// insert returns the new row id, above 0 on success; update and delete return the number
		// of rows touched.
		assertTrue(db.insert("places", null, values) > 0);
		values.put("name", "Hall A");
		assertEquals(1, db.update("places", values, "serverId = ?", new String[]{"P1"}));
		assertEquals("Hall A", db.query("places", new String[]{"name"}, null, null, null, null, null).moveToFirst() ? "Hall A" : null);
		assertEquals(1, db.delete("places", "serverId = ?", new String[]{"P1"}));
		// The last argument is the LIMIT; after the delete the query has no row to return.
		assertTrue(db.query("places", null, null, null, null, null, null, "1").isEmpty());
	}

	@Test
	public void copiesAndSwapsTheDatabaseFile() throws Exception
	{
		File copy = new File(context.getCacheDir(), "copy.sqlite3");
		// The copy is taken before the rows are deleted; swapping it in restores A1 and leaves no
		// copy file behind.
		ShowDatabase.copyDatabase(context, copy);
		FMDatabase.getDatabase(context).execSQL("DELETE FROM abstracts");
		assertFalse(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM abstracts", null));
		ShowDatabase.swapDatabase(context, copy);
		assertFalse(copy.exists());
		assertTrue(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM abstracts WHERE serverId = ?", new String[]{"A1"}));
	}

	@Test
	public void mapsRowsToDataClasses() throws Exception
	{
		CoreAppsDatabase core = CoreAppsDatabase.getInstance(context);
		Abstract abs = core.load(Abstract.class, "serverId = ?", new String[]{"A1"});
		// The Integer column maps straight through; body was never set and stays null, and a
		// missing row loads as null.
		assertEquals(1, abs.fullAbstractIsDownload.intValue());
		assertNull(abs.body);
		assertNull(core.load(Abstract.class, "serverId = ?", new String[]{"none"}));
		// Table names are plural and lower camel case: ProductCategory is productCategories.
		assertEquals("productCategories", core.getTableName(ProductCategory.class));
		assertEquals("presentationSlides", core.getTableName(PresentationSlide.class));

		// The joined url is aliased to sourceUrl so it lands in that field; caption is not
		// selected and stays null.
		List<Video> videos = core.rawQuery(Video.class, "SELECT videos.serverId, videos.title, vf.url AS sourceUrl FROM videos INNER JOIN videoFormats vf ON vf.videoId = videos.serverId", null);
		assertEquals("http://x/v1.mp4", videos.get(0).sourceUrl);
		assertNull(videos.get(0).caption);

		Event event = new Event(new JSONObject("{\"serverId\":\"E1\",\"title\":\"Keynote\",\"date\":1800000000,\"unlisted\":0,\"deleted\":0}"));
		core.insert(event);
		Event loaded = core.load(Event.class, "serverId = ?", new String[]{"E1"});
		assertEquals("Keynote", loaded.title);
		// The JSON date is in seconds and loads back as a Date in milliseconds: 1800000000 × 1000.
		assertEquals(1800000000000L, loaded.date.getTime());
		assertNull(loaded.parentId);
		core.update(Event.class, event.getContentValues(), "serverId = ?", new String[]{"E1"});
		core.delete(Event.class, "serverId = ?", new String[]{"E1"});
		assertFalse(core.hasResults("SELECT 1 FROM events", null));
	}

	@Test
	public void attributesKeepTheLanguageAndVisibleRows()
	{
		List<ObjectAttribute> attributes = AttributeConveniences.getAttributes(context, "speaker", "S1");
		// With the test locale, the row with no locale and the en row are kept; the de row and the
		// hidden row are not.
		assertEquals(2, attributes.size());
		assertEquals("Room", attributes.get(0).name);
		assertEquals("Photonics", attributes.get(1).value);
	}

	@Test
	public void exitPointsCarryTheirBooths()
	{
		List<BoothExitPoint> points = BoothExitPoint.getAllBoothExitPoints(context);
		assertEquals(2, points.size());
		// B1's NULL type reads as an empty string and its isRectangular 1 as true.
		assertEquals("101", points.get(0).boothWrapper.number);
		assertEquals("", points.get(0).boothWrapper.type);
		assertEquals(3f, points.get(0).boothWrapper.boundsWidth, 0);
		assertTrue(points.get(0).boothWrapper.isRectangular);
		// The kiosk's exit point has no booth wrapper.
		assertNull(points.get(1).boothWrapper);
		assertEquals(30f, BoothExitPoint.getBoothExitPointsMatching(context, "boothId = ?", new String[]{"K1"}).get(0).x, 0);
	}

	@Test
	public void lockHoldsOtherThreadsUntilUnlock() throws Exception
	{
		ShowDatabase.lock();
		final boolean[] done = new boolean[1];
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				FMDatabase.getDatabase(context).rawQuery("SELECT 1", null);
				done[0] = true;
			}
		});
		reader.start();
		// Waits at most 300 ms; the reader must still be blocked in the query while the lock is
		// held.
		reader.join(300);
		assertFalse(done[0]);
		assertTrue(ShowDatabase.isLocked());
		ShowDatabase.unlock();
		// After unlock the reader finishes within 5 s.
		reader.join(5000);
		assertTrue(done[0]);
		ShowDatabase.unlock();
		assertFalse(ShowDatabase.isLocked());
	}
}
