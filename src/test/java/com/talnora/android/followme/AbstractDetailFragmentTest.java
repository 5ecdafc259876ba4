package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractDetailFragmentTest extends AppTest
{
	@Before
	public void setUp() throws Exception
	{
		app.launch("");
	}

	private String open(String id) throws Exception
	{
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("abstract://" + id), app.topFragment());
		// follow lets the new screen come up and load before its type and HTML are checked.
		app.follow();
		assertTrue(app.topFragment() instanceof AbstractDetailFragment);
		return app.pageHtml();
	}

	@Test
	public void anAbstractShowsItsDetailsAuthorsAndSessions() throws Exception
	{
		String html = open("A1");
		assertTrue(html.contains("<h1>Kilowatt single-mode fiber amplifier</h1>"));
		assertTrue(html.contains("href=\"ieee-photonics://abstractDownload?serverId=A1\"><div class=\"lineone\">Full Paper"));
		assertTrue(html.contains("<td class=\"name\">Number</td><td>FL-101</td>") && html.contains("<td>Fiber</td>"));
		assertTrue(html.contains("href=\"speaker://S2\"") && html.contains("<div class=\"linethree\">Tohoku Institute, Sendai</div>"));
		assertTrue(html.contains("<div class=\"linethree\">Universidad de Luz</div>"));
		assertTrue(html.contains("<p id=\"\">K. Arai, A. Ruiz</p>"));
		assertTrue(html.contains("href=\"ieee-photonics://event?event=E2\"") && html.contains("Room 201"));
		assertFalse(html.contains("mark_visited"));
		// The body is not part of the HTML; it reaches the page afterwards as a loaded script URL,
		// so it is checked through lastCall.
		assertTrue(lastCall().contains("We demonstrate a 1.2 kW single-mode fiber amplifier with 85% slope efficiency.<br>"));

		// A custom_detail attribute listing Body then Name reorders the page, putting the body
		// before the title and leaving out the Full Paper link.
		FMDatabase.getDatabase(context).execSQL("INSERT INTO objectAttributes (objectId, objectType, name, value) VALUES ('A1', 'abstract', 'custom_detail', '[{\"name\": \"Body\"}, {\"name\": \"Name\"}]')");
		html = open("A1");
		assertTrue(html.indexOf("abstract_body") < html.indexOf("<h1>Kilowatt"));
		assertFalse(html.contains("Full Paper"));
	}

	@Test
	public void aBodyOnDemandIsStoredAndShown() throws Exception
	{
		open("A2");
		// Opening A2 fetches its body and writes it into the abstracts row together with a
		// checksum.
		QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT body, bodyCrc32 FROM abstracts WHERE serverId = 'A2'", null);
		assertTrue(r.moveToFirst());
		assertTrue(r.getString(0).startsWith("Silicon nitride waveguides"));
		assertNotNull(r.getString(1));
		assertTrue(lastCall().startsWith("javascript:Template.updateParagraph(\"abstract_body\",\"Silicon nitride"));

		// The server finds the stored checksum current, so the stored body is kept
		FMDatabase.getDatabase(context).execSQL("UPDATE abstracts SET body = 'Stored copy.' WHERE serverId = 'A2'");
		open("A2");
		r = FMDatabase.getDatabase(context).rawQuery("SELECT body FROM abstracts WHERE serverId = 'A2'", null);
		assertTrue(r.moveToFirst());
		assertEquals("Stored copy.", r.getString(0));
	}

	@Test
	public void anAbstractStillLoadingIgnoresUpdatesAndAnUnknownOneStaysEmpty() throws Exception
	{
		// An update and a download change arrive while the abstract loads
		openWhileLoading("abstract://A1", () -> {
			// sendBroadcastSync delivers the update inside meanwhile, while the held task queue
			// keeps the screen's own load from starting.
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("abstractUpdated").putExtra("abstractId", "A1"));
			((AbstractDetailFragment) app.topFragment()).downloadsChanged();
		});
		assertTrue(app.pageHtml().contains("<h1>Kilowatt single-mode fiber amplifier</h1>"));

		// An id with no abstract gives an empty page and raises no dialog.
		assertEquals("", open("NOPE"));
		assertNull(Start.dialog());
	}

	@Test
	public void bookmarksAndVisitsToggleAndFollowOtherScreens() throws Exception
	{
		open("A2");
		app.tap("ieee-photonics://toggleBookmark");
		assertTrue(UserDatabase.isAbstractBookmarked(context, "A2"));
		assertEquals("javascript:Template.toggleSidebarItem(\"add_favorite\", true, \"Remove from favorites\")", lastCall());
		app.tap("ieee-photonics://toggleVisit");
		assertTrue(UserDatabase.isAbstractVisited(context, "A2"));

		// The bookmark is toggled straight in the user database and announced by an asynchronous
		// broadcast, so follow has to run before the page shows it off.
		UserDatabase.toggleAbstractBookmark(context, "A2");
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("abstractUpdated").putExtra("abstractId", "A2"));
		app.follow();
		assertEquals("javascript:Template.toggleSidebarItem(\"add_favorite\", false, \"Add to favorites\")", lastCall());
	}

	@Test
	public void aLockedPaperAsksForTheUnlockAndOpensNothingWhenRefused() throws Exception
	{
		open("A2");
		// Tapping A2's paper brings up the unlock prompt; after 1234 is typed and Unlock tapped,
		// no activity or external app opens and no download row is written.
		app.tap("ieee-photonics://abstractDownload?serverId=A2");
		app.tap("type:1234");
		app.tap("button:Unlock");
		assertNull(shadowOf(app.current).getNextStartedActivity());
		assertTrue(app.external.isEmpty());
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads", null).moveToFirst());

		// Setting the abstractFullPaper lock in the show record makes A1's paper raise a dialog
		// too.
		SyncEngine.getShowRecord(context).getJSONObject("locks").put("abstractFullPaper", true);
		open("A1");
		app.tap("ieee-photonics://abstractDownload?serverId=A1");
		assertNotNull(Start.dialog());
	}

	@Test
	public void aLockedPapersLinkDownloadsNothing() throws Exception
	{
		String paper = server.url() + "/files/paper-a2.pdf";
		// launchUri returns false for this paper link, and tapping Download still writes no row.
		assertFalse(PanesURILauncher.launchUri(app.current, android.net.Uri.parse("ieee-photonics://paper?url=" + android.net.Uri.encode(paper)), app.topFragment()));
		app.tap("button:Download");
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads", null).moveToFirst());
	}

	@Test
	public void aDownloadedPaperIsListedAndOpens() throws Exception
	{
		open("A1");
		String paper = server.url() + "/files/paper-a1.pdf";
		app.tap("ieee-photonics://paper?url=" + android.net.Uri.encode(paper));
		// Download moves the app to the downloads list, which is polled below.
		app.tap("button:Download");
		assertTrue(app.topFragment() instanceof DownloadsFragment);
		// A failed download leaves no row, and the list would never show it downloaded
		while (!app.pageHtml().contains("Downloaded") && UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads", null).moveToFirst())
		{
			// The download runs off the test thread, so the loop sleeps 20 ms between follows
			// until the list shows it.
			Thread.sleep(20);
			app.follow();
		}
		assertTrue(app.pageHtml().contains("<div class=\"lineone\">Kilowatt single-mode fiber amplifier</div><div class=\"linetwo\">Downloaded</div>"));
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1", new String[]{paper});
		assertTrue(c.moveToFirst());
		app.tap("download://" + c.getLong(0));
		c.close();
		assertTrue(app.external.get(0).contains("CHOOSER") && app.external.get(0).contains("application/pdf"));
	}

	@Test
	public void bookmarkingAsksForLoginWhenTheShowRequiresIt() throws Exception
	{
		// With RequireLoginToBookmarkAbstracts set, the first tap bookmarks nothing until Log In
		// succeeds.
		SyncEngine.getShowRecord(context).getJSONObject("features").put("RequireLoginToBookmarkAbstracts", true);
		open("A2");
		app.tap("ieee-photonics://toggleBookmark");
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A2"));
		app.tap("button:Log In");
		assertTrue(SyncEngine.isLoggedInToOpl(context));
		app.tap("ieee-photonics://toggleBookmark");
		assertTrue(UserDatabase.isAbstractBookmarked(context, "A2"));
	}
}
