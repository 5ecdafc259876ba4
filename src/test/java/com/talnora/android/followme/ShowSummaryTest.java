package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataTypes.SlideAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowSummaryTest extends AppTest
{
	/**
	 * Host activity that the summary calls use to show dialogs and start the mail intent; it is
	 * rebuilt for each test.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// The show must be open before the sync, because the sync fills that open show's database.
		// A failed sync would leave the names the assertions expect missing.
		ShowFixture.openBundledShow();
		assertTrue(ShowFixture.syncShow(context));
		activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
	}

	/**
	 * Registers one activity for ACTION_SEND with type text/html, so the package manager reports
	 * an app that can take the mail. The missing-mail-app test leaves this out to get the other
	 * branch.
	 */
	private void withEmailApp()
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.mail";
		info.activityInfo.name = "Compose";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), info);
	}

	/** The e-mail the app offered: its HTML and its attachments */
	private Intent sentEmail() throws Exception
	{
		// The mail intent appears only after the summary's work is done, so this alternates
		// running due main-looper messages with short sleeps. It has no time limit and waits for
		// as long as that takes.
		while (shadowOf(activity).peekNextStartedActivity() == null)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// The started intent carries the mail intent in EXTRA_INTENT. peek leaves the started
		// intent queued, so calling this again returns the same mail.
		return shadowOf(activity).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Fills the user and show databases with one row for each kind of saved item, including rows
	 * the summary is expected to leave out.
	 */
	private void saveNotes() throws Exception
	{
		SQLiteDatabase db = UserDatabase.getDatabase(context);
		// The newline in this note is expected to come out as a br tag in the HTML.
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('E1', 'event', 'Opening Keynote', 'Ask about yield\nand cost')");
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('MT1', 'meeting', 'Lumen sync', 'Bring samples')");
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('MT2', 'meeting', 'Hidden one', 'Secret')");
		// With hidden = 1, MT2's note is expected to be dropped even though its userNotes row
		// exists.
		db.execSQL("INSERT INTO meetings (serverId, hidden) VALUES ('MT2', 1)");
		// MT3 has no userMeetingObjects row, unlike MT1 below, and its note is expected to be
		// missing from the summary.
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('MT3', 'meeting', 'Gone', 'Orphan')");
		db.execSQL("INSERT INTO userMeetingObjects (serverId, clientId, subject, start, participants) VALUES ('MT1', 'c1', 'Lumen sync', 1809957600, '[\"Maya Lindqvist\"]')");
		db.execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y) VALUES ('2705101000', 'PL1', 'Meet at the north door', 1, 2)");
		db.execSQL("INSERT INTO userHandoutNotes (handoutId, type, name, url, pageNumber, notes) VALUES ('H1', 'product', 'PhotonChip datasheet', ?, 0, 'Check the eye diagram')",
				new Object[]{server.url() + "/files/datasheet.pdf"});
		// H9's note is expected to appear by its stored name even though the show no longer lists
		// that handout.
		db.execSQL("INSERT INTO userHandoutNotes (handoutId, type, name, pageNumber, bookmarked) VALUES ('H9', 'product', 'Handout no longer listed', 1, 1)");
		SlideAnnotation stroke = new SlideAnnotation();
		stroke.color = Color.RED;
		stroke.points = new float[]{0.1f, 0.1f, 0.9f, 0.9f};
		// The stroke is stored as a JSON array of one annotation. The summary is expected to
		// attach the slide drawn with it, checked as the first attachment.
		db.execSQL("INSERT INTO userPresentationNotes (slideId, annotations, notes) VALUES ('SL1', ?, 'Scale slide')", new Object[]{new JSONArray().put(stroke.toJson()).toString()});
		db.execSQL("INSERT INTO userPresentationNotes (slideId, favorite) VALUES ('SL2', 1)");
		db.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES ('X1', 0)");
		db.execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES ('X1', 0)");
		db.execSQL("INSERT INTO userScheduleItems (scheduleServerId, isDeleted) VALUES ('E2', 0)");
		db.execSQL("INSERT INTO userProductBookmarks (serverId, isDeleted) VALUES ('P1', 0)");
		// The two completed downloads differ only in their handout. H3's handout gets removeAfter
		// set below, and brochure.pdf is expected to be left out.
		db.execSQL("INSERT INTO userDownloads (id, owningServerId, url, name, completed) VALUES ('H1', 'P1', ?, 'datasheet.pdf', 1)", new Object[]{server.url() + "/files/datasheet.pdf"});
		db.execSQL("INSERT INTO userDownloads (id, owningServerId, url, name, completed) VALUES ('H3', 'X1', ?, 'brochure.pdf', 1)", new Object[]{server.url() + "/files/brochure.pdf"});
		// This goes to the show database, not the user database, because removeAfter is a column
		// of the show's handouts table.
		FMDatabase.getDatabase(context).execSQL("UPDATE handouts SET removeAfter = 1809950000 WHERE serverId = 'H3'");
	}

	@Test
	public void theSummaryCarriesEveryKindOfNoteAndBookmark() throws Exception
	{
		withEmailApp();
		saveNotes();
		ShowSummary.emailShowSummary(activity);
		Intent email = sentEmail();
		String html = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html.contains("<h1 style=\"color: #1f4e79;\">IEEE Photonics Conference 2027</h1>"));
		// Checks the line-break conversion and that the notes of the hidden meeting and of the
		// meeting with no meeting object are dropped.
		assertTrue(html.contains("Ask about yield<br>and cost") && html.contains("Bring samples") && !html.contains("Secret") && !html.contains("Orphan"));
		assertTrue(html.contains("<b>Exhibit Hall</b>") && html.contains("Meet at the north door"));
		assertTrue(html.contains("PhotonChip datasheet") && html.contains("Check the eye diagram") && html.contains("Handout no longer listed"));
		assertTrue(html.contains("<b>Light at Scale slides</b>") && html.contains("Scale slide"));
		// X1 has both a tag row and a visit row, so both words follow the exhibitor's name.
		assertTrue(html.contains("Lumen Labs - Bookmarked, Visited"));
		// The schedule item E2 and the product bookmark P1 appear under their names from the show
		// data.
		assertTrue(html.contains("Fiber Lasers I") && html.contains("PhotonChip 400G"));
		assertTrue(html.contains("Lumen sync") && html.contains("Maya Lindqvist"));
		assertTrue(html.contains("datasheet.pdf") && !html.contains("brochure.pdf"));
		ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Two attachments are expected. The first is the SL1 slide image named after its
		// presentation and slide.
		assertEquals(2, attached.size());
		assertTrue(attached.get(0).toString().endsWith("PR1_SL1.jpeg"));
	}

	/**
	 * With no user rows, the mail is expected to hold the show's name and no h2 section heading.
	 */
	@Test
	public void withNothingSavedTheSummaryHasOnlyItsHeader() throws Exception
	{
		withEmailApp();
		ShowSummary.emailShowSummary(activity);
		String html = sentEmail().getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html.contains("IEEE Photonics Conference 2027") && !html.contains("<h2"));
	}

	/**
	 * withEmailApp is not called, so no activity handles the mail. canEmailSummary must return
	 * false, show a dialog and start nothing.
	 */
	@Test
	public void withoutAnEmailAppTheUserIsTold()
	{
		assertFalse(ShowSummary.canEmailSummary(activity, true));
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	/**
	 * Sets up a second installed show with its own show and user databases, then checks that one
	 * mail covers both shows.
	 */
	@Test
	public void theNotesOfEveryInstalledShowGoInOneEmail() throws Exception
	{
		withEmailApp();
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('E1', 'event', 'Keynote', 'Photonics note')");
		JSONObject other = new JSONObject("{\"abbreviation\": \"laser_expo\", \"name\": \"Laser Expo 2026\", \"startDate\": \"2026-03-01\", \"endDate\": \"2026-03-03\", \"timeZone\": \"Europe/Berlin\"}");
		ShellUtils.getShow(context, "laser_expo", other);
		// The database paths use the abbreviation with its underscore turned into a hyphen, the
		// same form ShowFixture stores as fm_abbreviation.
		SyncEngine.createShowDatabase(context, ShellUtils.getDatabasePath(context, "laser-expo_db.sqlite3", "laser-expo")).close();
		SQLiteDatabase otherUser = SQLiteDatabase.openOrCreateDatabase(ShellUtils.getDatabasePath(context, "user.sqlite3", "laser-expo"), null);
		// The second user database is built by hand and holds only a userNotes table, so the
		// all-shows summary must read that table alone.
		otherUser.execSQL("CREATE TABLE userNotes (linkedId TEXT, noteType TEXT, linkedName TEXT, notes TEXT, synced INTEGER, date TEXT, evernoteRef TEXT)");
		otherUser.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('X9', 'exhibitor', 'Booth 9', 'Expo note')");
		otherUser.close();
		ShowSummary.emailMSANotes(activity);
		String html = sentEmail().getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html.indexOf("IEEE Photonics Conference 2027") < html.indexOf("Laser Expo 2026"));
		assertTrue(html.contains("Photonics note") && html.contains("Expo note"));
		// Equal first and last positions mean the open show's note appears exactly once.
		assertEquals("the open show comes once", html.indexOf("Photonics note"), html.lastIndexOf("Photonics note"));
		// After reading the other show, the open show's user and show databases must still answer,
		// for example with its event E1.
		assertTrue(UserDatabase.isAbstractBookmarked(context, "none") == false);
		assertTrue(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM events WHERE serverId = 'E1'", null));
	}

	@Test
	public void evernoteSignedOutKeepsAPlaceholderAndAsksToSignIn() throws Exception
	{
		// useEvernote turns true only once the Evernote package is installed and
		// takeNotesInEvernote is set.
		assertFalse(NotesConveniences.useEvernote(context));
		PackageInfo evernote = new PackageInfo();
		evernote.packageName = "com.evernote";
		shadowOf(context.getPackageManager()).installPackage(evernote);
		ShellUtils.getSharedPreferences(context, "Prefs", 0).edit().putBoolean("takeNotesInEvernote", true).commit();
		assertTrue(NotesConveniences.useEvernote(context));
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, notes) VALUES ('E1', 'event', 'kept here')");
		// The per-object form is false for E1 because a note for E1 is already kept locally.
		assertFalse(NotesConveniences.useEvernote(context, "E1"));

		// Records each fragment attached to or detached from this activity's manager; false limits
		// this to the manager's direct fragments. The log is used to see the sign-in dialog open
		// and close.
		final List<String> signIn = new ArrayList<String>();
		((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks()
		{
			public void onFragmentAttached(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f, Context c)
			{
				signIn.add("shown " + f.getClass().getSimpleName());
			}

			public void onFragmentDetached(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f)
			{
				signIn.add("closed " + f.getClass().getSimpleName());
			}
		}, false);
		// Another object's note and a map note still wait for their upload
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, evernoteRef) VALUES ('A1', 'abstract', ?)", new String[]{NotesConveniences.EVERNOTE_UPLOAD_FLAG});
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userMapNotes (placeId, notes, x, y, evernoteRef) VALUES ('PL1', 'Booth 101', 0.5, 0.5, ?)", new String[]{NotesConveniences.EVERNOTE_UPLOAD_FLAG});
		// Opening Evernote for E2 while signed out starts the sign-in, shown as a fragment.
		NotesConveniences.openEvernote(activity, null, "event", "E2", "Fiber Lasers I", null, null, null);
		// Evernote cannot be reached here: the sign-in ends refused and its dialog closes
		while (signIn.size() < 2)
		{
			// The loop has no time limit and ends once both the attach and the detach have been
			// recorded.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList("shown EvernoteLoginFragment", "closed EvernoteLoginFragment"), signIn);
		// After the refused sign-in, E2 gets a note row with a reference, and the A1 and PL1 rows
		// keep their upload flags.
		assertTrue(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userNotes WHERE linkedId = 'E2' AND evernoteRef IS NOT NULL", null).moveToFirst());
		assertTrue(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userNotes WHERE linkedId = 'A1' AND evernoteRef IS NOT NULL", null).moveToFirst());
		assertTrue(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userMapNotes WHERE placeId = 'PL1' AND evernoteRef IS NOT NULL", null).moveToFirst());
		assertFalse(com.evernote.client.android.EvernoteSession.getInstance().isLoggedIn());
	}

	/**
	 * The stroke's points are fractions of the image: (0, 0.5) to (1, 0.5) on a 100 by 50 bitmap
	 * is the row y = 25. Pixel (50, 25) must be red only in the result, while (50, 5), away from
	 * the line, stays white. The source bitmap must be left unchanged and be a different object
	 * from the result.
	 */
	@Test
	public void annotationsAreDrawnOnANewBitmap()
	{
		Bitmap slide = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		slide.eraseColor(Color.WHITE);
		SlideAnnotation stroke = new SlideAnnotation();
		stroke.color = Color.RED;
		stroke.points = new float[]{0f, 0.5f, 1f, 0.5f};
		Bitmap rendered = AnnotatedImageView.renderAnnotations(slide, Arrays.asList(PresentationViewer.convertAnnotation(stroke, 4)));
		assertNotSame(slide, rendered);
		assertEquals(Color.WHITE, slide.getPixel(50, 25));
		assertEquals(Color.RED, rendered.getPixel(50, 25));
		assertEquals(Color.WHITE, rendered.getPixel(50, 5));
	}
}
