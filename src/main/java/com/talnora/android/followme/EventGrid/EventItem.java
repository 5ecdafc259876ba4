package com.talnora.android.followme.EventGrid;

import android.graphics.RectF;

import java.util.Calendar;

/**
 * An event as the grid draws it
 */
public class EventItem
{
	public String serverId;
	public String name = "";
	public String location = "";
	public Calendar startDate;
	/**
	 * startDate plus duration minutes. EventGroup.add compares these to place items in rows.
	 */
	public Calendar endDate;
	/** In minutes */
	public int duration;
	public boolean bookmarked;
	public int itemColor;
	public int itemTextColor;
	/** Where the grid drew it; empty when it was not drawn */
	public RectF drawnRect = new RectF();
}
