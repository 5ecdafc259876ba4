/*
 * Lays out the show's schedule as a scrollable grid with one column per hour and a band of rows
 * for each place. onCreateView first finds the hour-aligned span of all listed events, then calls
 * loadGroups, which reads bookmarks from the user database and events from the show database into
 * the shared groups list, one EventGroup per place. From that list and the span it builds an hour
 * label row across the top, a place label column down the left, and a set of scroll views that
 * hold references to one another. The EventGridView itself is created only after the scroll view
 * has been laid out, using the same groups, span and interval size. showEvent opens one event
 * through the app's URL scheme.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.EventGrid.EventGridHorizontalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridInnerHorizontalScrollView;
import com.talnora.android.followme.EventGrid.EventGridScrollView;
import com.talnora.android.followme.EventGrid.EventGridVerticalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridView;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;
import com.talnora.android.followme.Utils.Graphics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The show's schedule as a grid: time runs across, each place has its band of rows
 */
public class EventCalendarFragment extends TimedFragment
{
	/**
	 * Width of one hour column in dp, converted to pixels in onCreateView; the time labels and the
	 * grid both use the converted value, so they line up.
	 */
	public static final int pointsPerInterval = 80;
	/**
	 * Space in dp added below each place band; it is included in each place label's height.
	 */
	public static final int paddingBetweenGroups = 5;
	public static final int intervalSeparatorWidth = 1;
	public static final int calendarBackgroundColor = Color.rgb(238, 242, 247);
	public static final int intervalSeparatorColor = Color.rgb(180, 186, 196);
	public static final int halfIntervalSeparatorColor = Color.rgb(221, 225, 232);
	public static final int groupBorderColor = Color.rgb(31, 78, 121);
	public static final int defaultBookmarkedItemColor = Color.rgb(255, 196, 64);
	public static final int defaultBookmarkedItemTextColor = Color.BLACK;
	private static final int DEFAULT_ITEM_COLOR = Color.rgb(51, 136, 204);
	/**
	 * Each column covers one hour, and this value is used for the interval count, the time labels
	 * and the grid.
	 */
	private static final int MINUTES_PER_INTERVAL = 60;
	/** The height of one row, in pixels */
	public static int pxPerGroup;
	/**
	 * Loaded once and shared by every instance; mutate() gives it its own drawable state, so
	 * changes made to it do not reach other users of the same system resource.
	 */
	public static Drawable bookmarkDrawable;

	EventGridView grid;
	/**
	 * Filled by loadGroups in the query's place order; the label column and the grid both read it.
	 */
	final List<EventGroup> groups = new ArrayList<EventGroup>();

	/**
	 * The number of intervals the time from start to end takes, a part counting as a whole one
	 */
	public static int getIntervalLength(Calendar start, Calendar end, int minutesPerInterval)
	{
		// Whole minutes between the two times, with any leftover seconds dropped.
		long minutes = (end.getTimeInMillis() - start.getTimeInMillis()) / 60000;
		// Ceiling division: 90 minutes with 60 per interval gives (90 + 59) / 60 = 2, while
		// exactly 120 minutes also gives 2.
		return (int) ((minutes + minutesPerInterval - 1) / minutesPerInterval);
	}

	/**
	 * Opens the event
	 */
	public void showEvent(String eventServerId)
	{
		// The id is URL-encoded, so a server id containing characters such as & or spaces stays a
		// single query value.
		PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + Uri.encode(eventServerId)), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Each row is 56 dp tall, converted to pixels for this device's density.
		pxPerGroup = Graphics.dpToPx(activity, 56);
		if (bookmarkDrawable == null)
		{
			bookmarkDrawable = activity.getResources().getDrawable(android.R.drawable.btn_star_big_on).mutate();
		}
		// The grid runs from the hour of the earliest listed event to the end of the hour in which the latest one ends
		final Calendar start = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		// With no listed events, start and end both stay at the show start date, and the grid ends
		// up one hour long.
		start.setTime(FMDatabase.getShowStartDate(activity));
		final Calendar end = (Calendar) start.clone();
		// Times are stored in seconds, and duration is in minutes, hence the * 60; MIN over no
		// rows still returns a row, but with NULLs, which the isNull check catches.
		QueryResults span = FMDatabase.getDatabase(activity).rawQuery("SELECT MIN(date), MAX(date + duration * 60) FROM events WHERE unlisted <> 1", null);
		if (span != null && span.moveToNext() && !span.isNull(0))
		{
			start.setTimeInMillis(span.getLong(0) * 1000);
			// One millisecond is taken off so an event ending exactly on the hour adds no empty
			// column: an end of 15:00 becomes 14:59:59.999, is truncated to 14:00, and then moves
			// to 15:00.
			end.setTimeInMillis(span.getLong(1) * 1000 - 1);
		}
		// Truncates both ends down to the start of their hour.
		for (Calendar hour : new Calendar[]{start, end})
		{
			hour.set(Calendar.MINUTE, 0);
			hour.set(Calendar.SECOND, 0);
			hour.set(Calendar.MILLISECOND, 0);
		}
		// Moves end to the close of the hour the last event ends in, so the last event's hour is
		// always shown.
		end.add(Calendar.HOUR_OF_DAY, 1);
		// Must run before the place labels are built, because each label's height comes from its
		// group's row count.
		loadGroups(start, end);

		// Start and end are both on the hour, so this is an exact number of hours.
		final int intervals = getIntervalLength(start, end, MINUTES_PER_INTERVAL);
		final int pxPerInterval = Graphics.dpToPx(activity, pointsPerInterval);
		int border = Graphics.dpToPx(activity, intervalSeparatorWidth);
		int padding = Graphics.dpToPx(activity, paddingBetweenGroups);
		// The same width is used for the place column and for the spacer above it, which keeps the
		// time labels over the grid columns.
		int labelWidth = Graphics.dpToPx(activity, 90);

		final EventGridHorizontalIndexScrollView times = new EventGridHorizontalIndexScrollView(activity);
		LinearLayout timeLabels = new LinearLayout(activity);
		SimpleDateFormat hour = new SimpleDateFormat("h a", Locale.getDefault());
		SimpleDateFormat day = new SimpleDateFormat("EEE ", Locale.getDefault());
		// Labels show hours in the show's time zone, not the device's.
		hour.setTimeZone(start.getTimeZone());
		day.setTimeZone(start.getTimeZone());
		String lastDay = null;
		for (int i = 0; i < intervals; i++)
		{
			// The 60000L makes the product a long, so the millisecond offset cannot overflow an
			// int.
			long at = start.getTimeInMillis() + i * MINUTES_PER_INTERVAL * 60000L;
			// Where a new day starts, the label names the day as well
			String today = day.format(at);
			// In an English locale the labels read "Mon 9 AM", "10 AM", "11 AM" and so on, until
			// the day changes.
			TextView time = label((today.equals(lastDay) ? "" : today) + hour.format(at));
			lastDay = today;
			time.setGravity(Gravity.START);
			timeLabels.addView(time, pxPerInterval, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		times.addView(timeLabels);

		final EventGridVerticalIndexScrollView places = new EventGridVerticalIndexScrollView(activity);
		LinearLayout placeLabels = new LinearLayout(activity);
		placeLabels.setOrientation(LinearLayout.VERTICAL);
		int height = 0;
		for (EventGroup group : groups)
		{
			// A band is two borders, one row height per item row, and the padding; at density 1, a
			// place with 3 rows is 2 + 168 + 5 = 175 px.
			int band = 2 * border + group.itemRows.size() * pxPerGroup + padding;
			placeLabels.addView(label(group.name), labelWidth, band);
			// The bands' total height becomes the grid's height.
			height += band;
		}
		places.addView(placeLabels);

		final EventGridScrollView gridScroll = new EventGridScrollView(activity);
		final EventGridInnerHorizontalScrollView inner = new EventGridInnerHorizontalScrollView(activity);
		gridScroll.addView(inner);
		// The outer scroll view holds both index scroll views and the inner horizontal one, and
		// each of those points back to it.
		gridScroll.horizontalIndexScrollView = times;
		gridScroll.verticalIndexScrollView = places;
		gridScroll.innerScrollView = inner;
		inner.horizontalIndexScrollView = times;
		inner.parentGridView = gridScroll;
		times.gridScrollView = gridScroll;
		places.gridScrollView = gridScroll;

		LinearLayout top = new LinearLayout(activity);
		// An empty view as wide as the place column, so the time labels start above the grid.
		top.addView(new View(activity), labelWidth, 0);
		// A zero width with weight 1 lets the time row take whatever width is left.
		top.addView(times, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout body = new LinearLayout(activity);
		body.addView(places, labelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		body.addView(gridScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(calendarBackgroundColor);
		root.addView(top);
		// A zero height with weight 1 makes the body fill the space below the time row.
		root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		parentView = root;

		// The grid takes the scroll view's measured size, so it is made once the scroll view is laid out
		final int gridHeight = height;
		gridScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, 10 hours at 80 dp per column gives a grid 800 dp wide, and its
				// height is the sum of the place bands.
				grid = new EventGridView(activity, EventCalendarFragment.this, intervals * pxPerInterval, gridHeight, false, start, end,
						MINUTES_PER_INTERVAL, groups, gridScroll);
				inner.addView(grid);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Calendar");
		// The title bar shows the show's name.
		defaultBar.setTitle(SyncEngine.getShowName(activity));
	}

	/**
	 * Centered text in the group border color; the time labels override the gravity to START.
	 */
	private TextView label(String text)
	{
		TextView label = new TextView(activity);
		label.setText(text);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(groupBorderColor);
		return label;
	}

	/**
	 * The listed events that take place during the grid's time, one group for each place, with
	 * the user's bookmarked ones marked
	 */
	private void loadGroups(Calendar start, Calendar end)
	{
		Set<String> bookmarked = new HashSet<String>();
		// Only bookmarks not marked deleted count; they are matched against the events' serverId.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted <> 1", null);
		while (c.moveToNext())
		{
			bookmarked.add(c.getString(0));
		}
		c.close();

		// A LinkedHashMap keeps places in the order the query returns them, which is sorted by
		// location.
		Map<String, EventGroup> byPlace = new LinkedHashMap<String, EventGroup>();
		// Selects the events that overlap the grid: those starting before its end and ending after
		// its start, all in seconds; the string arguments are cast to INTEGER so the comparison is
		// numeric.
		QueryResults r = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, title, date, duration, locationDescription, rowColor FROM events "
				+ "WHERE unlisted <> 1 AND date < CAST(? AS INTEGER) AND date + duration * 60 > CAST(? AS INTEGER) ORDER BY locationDescription, date",
				new String[]{Long.toString(end.getTimeInMillis() / 1000), Long.toString(start.getTimeInMillis() / 1000)});
		while (r != null && r.moveToNext())
		{
			EventItem item = new EventItem();
			item.serverId = r.getString(0);
			item.name = r.getString(1) != null ? r.getString(1) : "";
			item.startDate = Calendar.getInstance(start.getTimeZone());
			item.startDate.setTimeInMillis(r.getLong(2) * 1000);
			item.duration = r.getInt(3);
			item.endDate = (Calendar) item.startDate.clone();
			item.endDate.add(Calendar.MINUTE, item.duration);
			// Events with no location are grouped together under the empty name.
			item.location = r.getString(4) != null ? r.getString(4) : "";
			item.bookmarked = bookmarked.contains(item.serverId);
			// Stored colors have no alpha, so an alpha of FF is added: 0x3388CC becomes
			// 0xFF3388CC, fully opaque.
			item.itemColor = r.isNull(5) ? DEFAULT_ITEM_COLOR : (0xFF000000 | r.getInt(5));
			item.itemTextColor = Color.WHITE;
			if (!byPlace.containsKey(item.location))
			{
				byPlace.put(item.location, new EventGroup(item.location));
			}
			byPlace.get(item.location).add(item);
		}
		groups.addAll(byPlace.values());
	}
}
