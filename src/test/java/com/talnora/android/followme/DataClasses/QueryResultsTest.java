/*
 * Robolectric tests of QueryResults over an in-memory SQLite table: rows are read into it, then
 * moved over and read like a Cursor, including nulls, type conversions and empty or null input.
 */
package com.talnora.android.followme.DataClasses;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryResultsTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (n INTEGER, r REAL, s TEXT, b BLOB)");
		// Three rows: one of every type, one all NULL, and one whose text column holds a number.
		db.execSQL("INSERT INTO t VALUES (1, 2.5, 'one', x'0102')");
		db.execSQL("INSERT INTO t VALUES (NULL, NULL, NULL, NULL)");
		db.execSQL("INSERT INTO t VALUES (3, 4.0, '7', NULL)");
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void copiesRowsAndNavigatesLikeACursor() {
		QueryResults results = new QueryResults(db.rawQuery("SELECT * FROM t ORDER BY rowid", null));
		assertEquals(3, results.getCount());
		assertEquals(2, results.getColumnIndex("s"));
		assertEquals(-1, results.getPosition());

		assertTrue(results.moveToNext());
		assertEquals(1, results.getInt(0));
		assertEquals(2.5, results.getDouble(1), 0);
		assertEquals("one", results.getString(2));
		assertArrayEquals(new byte[] {1, 2}, results.getBlob(3));

		assertTrue(results.moveToNext());
		assertTrue(results.isNull(0));
		// A NULL reads as 0 from getLong and as null from getString.
		assertEquals(0, results.getLong(0));
		assertNull(results.getString(2));

		assertTrue(results.moveToLast());
		assertTrue(results.isLast());
		// Values convert across types: 3 reads as "3", 4.0 as "4.0", and the text "7" as the int
		// 7.
		assertEquals("3", results.getString(0));
		assertEquals("4.0", results.getString(1));
		assertEquals(7, results.getInt(2));
		assertFalse(results.moveToNext());
		assertTrue(results.moveToPrevious());
		assertEquals(2, results.getPosition());

		assertTrue(results.moveToFirst());
		// Moving back from the first row returns false and leaves the position at −1; position 3
		// is past the last of three rows.
		assertFalse(results.moveToPrevious());
		assertEquals(-1, results.getPosition());
		assertFalse(results.moveToPosition(3));
	}

	@Test
	public void emptyResultHasNoRows() {
		QueryResults results = new QueryResults(db.rawQuery("SELECT * FROM t WHERE n = 99", null));
		assertTrue(results.isEmpty());
		assertFalse(results.moveToNext());
		assertFalse(results.moveToFirst());
		assertNull(results.getString(0));
		// A null cursor gives an empty result.
		assertTrue(new QueryResults(null).isEmpty());
	}
}
