package com.talnora.android.followme;

public class QueryBuilder
{
	/**
	 * n comma-separated placeholders for an IN (...) list; "" for none
	 */
	public static String createQueryPlaceholders(int n)
	{
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			// 3 gives "?, ?, ?". Zero or a negative count gives "".
			placeholders.append(i == 0 ? "?" : ", ?");
		}
		return placeholders.toString();
	}
}
