/*
 * Tests the per-show user database: bookmark and visit toggles, notes and handout notes, logged
 * actions, queued feed actions, and switching between or deleting the database files of each show.
 * setUp opens the bundled show, so UserDatabase.getDatabase(context) refers to that show's
 * user.sqlite3 unless another file has been opened.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest
{
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		context = ShowFixture.openBundledShow();
	}

	/**
	 * Runs a query that returns one number and reads the first column of the first row; with no
	 * args an empty array is passed.
	 */
	private int count(String sql, String... args)
	{
		Cursor c = UserDatabase.getDatabase(context).rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void bookmarksAndVisitsToggleWithSoftDeletes()
	{
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A1"));
		UserDatabase.toggleAbstractBookmark(context, "A1");
		assertTrue(UserDatabase.isAbstractBookmarked(context, "A1"));
		// Toggling a bookmark off marks its row deleted = 1 rather than removing it, so one such
		// row is left.
		UserDatabase.toggleAbstractBookmark(context, "A1");
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A1"));
		assertEquals(1, count("SELECT COUNT(*) FROM userAbstractTags WHERE deleted = 1"));

		UserDatabase.toggleAbstractVisit(context, "A1");
		assertTrue(UserDatabase.isAbstractVisited(context, "A1"));
		UserDatabase.toggleProductBookmark(context, "P1");
		assertTrue(UserDatabase.isProductBookmarked(context, "P1"));
		assertFalse(UserDatabase.isProductBookmarked(context, "P2"));
	}

	@Test
	public void notesActionsAndQueuedFeedActionsAreKept()
	{
		SQLiteDatabase db = UserDatabase.getDatabase(context);
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, notes) VALUES ('E1', 'event', 'good')");
		// A note that has only an Evernote reference and no text is left out when false is passed.
		db.execSQL("INSERT INTO userNotes (linkedId, noteType, evernoteRef) VALUES ('E2', 'event', 'guid')");
		assertTrue(UserDatabase.fetchAllNoteLinkedIds(context, false).contains("E1"));
		assertFalse(UserDatabase.fetchAllNoteLinkedIds(context, false).contains("E2"));
		db.execSQL("INSERT INTO userHandoutNotes (handoutId, type, name, pageNumber, notes) VALUES ('H1', 'product', 'Guide', 0, 'p1')");
		// A handout row that is bookmarked but has no notes is not counted as having notes.
		db.execSQL("INSERT INTO userHandoutNotes (handoutId, type, pageNumber, bookmarked) VALUES ('H2', 'product', 1, 1)");
		assertEquals(java.util.Arrays.asList("H1"), UserDatabase.getHandoutIdsWithNotes(context, "product"));
		assertEquals("Guide", UserDatabase.getHandoutNameFromNotes(context, "H1", "product"));

		UserDatabase.logAction(context, "Abstract Bookmarked", null);
		// Extra arguments after the action name are accepted, and each call logs one row.
		UserDatabase.logAction(context, "Viewed", "a", "b");
		assertEquals(2, count("SELECT COUNT(*) FROM userActions"));

		UserDatabase.gafPostAddComment(context, "G1", "Nice");
		UserDatabase.gafPostAddLike(context, "G1", "like");
		UserDatabase.gafPostFlagPost(context, "M1");
		UserDatabase.addUserGlobalActivityPost(context, "Hello", null);
		// Comments, likes, flags and new posts all go into the same userFeedQueue table, one row
		// per call.
		assertEquals(4, count("SELECT COUNT(*) FROM userFeedQueue"));
		assertEquals(1, count("SELECT COUNT(*) FROM userFeedQueue WHERE action = 'comment' AND targetId = 'G1' AND text = 'Nice'"));
	}

	@Test
	public void eachShowKeepsItsOwnUserDatabaseUntilDeleted()
	{
		UserDatabase.toggleAbstractBookmark(context, "A1");
		File other = ShellUtils.getDatabasePath(context, "user.sqlite3", "other-show");
		// Opening another show's file makes it the current user database, so A1's bookmark is not
		// visible until resetDatabase returns to this show's file.
		UserDatabase.getDatabase(context, other, true);
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A1"));
		UserDatabase.resetDatabase();
		assertTrue(UserDatabase.isAbstractBookmarked(context, "A1"));

		// Deleting all databases removes the other show's file and this show's bookmarks alike.
		UserDatabase.deleteAllDatabases(context);
		assertFalse(other.exists());
		assertFalse(UserDatabase.isAbstractBookmarked(context, "A1"));
	}
}
