/*
 * Joins strings with a separator between items, either as they are or each wrapped as an SQL
 * string literal.
 */
package com.talnora.android.followme.Utils;

import java.util.Collection;

public final class Units
{
	public static String join(Collection<String> items, String separator)
	{
		StringBuilder joined = new StringBuilder();
		for (String item : items)
		{
			// The separator is chosen by the output length, so an empty first item gets none after
			// it: ["", "b"] with "," gives "b".
			joined.append(joined.length() > 0 ? separator : "").append(item);
		}
		return joined.toString();
	}

	/**
	 * Each item as an SQL string literal ('it''s'), joined
	 */
	public static String joinWithQuotes(Collection<String> items, String separator)
	{
		StringBuilder joined = new StringBuilder();
		boolean first = true;
		for (String item : items)
		{
			joined.append(first ? "" : separator).append('\'').append(item.replace("'", "''")).append('\'');
			first = false;
		}
		return joined.toString();
	}
}
