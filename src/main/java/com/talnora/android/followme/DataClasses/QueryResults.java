/*
 * Copies every row of an Android Cursor into memory when constructed and offers a Cursor-like API
 * over the copy: a position starting at -1, move methods that shift it and set currentRow, and
 * typed getters that read the current row's columns by index. Each cell keeps the type reported by
 * the cursor and a value boxed as byte[], String, Double, Long or null, and the getters convert
 * between these. Column names sit in columnIndex in cursor order, so name lookups and the per-row
 * arrays share indices. A null or row-less cursor leaves rows null, and then every move reports
 * false.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class QueryResults {

	class Column
	{
		public int type;
		Object value;
	}
	
	class Row
	{
		Column[] columns;
		/**
		 * Snapshots the cursor's current row; it sizes its array from the outer columnIndex, so
		 * the column names must be collected before any Row is built.
		 */
		public Row(Cursor row)
		{
			columns = new Column[columnIndex.size()];
			for(int i = 0; i < columnIndex.size(); i++)
			{
				Column col = new Column();
				col.type = row.getType(i);
				// The type codes match Android's Cursor.FIELD_TYPE_* values, so each cell is
				// fetched with the getter for its stored type and kept in that boxed form.
				switch(col.type)
				{
				case FIELD_TYPE_BLOB:
					col.value = row.getBlob(i);
					break;
				case FIELD_TYPE_STRING:
					col.value = row.getString(i);
					break;
				case FIELD_TYPE_FLOAT:
					col.value = row.getDouble(i);
					break;
				case FIELD_TYPE_INTEGER:
					col.value = row.getLong(i);
					break;
				case FIELD_TYPE_NULL:
					col.value = null;
					break;
				}
				columns[i] = col;
			}
		}
	}
	
	Row[] rows;
	List<String> columnIndex;
	int position = -1;
	Row currentRow;
	
	final static int FIELD_TYPE_NULL = 0;
    final static int FIELD_TYPE_INTEGER = 1;
    final static int FIELD_TYPE_FLOAT = 2;
    final static int FIELD_TYPE_STRING = 3;
    final static int FIELD_TYPE_BLOB = 4;

	
	/**
	 * The rows array is sized from getCount() and filled by moveToNext from the cursor's current
	 * position, so the cursor is expected to start before its first row; the source cursor is not
	 * closed here.
	 */
	public QueryResults(Cursor cursorResult)
	{
		columnIndex = new ArrayList<String>();
		currentRow = null;
		if(cursorResult == null || cursorResult.getCount() < 1)
		{
			return;
		}
		
		rows = new Row[cursorResult.getCount()];
		for(int i = 0; i < cursorResult.getColumnCount(); i++)
		{
			columnIndex.add(cursorResult.getColumnName(i));
		}
		
		int i = 0;
		while(cursorResult.moveToNext())
		{
			rows[i++] = new Row(cursorResult);
		}
	}
	
	public boolean isEmpty()
	{
		return rows == null || rows.length < 1;
	}
	
	public int getCount()
	{
		return rows != null ? rows.length : 0;
	}
	
	public String[] getColumnNames()
	{
		return columnIndex.toArray(new String[columnIndex.size()]);
	}

	public boolean moveToNext()
	{
		if(rows == null || rows.length < 1)
		{
			return false;
		}
		
		// From the last row this moves to the after-last position and returns false: with 3 rows,
		// position 2 becomes 3 and currentRow becomes null, and a later moveToPrevious steps back
		// to row 2.
		if((rows.length-1) <= position)
		{
			currentRow = null;
			position = rows.length;
			return false;
		}

		position++;
		currentRow = rows[position];
		return true;
	}

	public boolean moveToPrevious()
	{
		if(rows == null || rows.length < 1)
		{
			return false;
		}
		
		// Stepping back from row 0, or from before the first row, returns to the before-first
		// position -1 and reports false.
		if(position <= 0)
		{
			currentRow = null;
			position = -1;
			return false;
		}
		
		position--;
		currentRow = rows[position];
		return true;
	}
	
	public boolean moveToFirst()
	{
		if(rows == null || rows.length < 1)
		{
			return false;
		}
		
		if(rows.length == 0)
		{
			position = -1;
			currentRow = null;
			return false;
		}
		
		position = 0;
		
		currentRow = rows[position];
		return true;
	}

	
	public boolean moveToLast()
	{
		if(rows == null || rows.length < 1)
		{
			return false;
		}
		
		if(rows.length == 0)
		{
			currentRow = null;
			position = -1;
			return false;
		}
		
		position = rows.length - 1;
		
		currentRow = rows[position];
		return true;
	}
	
	public boolean moveToPosition(final int newPosition)
	{
		if(rows == null || rows.length < 1)
		{
			return false;
		}
		
		// An index outside 0 to rows.length-1 returns false and leaves both position and
		// currentRow as they were.
		if(newPosition >= rows.length)
		{
			return false;
		}
		
		if(newPosition < 0)
		{
			return false;
		}
		
		position = newPosition;
		
		currentRow = rows[position];
		return true;
	}

	public boolean isLast()
	{
		// Also true when there are no rows at all, since rows is null in that case.
		return rows == null || position == rows.length-1;
	}
	
	public int getPosition()
	{
		return position;
	}

	public int getColumnIndex(String columnName)
	{
		// Follows List.indexOf, so an unknown name gives -1 and a name that repeats resolves to
		// its first column.
		return columnIndex.indexOf(columnName);
	}

	public int getColumnCount()
	{
		return columnIndex.size();
	}
	
	public boolean isNull(int columnNum)
	{
		// Reads the type saved at copy time and needs a current row; unlike the typed getters it
		// has no guard for a null currentRow.
		return currentRow.columns[columnNum].type == FIELD_TYPE_NULL;
	}

	public short getShort(int columnNum) {
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return 0;
		}
		
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			// Narrowing keeps only the low 16 bits, so a stored 70000 comes back as 4464; a
			// numeric string is parsed and a double is truncated toward zero.
			return (short)((long)(Long)currentRow.columns[columnNum].value);
		} else if(currentRow.columns[columnNum].value instanceof String)
		{
            return Short.parseShort((String) currentRow.columns[columnNum].value);
        } else {
            return (short)((double) (Double) currentRow.columns[columnNum].value);
		}
	}
	
	public int getInt(int columnNum)
	{
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return 0;
		}
		
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			// Integers are narrowed to 32 bits, strings are parsed with Integer.parseInt, which
			// throws on text that is not an integer, and doubles are truncated toward zero, so 3.9
			// gives 3 and -3.9 gives -3.
			return (int)((long)(Long)currentRow.columns[columnNum].value);
		} else if(currentRow.columns[columnNum].value instanceof String)
		{
            return Integer.parseInt((String) currentRow.columns[columnNum].value);
        } else {
            return (int)((double) (Double) currentRow.columns[columnNum].value);
		}
	}

	public long getLong(int columnNum)
	{
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return 0;
		}
		
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			return (Long)currentRow.columns[columnNum].value;
		} else if(currentRow.columns[columnNum].value instanceof String)
		{
            return Long.parseLong((String) currentRow.columns[columnNum].value);
        } else {
            return (long)((double) (Double) currentRow.columns[columnNum].value);
		}
	}
	
	public String getString(int columnNum)
	{
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return null;
		}
		
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			// Numbers are formatted with the Java toString methods, so a float column holding 2.0
			// yields "2.0" and an integer 7 yields "7".
			return Long.toString((Long)currentRow.columns[columnNum].value);
		} else if(currentRow.columns[columnNum].value instanceof Double) {
			return Double.toString((Double)currentRow.columns[columnNum].value);
		} else {
			return currentRow.columns[columnNum].value.toString();
		}
	}

	public float getFloat(int columnNum) {
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return 0f;
		}
		
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			return (Long)currentRow.columns[columnNum].value;
		} else if(currentRow.columns[columnNum].value instanceof String)
		{
            return Float.parseFloat((String) currentRow.columns[columnNum].value);
        } else {
            return (float) (double) (Double) currentRow.columns[columnNum].value;
		}
	}

	public double getDouble(int columnNum) {
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return 0;
		}
		
		// A stored Long widens to double; a string is parsed, and anything else is unboxed as a
		// Double.
		if(currentRow.columns[columnNum].value instanceof Long)
		{
			return (Long)currentRow.columns[columnNum].value;
		} else if(currentRow.columns[columnNum].value instanceof String)
		{
            return Double.parseDouble((String) currentRow.columns[columnNum].value);
        } else {
            return (double)currentRow.columns[columnNum].value;
		}
	}

	public byte[] getBlob(int columnNum) {
		if(currentRow == null || currentRow.columns[columnNum] == null || currentRow.columns[columnNum].value == null)
		{
			return null;
		}
		
		// Returns the stored array itself and expects the column to have been a blob; when there
		// is no current row or the cell is NULL it returns null.
		return (byte[]) currentRow.columns[columnNum].value;
	}
}
