/*
 * Tests the product detail page for product P1 from the bundled fixtures. It covers the rendered
 * HTML, bookmarks, the video and handout menus, notes, pictures, booth choice and map directions.
 * Actions go in as app URI links and dialog button taps. Results are read from the page HTML, the
 * last JavaScript call sent to the page, dialog menus and user database rows. When a player or
 * viewer activity takes over, tests set app.current back to the panes activity before using the
 * page again.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailFragmentTest extends AppTest
{
	@Before
	public void setUp() throws Exception
	{
		app.launch("ieee-photonics://product?product=P1");
		assertTrue(app.topFragment() instanceof ProductDetailFragment);
	}

	private List<String> menu()
	{
		// Returns the item labels of the list in the dialog on screen, in order.
		ListView list = ((AlertDialog) Start.dialog()).getListView();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
		{
			items.add(list.getItemAtPosition(i).toString());
		}
		return items;
	}

	private void download(String tap, String url) throws Exception
	{
		app.tap(tap);
		app.tap("button:Download");
		// Polls every 20 ms until a completed download row exists for this URL, then follows what
		// the app posted.
		while (!UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads WHERE url = ? AND completed = 1", new String[]{url}).moveToFirst())
		{
			Thread.sleep(20);
		}
		app.follow();
	}

	@Test
	public void aProductShowsItsDetailsAndResources()
	{
		String html = app.pageHtml();
		assertTrue(html.contains("<h1>PhotonChip 400G</h1>") && html.contains("/files/product1.png"));
		// The exhibitor, product site, booth links, category path and description all come from
		// P1's fixture record.
		assertTrue(html.contains("href=\"exhibitor://X1\">Lumen Labs</a>"));
		assertTrue(html.contains("href=\"http://example.org/photonchip\""));
		assertTrue(html.contains(">101</a>") && html.contains("booth=B102&product=P1\">102</a>"));
		assertTrue(html.contains("Transceivers > 400G") && html.contains("A 400G transceiver on one chip."));
		assertTrue(html.contains("id=\"video_V1\"") && html.contains("id=\"handout_H1\"") && html.contains("id=\"handout_H2\""));
		assertTrue(html.contains("picture_id=PP1"));
		// The page offers booth selection but no directions link while map routing is off; the
		// last test turns it on.
		assertTrue(html.contains("href=\"selectbooth://\"") && !html.contains("get_directions"));
	}

	@Test
	public void bookmarkingTogglesTheSidebarButton() throws Exception
	{
		app.tap("ieee-photonics://toggleBookmark");
		assertTrue(UserDatabase.isProductBookmarked(context, "P1"));
		// The page is told to switch the favourite sidebar item on, with its new label.
		assertEquals("javascript:Template.toggleSidebarItem(\"add_favorite\", true, \"Remove from favorites\")", lastCall());
		app.tap("ieee-photonics://toggleBookmark");
		assertFalse(UserDatabase.isProductBookmarked(context, "P1"));
	}

	@Test
	public void theVideoIsStreamedOrDownloadedThenOpened() throws Exception
	{
		android.app.Activity panes = app.current;
		app.tap("ieee-photonics://video?video_id=V1");
		app.tap("button:Stream");
		assertTrue(app.current instanceof VideoPlayer);
		assertEquals(server.url() + "/files/demo.mp4", app.current.getIntent().getDataString());
		// The player became the current activity, so the panes activity is restored for the taps
		// that follow.
		app.current = panes;

		download("ieee-photonics://video?video_id=V1", server.url() + "/files/demo.mp4");
		// After the download completes, the video button leaves its loading state.
		assertEquals("javascript:Template.setButtonLoading(\"video_V1\", false, true)", lastCall());
		app.tap("ieee-photonics://video?video_id=V1");
		app.tap("button:Open");
		assertTrue(app.current instanceof VideoPlayer);
	}

	@Test
	public void handoutMenusDependOnTheFileAndTheLock() throws Exception
	{
		app.tap("ieee-photonics://handout?handoutId=H1");
		// The third entry differs by handout: Take Notes for H1 and Stream for H2.
		assertEquals(java.util.Arrays.asList("Download", "Email", "Take Notes"), menu());
		app.tap("ieee-photonics://handout?handoutId=H2");
		assertEquals(java.util.Arrays.asList("Download", "Email", "Stream"), menu());

		// With product handouts locked in the show record, a handout opened by URL still offers
		// its menu. Choosing Download and answering Unlock records no download.
		SyncEngine.getShowRecord(context).getJSONObject("locks").put("productHandouts", true);
		String url = server.url() + "/files/datasheet.pdf";
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("ieee-photonics://handout?url=" + android.net.Uri.encode(url)), app.topFragment());
		app.follow();
		assertEquals(java.util.Arrays.asList("Download", "Email", "Take Notes"), menu());
		app.tap("button:Download");
		app.tap("button:Unlock");
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads", null).moveToFirst());
	}

	@Test
	public void takeNotesOnALockedHandoutDownloadsNothingWhenTheUnlockIsCancelledOrRefused() throws Exception
	{
		SyncEngine.getShowRecord(context).getJSONObject("locks").put("productHandouts", true);
		android.net.Uri handout = android.net.Uri.parse("ieee-photonics://handout?url=" + android.net.Uri.encode(server.url() + "/files/datasheet.pdf"));
		for (String answer : new String[]{"button:Cancel", "button:Unlock"})
		{
			PanesURILauncher.launchUri(app.current, handout, app.topFragment());
			app.follow();
			app.tap("button:Take Notes");
			assertEquals("Unlock", org.robolectric.Shadows.shadowOf((AlertDialog) Start.dialog()).getTitle().toString());
			// Threads alive before the answer are noted so only threads started after it are
			// joined. Java gives unnamed threads names beginning with Thread-.
			java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
			app.tapOnce(answer);
			// The refused unlock's answer comes back on a thread of its own
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				{
					thread.join();
				}
			}
			app.follow();
			// Whichever answer is given, no PDF viewer opens and no download row is written.
			assertFalse(app.current instanceof PDFViewer);
			assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userDownloads", null).moveToFirst());
		}
	}

	@Test
	public void notesTakenOnAHandoutPageShowTheBadge() throws Exception
	{
		android.app.Activity panes = app.current;
		app.tap("ieee-photonics://handout?handoutId=H1");
		app.tap("button:Take Notes");
		assertTrue(app.current instanceof PDFViewer);
		app.tap("type:Check the eye diagram");
		app.tap("button:Next");
		// The note is stored for page 0 under the handout's name. After that the button reads View
		// Notes, and H1 is listed among product handouts with notes.
		android.database.Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT notes, pageNumber, name FROM userHandoutNotes WHERE handoutId = 'H1'", null);
		assertTrue(c.moveToFirst());
		assertEquals("Check the eye diagram", c.getString(0));
		assertEquals(0, c.getInt(1));
		assertEquals("PhotonChip datasheet", c.getString(2));
		c.close();
		assertEquals("View Notes", PDFViewer.getHandoutButtonText(context, "H1", "product"));
		assertEquals(java.util.Arrays.asList("H1"), UserDatabase.getHandoutIdsWithNotes(context, "product"));
		app.current = panes;
		// Back on the panes activity, the page is told to mark H1 with the notes adornment.
		assertEquals("javascript:Template.addNotesAdornment(\"handout_H1\")", lastCall());
	}

	@Test
	public void thePictureAndTheBoothChooserOpen() throws Exception
	{
		app.tap("ieee-photonics://picture?picture_id=PP1");
		assertTrue(app.topFragment() instanceof ProductPictureFragment);
		assertEquals("Chip top view", ((GenericFragment) app.topFragment()).defaultBar.getTitle());

		((com.mapsaurus.paneslayout.PanesActivity) app.current).popFragment();
		// Popping the picture returns to the product page. The booth chooser then lists both
		// booths.
		app.tap("selectbooth://");
		assertEquals(java.util.Arrays.asList("101", "102"), menu());
	}

	@Test
	public void aProductStillLoadingIgnoresDownloadChangesAndAnUnknownOneStaysEmpty() throws Exception
	{
		// A download changes while the product loads
		openWhileLoading("ieee-photonics://product?product=P1", () -> ((ProductDetailFragment) app.topFragment()).downloadsChanged());
		// Even with a download change arriving mid-load, the product page still renders.
		assertTrue(app.pageHtml().contains("<h1>PhotonChip 400G</h1>"));

		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("ieee-photonics://product?product=NOPE"), app.topFragment());
		app.follow();
		// An unknown product id renders an empty page and shows no dialog.
		assertEquals("", app.pageHtml());
		assertNull(Start.dialog());
	}

	@Test
	public void directionsLeadToTheLargestBooth() throws Exception
	{
		// With map routing turned on, reopening the product links directions to booth B102.
		SyncEngine.getShowRecord(context).getJSONObject("features").put("mapRouting", true);
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("ieee-photonics://product?product=P1"), app.topFragment());
		app.follow();
		assertTrue(app.pageHtml().contains("href=\"ieee-photonics://locate?destinationBooth=B102\""));
	}
}
