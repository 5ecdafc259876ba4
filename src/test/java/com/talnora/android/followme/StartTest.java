/*
 * Tests how the app starts and how it handles links, using the launch harness, context and fixture
 * server that the tests inherit from AppTest. Each test launches with an empty link or a show
 * link, then checks which activity or fragment ends up on top, what was synced into the show
 * database, and what preferences were written or removed. Stopping the fixture server makes a sync
 * fail. A test that needs the server again starts a new one and assigns it back to the inherited
 * field.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnora.android.followme.Conveniences.ShowManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
	private SharedPreferences prefs()
	{
		// The private "Prefs" file is where these tests read the skipSplashScreen, permLock and
		// prev_fm_abbreviation keys.
		return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void aFreshStartSyncsTheBundledShowAndOpensThePanes() throws Exception
	{
		// An empty link should still end on the panes, with the show abbreviation saved and event
		// E1 present, so the bundled show must have synced from the fixture server.
		app.launch("");
		assertTrue(app.current instanceof FMPanesActivity);
		assertEquals("ieee-photonics", SyncEngine.abbreviation(context));
		assertTrue(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM events WHERE serverId = 'E1'", null));
		// hasBundledShow is keyed by the underscore slug "ieee_photonics", unlike the hyphenated
		// abbreviation; a slug that has no bundle returns false.
		assertTrue(ShowManagement.hasBundledShow(context, "ieee_photonics"));
		assertFalse(ShowManagement.hasBundledShow(context, "other_show"));
	}

	@Test
	public void anEventLinkShowsTheEventAndAWebLinkTheWebPage() throws Exception
	{
		// The scheme matches the show abbreviation, and the event parameter picks the event by
		// server id, so E2's title and body fill a SimpleWebTextFragment.
		app.launch("ieee-photonics://event?event=E2");
		assertTrue(app.topFragment() instanceof SimpleWebTextFragment);
		assertEquals("Fiber Lasers I", ((GenericFragment) app.topFragment()).defaultBar.getTitle());
		assertEquals("Advances in high-power fiber lasers.", app.pageHtml());

		// An https link pushes a SimpleWebView onto the event fragment and loads the URL in it.
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("https://example.org/program"), app.topFragment());
		assertTrue(app.topFragment() instanceof SimpleWebView);
		assertEquals("https://example.org/program", shadowOf(app.webView()).getLastLoadedUrl());
		// A link on the same site opens in the page, one to another site in the browser
		app.tap("https://example.org/schedule");
		assertEquals("https://example.org/schedule", shadowOf(app.webView()).getLastLoadedUrl());
		app.tap("https://elsewhere.example.com/");
		assertEquals("https://example.org/schedule", shadowOf(app.webView()).getLastLoadedUrl());
		assertEquals(java.util.Arrays.asList("https://elsewhere.example.com/"), app.external);
	}

	@Test
	public void linksToScreensNotHereAreConsumed() throws Exception
	{
		app.launch("ieee-photonics://event?event=E1");
		// The map and booth link, the exhibitor link, an event id that isn't in the show, and
		// selectbooth each return false, and the event page stays on top.
		for (String link : new String[]{"ieee-photonics://map?map=PL1&booth=B101", "exhibitor://X1", "ieee-photonics://event?event=none", "selectbooth://"})
		{
			assertFalse(link, PanesURILauncher.launchUri(app.current, android.net.Uri.parse(link), app.topFragment()));
		}
		assertTrue(app.topFragment() instanceof SimpleWebTextFragment);
		// A tel: link returns true and starts a dial intent.
		assertTrue(PanesURILauncher.launchUri(app.current, android.net.Uri.parse("tel:+15550100"), app.topFragment()));
		assertEquals(Intent.ACTION_DIAL, shadowOf(app.current).getNextStartedActivity().getAction());
	}

	@Test
	public void aFailedSyncOffersRetry() throws Exception
	{
		// With the server down, the launch sync fails, so the app stays on LaunchScreen and
		// Start.dialog() holds the retry prompt.
		server.stop();
		app.launch("");
		assertTrue(app.current instanceof LaunchScreen);
		Dialog dialog = Start.dialog();
		assertNotNull(dialog);
		// The server must be running again before the retry is clicked, or the second sync fails
		// too.
		server = ShowFixture.startServer(context);
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		app.follow();
		assertTrue(app.current instanceof FMPanesActivity);
	}

	@Test
	public void aRestartWithTheShowSavedGoesStraightToThePanes() throws Exception
	{
		app.launch("");
		// After the first launch has saved the show, the server is stopped, so the second launch
		// cannot sync and must use the saved show.
		server.stop();
		prefs().edit().putBoolean("skipSplashScreen", true).commit();
		app.launch("ieee-photonics://event?event=E1");
		assertTrue(app.topFragment() instanceof SimpleWebTextFragment);
		// The skip flag is removed once it has been used, so it affects a single launch.
		assertFalse(prefs().contains("skipSplashScreen"));
	}

	@Test
	public void deactivationAndUserDeletionResetTheShow() throws Exception
	{
		app.launch("");
		UserDatabase.toggleAbstractBookmark(context, "A1");
		// A pending delete request id in PermLockPrefs is what checkUserDeleted acts on.
		context.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE).edit().putString("deleteRequestId", "req-7").commit();
		ShowManagement.checkUserDeleted(app.current);
		app.follow();
		Dialog dialog = Start.dialog();
		assertNotNull(dialog);
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		app.follow();
		// Confirming the dialog moves the request id into permLock in Prefs, removes the pending
		// key, and clears user data such as the A1 bookmark.
		assertEquals("req-7", prefs().getString("permLock", null));
		assertFalse(context.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE).contains("deleteRequestId"));
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A1"));
		assertTrue(app.current instanceof FMPanesActivity);

		// Deactivating clears the current abbreviation but keeps it under prev_fm_abbreviation,
		// and leaves SyncEngine.cancelled false.
		ShowManagement.deactivateShow(context);
		assertNull(SyncEngine.abbreviation(context));
		assertEquals("ieee-photonics", prefs().getString("prev_fm_abbreviation", null));
		assertFalse(SyncEngine.cancelled);
	}
}
