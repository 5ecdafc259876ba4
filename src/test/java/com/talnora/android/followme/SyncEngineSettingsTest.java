/*
 * Tests reading settings from the show record. Some tests run with no show open and use the
 * Robolectric application; the others open the bundled show through ShowFixture. The tests read
 * the show's name, paths and time zone, look up features with defaults, localize captions by
 * context, and check locks and unlocking. Some tests change the JSON returned by getShowRecord,
 * and later lookups see those changes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineSettingsTest
{
	@Test
	public void noShowOpenGivesAnEmptyRecordAndTheAppSlug()
	{
		Context context = RuntimeEnvironment.getApplication();
		// With no show open, the abbreviation is null, the record is an empty JSON object and the
		// slug comes from the app itself.
		assertNull(SyncEngine.abbreviation(context));
		assertEquals(0, SyncEngine.getShowRecord(context).length());
		assertEquals("ieee_photonics", SyncEngine.slug(context));
		// With no show open, localizeString returns its input unchanged.
		assertEquals("Loading...", ShellUtils.localizeString(context, "Loading..."));
	}

	@Test
	public void openedShowRecordIsSavedAndRead() throws Exception
	{
		Context context = ShowFixture.openBundledShow();
		assertEquals("ieee-photonics", SyncEngine.abbreviation(context));
		assertEquals("IEEE Photonics Conference 2027", SyncEngine.getShowName(context));
		assertEquals("ieee-photonics", SyncEngine.urlscheme(context));
		assertEquals("en", SyncEngine.getLanguage(context));
		assertEquals(1, ShellUtils.getAllShows(context).size());
		assertEquals("ieee_photonics", ShellUtils.getAllShows(context).get(0).abbreviation);
		assertEquals("America/New_York", FMDatabase.getTimeZone(context).getID());
		assertTrue(FMDatabase.getShowStartDate(context, "ieee-photonics").before(FMDatabase.getShowEndDate(context)));
		// The user database path sits under a directory named for the show abbreviation.
		assertTrue(ShellUtils.getDatabasePath(context, "user.sqlite3").getPath().endsWith("ieee-photonics/user.sqlite3"));
		assertNotNull(SyncEngine.getFmid(context));
	}

	@Test
	public void featureLookupsFallBackToTheirDefaults() throws Exception
	{
		Context context = ShowFixture.openBundledShow();
		// A negative interval is written into the live record so that the float lookup below must
		// reject it.
		SyncEngine.getShowRecord(context).getJSONObject("features").put("geofenceScanInterval", -3);
		// The fixture turns abstractBodyOnDemand on despite the false default, and an unknown
		// feature returns the default given.
		assertTrue(SyncEngine.isFeatureEnabled(context, "abstractBodyOnDemand", false));
		assertTrue(SyncEngine.isFeatureEnabled(context, "unknownFeature", true));
		assertEquals(6, SyncEngine.getFeatureIntNamed(context, "globalActivityPostedPollQuantity", 1));
		// -3 is not positive, so the lookup returns the default of 60; geofenceUpdateDistance
		// returns the fixture's 5 instead of its default.
		assertEquals(60f, SyncEngine.positiveFloatNamed(context, "geofenceScanInterval", 60f), 0);
		assertEquals(5f, SyncEngine.positiveFloatNamed(context, "geofenceUpdateDistance", 1f), 0);
	}

	@Test
	public void captionsAreLocalizedByContextWithShowTerms() throws Exception
	{
		Context context = ShowFixture.openBundledShow();
		// Captions are grouped by context, so the override applies under "Products" and "Speakers"
		// keeps the default.
		SyncEngine.getShowRecord(context).getJSONObject("captions").getJSONObject("Products").put("Website", "Web site");
		assertEquals("Web site", SyncEngine.localizeString(context, "Website", "Website", "Products"));
		assertEquals("Website", SyncEngine.localizeString(context, "Website", "Website", "Speakers"));
		// %%Event%% is replaced by the show's term, here "Session", and a key such as
		// flagGAFMessage maps to its full text.
		assertEquals("Session Bookmarks", SyncEngine.localizeString(context, "%%Event%% Bookmarks"));
		assertEquals("Flag this message as inappropriate?", SyncEngine.localizeString(context, "flagGAFMessage"));
		assertEquals("Log In", SyncEngine.localizeString(context, "LoginToBookmarkAlertLogin", "Log In"));
		// localizeTemplate keeps the markup and swaps only the %%Exhibitor%% term.
		assertEquals("<b>Exhibitor</b> list", SyncEngine.localizeTemplate(context, "<b>%%Exhibitor%%</b> list", "Products"));
	}

	@Test
	public void aLockStaysInForceWhenTheServerRefusesTheUnlock() throws Exception
	{
		Context context = ShowFixture.openBundledShow();
		SyncEngine.getShowRecord(context).getJSONObject("locks").put("abstract::A2::abstractFullPaper", true);
		assertTrue(SyncEngine.isFeatureLocked(context, "abstract::A2::abstractFullPaper", false));
		// An unlisted key falls back to its default, as notListed shows, so the false here means
		// the fixture lists abstractFullPaper as unlocked.
		assertFalse(SyncEngine.isFeatureLocked(context, "abstractFullPaper", true));
		assertTrue(SyncEngine.isFeatureLocked(context, "notListed", true));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		SyncEngine.handleUnlock(activity, "abstract::A2::abstractFullPaper", new SyncEngine.UnlockDelegate()
		{
			@Override
			public void unlockFinished(Context c, Boolean success, String[] features)
			{
				result.set(success);
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog starts the unlock request, and the loop idles the main looper
		// until the delegate has reported a result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (result.get() == null)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// The fixture server refuses the unlock, so the delegate gets false and the lock stays in
		// the record.
		assertEquals(Boolean.FALSE, result.get());
		assertTrue(SyncEngine.isFeatureLocked(context, "abstract::A2::abstractFullPaper", false));
	}
}
