/*
 * Holds one shared SQLite connection to a user database and the reads and writes done on it. Every
 * access goes through getDatabase: the one-argument form follows the show that SyncEngine reports
 * and reopens when it changes, and the file-argument form pins a chosen file until resetDatabase
 * or a closed connection. Each open runs CREATE TABLE IF NOT EXISTS for the schema list, so any
 * file opened has all the tables. Marks such as bookmarks and visits are flag rows that are
 * toggled and never removed. Feed actions wait as rows in userFeedQueue, and logged actions go to
 * userActions.
 */
package com.talnora.android.followme;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talnora.android.followme.DataTypes.SlideAnnotation;

import org.json.JSONArray;

/**
 * The user's own data for the open show: bookmarks, visits, notes, downloads, logged actions and
 * the feed actions waiting for upload. Each show keeps its own user.sqlite3.
 */
public class UserDatabase
{
	/**
	 * Each entry is a table name with its column list, which open prefixes with CREATE TABLE IF
	 * NOT EXISTS; a new entry appears on the next open, but editing the columns of an entry does
	 * not alter a table already in a file.
	 */
	private static final String[] TABLES = {
			"userDownloads (id TEXT, type TEXT, owningServerId TEXT, owningName TEXT, url TEXT, name TEXT, localPath TEXT, completed INTEGER)",
			"userNotes (linkedId TEXT, noteType TEXT, linkedName TEXT, notes TEXT, synced INTEGER, date TEXT, evernoteRef TEXT)",
			"userMapNotes (date TEXT, placeId TEXT, notes TEXT, x REAL, y REAL, evernoteRef TEXT)",
			"meetings (serverId TEXT, hidden INTEGER DEFAULT 0)",
			"userMeetingObjects (serverId TEXT, clientId TEXT, subject TEXT, start INTEGER, participants TEXT)",
			"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userScheduleItems (scheduleServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userAbstractTags (serverId TEXT, deleted INTEGER DEFAULT 0)",
			"userAbstractVisits (serverId TEXT, deleted INTEGER DEFAULT 0)",
			"userProductBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0)",
			"rejectedEntities (serverId TEXT, type TEXT)",
			"userActions (action TEXT, p1 TEXT, p2 TEXT, date INTEGER, uploaded INTEGER DEFAULT 0)",
			"userHandoutNotes (handoutId TEXT, type TEXT, name TEXT, url TEXT, pageNumber INTEGER, bookmarked INTEGER DEFAULT 0, notes TEXT)",
			"userPresentationNotes (slideId TEXT, notes TEXT, favorite INTEGER DEFAULT 0, annotations TEXT, serverUrl TEXT)",
			"userFeedQueue (action TEXT, targetId TEXT, text TEXT, imagePath TEXT)"};

	/**
	 * Replaced or closed only inside the synchronized getDatabase and resetDatabase methods, so
	 * two threads never open over each other.
	 */
	private static SQLiteDatabase db = null;
	/**
	 * Abbreviation of the show whose file the one-argument getDatabase last opened; pinning leaves
	 * it unchanged.
	 */
	private static String dbAbbr = null;
	/** Set while a given user database stands in for the open show's */
	private static boolean pinned = false;

	public static synchronized SQLiteDatabase getDatabase(Context context)
	{
		String abbreviation = SyncEngine.abbreviation(context);
		// Reopens when there is no open connection, or when not pinned and the abbreviation
		// differs. Null equals only null, so going from show "a" to no show also reopens. When
		// pinned, a show change is ignored, but a closed connection still reopens the show's file
		// and drops the pin.
		if (db == null || !db.isOpen() || (!pinned && (abbreviation == null ? dbAbbr != null : !abbreviation.equals(dbAbbr))))
		{
			open(ShellUtils.getDatabasePath(context, "user.sqlite3"));
			dbAbbr = abbreviation;
			pinned = false;
		}
		return db;
	}

	/**
	 * Opens the given user database and uses it in place of the open show's until resetDatabase
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context, File file, boolean force)
	{
		// A connection already on the same path is kept unless force is set, so repeated calls on
		// one file do not close cursors from earlier calls.
		if (force || db == null || !db.getPath().equals(file.getPath()))
		{
			open(file);
		}
		// From here the one-argument getDatabase returns this file whatever show is open, until
		// resetDatabase runs or the connection is found closed.
		pinned = true;
		return db;
	}

	/**
	 * Closes the old connection first, so only one is open at a time; any cursor still reading
	 * from it stops working.
	 */
	private static void open(File file)
	{
		if (db != null && db.isOpen())
		{
			db.close();
		}
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String table : TABLES)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
	}

	/**
	 * Clearing the abbreviation as well makes the next getDatabase open the show's file
	 * unconditionally.
	 */
	public static synchronized void resetDatabase()
	{
		if (db != null && db.isOpen())
		{
			db.close();
		}
		db = null;
		dbAbbr = null;
		pinned = false;
	}

	/**
	 * Deletes the user databases of every show
	 */
	public static void deleteAllDatabases(Context context)
	{
		// Closes the open connection before its file is deleted under it.
		resetDatabase();
		// Takes the app's standard database folder, removes its top-level user.sqlite3, then the
		// one in each direct subfolder; SQLiteDatabase.deleteDatabase also removes the journal
		// files beside each one.
		File dir = context.getDatabasePath("user.sqlite3").getParentFile();
		SQLiteDatabase.deleteDatabase(new File(dir, "user.sqlite3"));
		File[] shows = dir.listFiles();
		if (shows != null)
		{
			for (File show : shows)
			{
				if (show.isDirectory())
				{
					SQLiteDatabase.deleteDatabase(new File(show, "user.sqlite3"));
				}
			}
		}
	}

	/**
	 * Cancels the show's notifications and its alert check
	 */
	public static void removeScheduledNotifications(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Missing parameters are stored as NULL.
	 */
	public static void logAction(Context context, String action)
	{
		logAction(context, action, null, null);
	}

	public static void logAction(Context context, String action, String p1)
	{
		logAction(context, action, p1, null);
	}

	/**
	 * Records a user action for the usage stats; never throws
	 */
	public static void logAction(Context context, String action, String p1, String p2)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("action", action);
			values.put("p1", p1);
			values.put("p2", p2);
			// Seconds since the epoch, truncated: 12,345 ms is stored as 12.
			values.put("date", System.currentTimeMillis() / 1000);
			// The uploaded column takes its default of 0; SQLiteDatabase.insert reports a failed
			// insert by returning -1 rather than throwing.
			getDatabase(context).insert("userActions", null, values);
		} catch (Exception e)
		{
			// Any failure, including opening the database, is reported here and not passed to the
			// caller.
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * A row counts as set only while its deleted column is 0; an id with no row is not set. The
	 * table and column names are joined into the SQL, so only the constants used by the callers
	 * belong here, while the id is bound.
	 */
	private static boolean isSet(Context context, String table, String idColumn, String deletedColumn, String id)
	{
		Cursor c = getDatabase(context).rawQuery("SELECT 1 FROM " + table + " WHERE " + idColumn + " = ? AND " + deletedColumn + " = 0", new String[]{id});
		try
		{
			return c.moveToFirst();
		} finally
		{
			c.close();
		}
	}

	/**
	 * Flips a soft-deleted flag row: a new row is set, an existing one toggles its deleted column
	 */
	private static void toggle(Context context, String table, String idColumn, String deletedColumn, String id)
	{
		SQLiteDatabase userDb = getDatabase(context);
		ContentValues values = new ContentValues();
		// The new flag is the opposite of the current state. Traced from no row: isSet is false,
		// so 0 is written, nothing updates, and a row is inserted as set. The next call finds it
		// set and updates it to 1. The call after that updates it back to 0.
		values.put(deletedColumn, isSet(context, table, idColumn, deletedColumn, id) ? 1 : 0);
		// Updates every row with the id; only when none matched is a new row inserted with the id
		// added.
		if (userDb.update(table, values, idColumn + " = ?", new String[]{id}) == 0)
		{
			values.put(idColumn, id);
			userDb.insert(table, null, values);
		}
	}

	public static boolean isAbstractBookmarked(Context context, String abstractId)
	{
		return isSet(context, "userAbstractTags", "serverId", "deleted", abstractId);
	}

	public static void toggleAbstractBookmark(Context context, String abstractId)
	{
		toggle(context, "userAbstractTags", "serverId", "deleted", abstractId);
	}

	public static boolean isAbstractVisited(Context context, String abstractId)
	{
		return isSet(context, "userAbstractVisits", "serverId", "deleted", abstractId);
	}

	public static void toggleAbstractVisit(Context context, String abstractId)
	{
		toggle(context, "userAbstractVisits", "serverId", "deleted", abstractId);
	}

	/**
	 * The product table names its flag isDeleted, where the abstract tables use deleted.
	 */
	public static boolean isProductBookmarked(Context context, String productId)
	{
		return isSet(context, "userProductBookmarks", "serverId", "isDeleted", productId);
	}

	public static void toggleProductBookmark(Context context, String productId)
	{
		toggle(context, "userProductBookmarks", "serverId", "isDeleted", productId);
	}

	/**
	 * Reads the first column of each row and always closes the cursor, so the caller must not use
	 * the cursor afterwards.
	 */
	private static List<String> strings(Cursor c)
	{
		List<String> list = new ArrayList<String>();
		try
		{
			while (c.moveToNext())
			{
				list.add(c.getString(0));
			}
		} finally
		{
			c.close();
		}
		return list;
	}

	/**
	 * Ids of the handouts of that owner type with a note on any page
	 */
	public static List<String> getHandoutIdsWithNotes(Context context, String type)
	{
		// NULL and empty notes both count as no note; DISTINCT gives one id per handout however
		// many pages have notes.
		return strings(getDatabase(context).rawQuery("SELECT DISTINCT handoutId FROM userHandoutNotes WHERE type = ? AND notes IS NOT NULL AND notes <> ''", new String[]{type}));
	}

	/**
	 * The handout's title as the show lists it now; null when the show no longer has it
	 */
	public static String getHandoutName(Context context, String handoutId, String type, ShowDatabase showDb)
	{
		// The third parameter is type again: when type is 'document', any handout with the id
		// matches whatever its assignedType is. A null or empty result gives null.
		QueryResults r = showDb.rawQuery("SELECT title FROM handouts WHERE serverId = ? AND (assignedType = ? OR ? = 'document')", new String[]{handoutId, type, type});
		return r != null && r.moveToFirst() ? r.getString(0) : null;
	}

	/**
	 * The handout's name saved with the user's notes
	 */
	public static String getHandoutNameFromNotes(Context context, String handoutId, String type)
	{
		// Takes the first row with a name, in no guaranteed order, so pages saved with different
		// names may return any one of them.
		List<String> names = strings(getDatabase(context).rawQuery("SELECT name FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND name IS NOT NULL LIMIT 1", new String[]{handoutId, type}));
		return names.isEmpty() ? null : names.get(0);
	}

	/**
	 * The handouts with a bookmarked or noted page in the given user database
	 */
	public static List<PDFViewer.HandoutWrapper> getHandoutsWithBookmarksOrNotes(Context context, SQLiteDatabase userDb)
	{
		List<PDFViewer.HandoutWrapper> handouts = new ArrayList<PDFViewer.HandoutWrapper>();
		// Works on the database passed in, which may be a pinned file rather than the open show's.
		// Each distinct handoutId and type pair gives one wrapper.
		Cursor c = userDb.rawQuery("SELECT DISTINCT handoutId, type FROM userHandoutNotes WHERE bookmarked = 1 OR (notes IS NOT NULL AND notes <> '')", null);
		while (c.moveToNext())
		{
			PDFViewer.HandoutWrapper wrapper = new PDFViewer.HandoutWrapper();
			wrapper.handoutId = c.getString(0);
			wrapper.type = c.getString(1);
			handouts.add(wrapper);
		}
		c.close();
		return handouts;
	}

	/**
	 * The handout's bookmarked or noted pages, in page order
	 */
	public static List<PDFViewer.HandoutPage> getHandoutPages(PDFViewer.HandoutWrapper wrapper, SQLiteDatabase userDb)
	{
		List<PDFViewer.HandoutPage> pages = new ArrayList<PDFViewer.HandoutPage>();
		// Uses the same page filter as the handout list, so every handout listed there has at
		// least one page here, in ascending page order.
		Cursor c = userDb.rawQuery("SELECT pageNumber, bookmarked, notes, url FROM userHandoutNotes WHERE handoutId = ? AND type = ? "
				+ "AND (bookmarked = 1 OR (notes IS NOT NULL AND notes <> '')) ORDER BY pageNumber", new String[]{wrapper.handoutId, wrapper.type});
		while (c.moveToNext())
		{
			PDFViewer.HandoutPage page = new PDFViewer.HandoutPage();
			page.pageNumber = c.getInt(0);
			// Only the value 1 counts as bookmarked.
			page.bookmarked = c.getInt(1) == 1;
			page.noteText = c.getString(2);
			page.url = c.getString(3);
			pages.add(page);
		}
		c.close();
		return pages;
	}

	/**
	 * The user's note on a presentation slide
	 */
	public static class PresentationNote
	{
		public String slideId;
		/** An image of the annotated slide the server made; null when there is none */
		public String serverUrl;
		/**
		 * Null when the column is NULL; an empty list when it holds an empty JSON array.
		 */
		public List<SlideAnnotation> annotations;
		public boolean favorite;
		public String notes;
	}

	/**
	 * Every slide note, by slide id
	 */
	public static Map<String, PresentationNote> getAllPresentationNotes(Context context)
	{
		// Keeps the cursor's row order. A later row with a repeated slideId replaces the earlier
		// note but keeps the first one's position.
		Map<String, PresentationNote> notes = new LinkedHashMap<String, PresentationNote>();
		Cursor c = getDatabase(context).rawQuery("SELECT slideId, serverUrl, annotations, favorite, notes FROM userPresentationNotes", null);
		try
		{
			while (c.moveToNext())
			{
				PresentationNote note = new PresentationNote();
				note.slideId = c.getString(0);
				note.serverUrl = c.getString(1);
				if (!c.isNull(2))
				{
					// The column holds a JSON array with one object per annotation, each parsed by
					// SlideAnnotation.fromJson.
					JSONArray strokes = new JSONArray(c.getString(2));
					note.annotations = new ArrayList<SlideAnnotation>();
					for (int i = 0; i < strokes.length(); i++)
					{
						note.annotations.add(SlideAnnotation.fromJson(strokes.getJSONObject(i)));
					}
				}
				note.favorite = c.getInt(3) == 1;
				note.notes = c.getString(4);
				notes.put(note.slideId, note);
			}
		} catch (Exception e)
		{
			// Bad JSON or a parse failure ends the loop here, and the notes read before it are
			// still returned.
			FMApplication.handleSilentException(e);
		} finally
		{
			c.close();
		}
		return notes;
	}

	/**
	 * The ids of the objects that have a note; with evernote false, only the notes kept here
	 */
	public static Collection<String> fetchAllNoteLinkedIds(Context context, boolean evernote)
	{
		// With evernote true every row's linkedId is returned, including notes linked to Evernote.
		// There is no DISTINCT, so an id with several note rows appears more than once.
		return strings(getDatabase(context).rawQuery(evernote ? "SELECT linkedId FROM userNotes"
				: "SELECT linkedId FROM userNotes WHERE evernoteRef IS NULL", null));
	}

	/**
	 * One row per feed action. The columns used depend on the action: comment fills targetId and
	 * text, flag fills only targetId, like keeps its action string in text, and post fills text
	 * and imagePath with no target.
	 */
	private static void queue(Context context, String action, String targetId, String text, String imagePath)
	{
		ContentValues values = new ContentValues();
		values.put("action", action);
		values.put("targetId", targetId);
		values.put("text", text);
		values.put("imagePath", imagePath);
		getDatabase(context).insert("userFeedQueue", null, values);
	}

	public static void gafPostAddComment(Context context, String globalActivityId, String comment)
	{
		queue(context, "comment", globalActivityId, comment, null);
	}

	public static void gafPostFlagPost(Context context, String id)
	{
		queue(context, "flag", id, null, null);
	}

	public static void gafPostAddLike(Context context, String gaId, String action)
	{
		queue(context, "like", gaId, action, null);
	}

	/**
	 * Queues a post; its picture is copied now, since the camera's file is reused
	 */
	public static void addUserGlobalActivityPost(Context context, String message, Uri imageUri)
	{
		String imagePath = null;
		if (imageUri != null)
		{
			try
			{
				File dir = new File(ShellUtils.getFilesDir(context), "posts");
				dir.mkdirs();
				// The copy is named by the current time in milliseconds under the app's posts
				// folder.
				File copy = new File(dir, System.currentTimeMillis() + ".jpg");
				InputStream in = context.getContentResolver().openInputStream(imageUri);
				OutputStream out = new FileOutputStream(copy);
				try
				{
					IoUtils.copyStream(in, out, null);
				} finally
				{
					IoUtils.closeSilently(in);
					// Both streams are closed even when the copy throws.
					IoUtils.closeSilently(out);
				}
				imagePath = copy.getPath();
			} catch (Exception e)
			{
				// If the copy fails, imagePath stays null and the post is still queued, without
				// its picture.
				FMApplication.handleSilentException(e);
			}
		}
		queue(context, "post", null, message, imagePath);
	}
}
