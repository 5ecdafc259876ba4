package com.talnora.android.followme.EventGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one place, in rows of events that do not overlap
 */
public class EventGroup
{
	public String name;
	/**
	 * Each row is in start order, and no two items in a row overlap.
	 */
	public List<List<EventItem>> itemRows = new ArrayList<List<EventItem>>();

	public EventGroup(String name)
	{
		this.name = name;
	}

	/**
	 * Puts the item in the first row where it overlaps nothing, else in a new row; items must come
	 * in order of their start
	 */
	public void add(EventItem item)
	{
		for (List<EventItem> row : itemRows)
		{
			// Items arrive in start order, so a row's last item ends latest in that row.
			// Back-to-back events, where one ends as the next starts, share a row.
			if (!row.get(row.size() - 1).endDate.after(item.startDate))
			{
				row.add(item);
				return;
			}
		}
		List<EventItem> row = new ArrayList<EventItem>();
		row.add(item);
		itemRows.add(row);
	}
}
