package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DBLoader;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.FileSys;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every instance shares one static connection, loader and show key, so opening a database through
 * any instance replaces the one all other instances query.
 */
public class ShowDatabase {
	private File db;
	private Context ctx;
	private String abbr;

	private static String dbAbbr = null;
	private static DBLoader dbLoader = null;
	private static SQLiteDatabase mDB = null;

	/**
	 * This is a fair lock, so waiting threads get it in arrival order. It is reentrant, so a
	 * thread holding it through lock() can still call the query methods.
	 */
	private static final Lock queryLock = new ReentrantLock(true);
	private static boolean locked = false;

	public static File getDatabasePath(Context ctx) {
		// The show key is the abbreviation when there is one and the slug otherwise. The same
		// fallback is used for dbAbbr and abbr, so the key comparisons line up.
		String showPrefix = SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		return ShellUtils.getDatabasePath(ctx, showPrefix + "_db.sqlite3");
	}

	/**
	 * Assumes that the DB is at the given path.
	 */
	public static void swapDatabase(Context context, File tmpDb) {
		File actualDb = FMDatabase.getDatabasePath(context);
		queryLock.lock();
		try {
			// The connection is closed before the file is deleted, and the lock keeps queries out
			// while the file is missing or being renamed. The next query or load then reopens the
			// file from scratch.
			freeDatabase();

			// Remove the real DB, replace it with the tmp DB we built.
			actualDb.delete();
			// The delete and rename results are not checked, so a failed rename leaves no database
			// at the real path.
			tmpDb.renameTo(actualDb);
		} finally {
			queryLock.unlock();
		}
	}
	
	public static void copyDatabase(Context context, File toCopyDb) throws IOException {
		File actualDb = FMDatabase.getDatabasePath(context);
		queryLock.lock();
		try {
			// The copy runs under the query lock, so no statement changes the file while it is
			// being copied.
			FileSys.copyDirectory(actualDb, toCopyDb);
		} finally {
			queryLock.unlock();
		}
	}

	/**
	 * This reloads only when nothing is loaded, the loaded show key differs from both the current
	 * abbreviation and slug, or forceReload is set. Otherwise it does nothing.
	 */
	public static void loadDatabase(final Context context, File db, boolean forceReload) {
		queryLock.lock();
		try {
            // Get the database we're wanting to read from. Open it up for read/write.
            if (dbLoader == null || dbAbbr == null || 
                ((!dbAbbr.equals(SyncEngine.abbreviation(context)) && !dbAbbr.equals(SyncEngine.slug(context))) || forceReload)) {
                if (db == null) {
                    db = getDatabasePath(context);
                } else {
                    // We've been given a database to load, so null out loader.
                    dbLoader = null;
                }

                if (db.exists()) {
                    // A loader is only created for a file that exists, so a missing file leaves
                    // the previous state in place.
                    dbLoader = new DBLoader(context, db.getAbsolutePath());
                    dbAbbr = SyncEngine.abbreviation(context) != null ? SyncEngine.abbreviation(context) : SyncEngine.slug(context);
                }

                if (dbLoader != null) {
                    if (mDB != null && mDB.isOpen()) {
                        mDB.close();
                    }

                    // The old connection is closed first so that only one handle stays open.
                    mDB = dbLoader.getWritableDatabase();
                }
            }
		} finally {
			queryLock.unlock();
		}
	}

    /** Carefully close the DB if it's there. */
    public static void freeDatabase() {
        if (dbLoader != null) {
            dbLoader.close();
        }

        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
            }
            mDB = null;
        }

        // Force a reload on the next load.
        if (dbLoader != null) {
            dbLoader = null;
            dbAbbr = null;
        }
    }
    
    /**
     * This holds the lock until unlock(), which blocks every query from other threads. The flag
     * lets unlock() be called safely without a matching lock().
     */
    public static void lock() {
    	queryLock.lock();
    	locked = true;
    }
    
    public static void unlock() {
    	// Only unlock if we're locked.
    	if (locked) {
    		queryLock.unlock();
    	}
    	locked = false;
    }
    
    public static boolean isLocked() {
    	return locked;
    }

	public ShowDatabase(Context context, File db) {
		ctx = context;
		this.db = db;
		// The show key is captured once at construction. If the active show changes later,
		// checkDatabase reloads this instance's file.
		abbr = SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx) ;
		loadDatabase(context, db, false);
	}
	
	public boolean isDatabaseLoaded() {
		// This only reports whether the shared static handle exists, not whether this instance's
		// file is the one loaded.
		return (mDB != null);
	}

	public boolean queryHasResults(String sql, String[] bindArgs) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			// This returns false both when there is no database and when the query finds no rows.
			checkDatabase();
			if (mDB == null || !mDB.isOpen()) {
				return false;
			}
			cursor = mDB.rawQuery(sql, bindArgs);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			queryLock.unlock();
		}
	}
	
	public boolean hasTable(String tableName) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			if (mDB == null)
				return false;
			cursor = mDB.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
					new String[]{tableName});
			// getCount() forces the query to run, so SQLiteException is raised inside this try and
			// leads to false.
			if (cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			queryLock.unlock();
		}
	}

	public QueryResults rawQuery(String sql, String[] bindArgs) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null)
				return null;
			cursor = mDB.rawQuery(sql, bindArgs);
			// QueryResults is built from the cursor before it is closed in finally, so it must not
			// depend on the cursor staying open.
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			queryLock.unlock();
		}
	}
	
    /**
     * Execute a single SQL statement that is NOT a SELECT or any other SQL statement that
     * returns data.
     * <p>
     * It has no means to return any data (such as the number of affected rows).  Instead, you're
     * encouraged to use {@link #insert(String, String, ContentValues)}, {@link #update(String, ContentValues, String, String[])},
     * et al, when possible.
     * </p>
     *
     * @param sql the SQL statement to be executed. Multiple statements separated by semicolons are
     * not supported.
     * @throws SQLException if the SQL string is invalid
     */
	public void execSQL(String sql) throws SQLException {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null)
				return;
			mDB.execSQL(sql);
		} finally {
			queryLock.unlock();
		}
	}

    /**
     * Execute a single SQL statement that is NOT a SELECT/INSERT/UPDATE/DELETE.
     * <p>
     * For INSERT statements, use {@link #insert(String, String, ContentValues)} instead.
     * <p>
     * For UPDATE statements, use {@link #update(String, ContentValues, String, String[])} instead.
     * <p>
     * For DELETE statements, use {@link #delete(String, String, String[])} instead.
     * <p>
     * For example, the following are good candidates for using this method:
     * <ul>
     *   <li>ALTER TABLE</li>
     *   <li>CREATE or DROP table / trigger / view / index / virtual table</li>
     *   <li>REINDEX</li>
     *   <li>RELEASE</li>
     *   <li>SAVEPOINT</li>
     *   <li>PRAGMA that returns no data</li>
     * </ul>
     * </p>
     *
     * @param sql the SQL statement to be executed. Multiple statements separated by semicolons are
     * not supported.
     * @param bindArgs only byte[], String, Long and Double are supported in bindArgs.
     * @throws SQLException if the SQL string is invalid
     */
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null)
				return;
			mDB.execSQL(sql, bindArgs);
		} finally {
			queryLock.unlock();
		}
	}

	public QueryResults query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null)
				return null;
			cursor = mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			queryLock.unlock();
		}
	}

	public QueryResults query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		queryLock.lock();
		Cursor cursor = null;
		try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			cursor = mDB.query(
					table,
					columns,
					selection,
					selectionArgs,
					groupBy,
					having,
					orderBy);
			return new QueryResults(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			queryLock.unlock();
		}
	}

	/**
	 * Convenience method for inserting a row into the database.
	 *
	 * @param table the table to insert the row into
	 * @param nullColumnHack optional; may be <code>null</code>.
	 *            SQL doesn't allow inserting a completely empty row without
	 *            naming at least one column name.  If your provided <code>values</code> is
	 *            empty, no column names are known and an empty row can't be inserted.
	 *            If not set to null, the <code>nullColumnHack</code> parameter
	 *            provides the name of nullable column name to explicitly insert a NULL into
	 *            in the case where your <code>values</code> is empty.
	 * @param values this map contains the initial column values for the
	 *            row. The keys should be the column names and the values the
	 *            column values
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null)
				return -1;
			return mDB.insert(table, nullColumnHack, values);
		} finally {
			queryLock.unlock();
		}
	}

	/**
	 * Convenience method for updating rows in the database.
	 *
	 * @param table the table to update in
	 * @param values a map from column names to new column values. null is a
	 *            valid value that will be translated to NULL.
	 * @param whereClause the optional WHERE clause to apply when updating.
	 *            Passing null will update all rows.
	 * @param whereArgs You may include ?s in the where clause, which
	 *            will be replaced by the values from whereArgs. The values
	 *            will be bound as Strings.
	 * @return the number of rows affected
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null)
				return 0;
			return mDB.update(table, values, whereClause, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}

	/**
	 * Convenience method for deleting rows in the database.
	 *
	 * @param table the table to delete from
	 * @param whereClause the optional WHERE clause to apply when deleting.
	 *            Passing null will delete all rows.
	 * @param whereArgs You may include ?s in the where clause, which
	 *            will be replaced by the values from whereArgs. The values
	 *            will be bound as Strings.
	 * @return the number of rows affected if a whereClause is passed in, 0
	 *         otherwise. To remove all rows and get a count pass "1" as the
	 *         whereClause.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		queryLock.lock();
		try {
			checkDatabase();
			if (mDB == null)
				return 0;
			return mDB.delete(table, whereClause, whereArgs);
		} finally {
			queryLock.unlock();
		}
	}
	
	/**
	 * The handle returned here bypasses queryLock and can be closed or replaced by a later load or
	 * swap.
	 */
	public SQLiteDatabase getRawDb() {
		return mDB;
	}
	
	/**
	 * An instance created with a null file never reopens anything, and it uses whatever
	 * loadDatabase opened.
	 */
	protected void checkDatabase() {
		if (db == null) {
			return;
		}
		
		// If we don't already have a loader and mDB that's correct for our show situation, reload.
		if (dbLoader == null || dbAbbr == null || 
				!dbAbbr.equals(abbr) || !mDB.isOpen()) {
			
			// If the file is missing, the old loader stays in use even when its show key does not
			// match.
			if (db.exists()) {
				dbLoader = new DBLoader(ctx, db.getAbsolutePath());
				dbAbbr = SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
			}
			if (dbLoader != null) {
				// If we somehow still have an mDB open, close it.
				if (mDB != null && mDB.isOpen()) {
					mDB.close();
				}
				
				mDB = dbLoader.getWritableDatabase();
			}
		}
	}
}
