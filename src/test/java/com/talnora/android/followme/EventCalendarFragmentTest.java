/*
 * Exercises the event calendar grid built from the bundled show fixture. Event E2 is bookmarked in
 * the user database before launch, so the fragment reads the bookmark when it loads. Tests find
 * events through item(), which walks the fragment's room groups and their rows. Most checks read
 * each item's drawnRect or the painted pixels, so they call draw() first to lay out and paint the
 * grid. Taps and drags are sent as raw touch events to the grid or to its scroll view.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventCalendarFragmentTest extends AppTest
{
	private EventCalendarFragment calendar;

	@Before
	public void setUp() throws Exception
	{
		ShowFixture.openBundledShow();
		// The bookmark row is written before app.launch, so it is already present when the
		// calendar builds its items.
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isDeleted) VALUES ('E2', 0)");
		app.launch("");
		calendar = (EventCalendarFragment) app.topFragment();
	}

	/**
	 * Searches every group, row and item in turn. It returns null when no listed event has the id,
	 * which the first test uses to show that E5 is left out.
	 */
	private EventItem item(String id)
	{
		for (EventGroup group : calendar.groups)
		{
			for (java.util.List<EventItem> row : group.itemRows)
			{
				for (EventItem item : row)
				{
					if (item.serverId.equals(id))
					{
						return item;
					}
				}
			}
		}
		return null;
	}

	private Bitmap draw() throws Exception
	{
		// The bitmap takes the grid's measured size, so the whole grid is painted, not just the
		// part on screen. The PNG copy under target is for looking at by hand, and the returned
		// bitmap is used for pixel checks.
		Bitmap bitmap = Bitmap.createBitmap(calendar.grid.getMeasuredWidth(), calendar.grid.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		calendar.grid.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/grid.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return bitmap;
	}

	@Test
	public void everyListedEventIsDrawnAtItsTimeInOneBandForEachRoom() throws Exception
	{
		assertEquals(3, calendar.groups.size());
		assertEquals("Ballroom A", calendar.groups.get(0).name);
		assertEquals(2, calendar.groups.get(0).itemRows.size());
		assertEquals(1, calendar.groups.get(1).itemRows.size());
		assertNull(item("E5"));
		Bitmap bitmap = draw();
		EventItem keynote = item("E1"), pitch = item("E6"), fiber = item("E2"), breakfast = item("E7"), workshop = item("E4");
		// One hour's width in pixels, taken from the keynote's rect. Every horizontal position
		// below is measured in this unit.
		int hour = Math.round(keynote.drawnRect.width());
		// From 7 AM on the first day, the breakfast's hour, to 3 PM on the next, when the workshop ends
		assertEquals(32 * hour, calendar.grid.getMeasuredWidth());
		// Breakfast starts at 7 AM, so a two-hour offset puts the keynote at 9 AM. The delta of 2
		// allows for pixel rounding.
		assertEquals(2 * hour, keynote.drawnRect.left - breakfast.drawnRect.left, 2);
		// 31 hours past 7 AM on the first day is 2 PM on the second.
		assertEquals(31 * hour, workshop.drawnRect.left, 2);
		android.view.ViewGroup labels = (android.view.ViewGroup) calendar.grid.gridScrollView.horizontalIndexScrollView.getChildAt(0);
		// There is one label per hour from 7 AM. Child 17 is 7 + 17 = 24, midnight, so it names
		// Tuesday. Child 31 is 7 + 31 = 38, which is 2 PM. Children 0 and 17 carry the day name,
		// while 1 and 31 show just the hour.
		assertEquals("Mon 7 AM 8 AM Tue 12 AM 2 PM", ((android.widget.TextView) labels.getChildAt(0)).getText() + " " + ((android.widget.TextView) labels.getChildAt(1)).getText()
				+ " " + ((android.widget.TextView) labels.getChildAt(17)).getText() + " " + ((android.widget.TextView) labels.getChildAt(31)).getText());
		assertTrue(keynote.drawnRect.width() > 0 && pitch.drawnRect.top > keynote.drawnRect.top);
		// The pitch is three quarters of an hour long, checked to within 2 pixels.
		assertEquals(keynote.drawnRect.width() * 0.75, pitch.drawnRect.width(), 2);
		assertTrue(fiber.bookmarked && !keynote.bookmarked);
		// Pixels are sampled 3 above each item's bottom edge. Bookmarked E2 shows the default
		// bookmarked colour there, and the unbookmarked keynote shows a different fixed colour.
		assertEquals(EventCalendarFragment.defaultBookmarkedItemColor,
				bitmap.getPixel((int) fiber.drawnRect.centerX(), (int) fiber.drawnRect.bottom - 3));
		assertEquals(0xFF3366CC, bitmap.getPixel((int) keynote.drawnRect.centerX(), (int) keynote.drawnRect.bottom - 3));
	}

	private void tap(float x, float y)
	{
		// Down and up share one position and one down time, with the up 50 ms later and no
		// movement between, so the grid sees a tap rather than a drag.
		long now = SystemClock.uptimeMillis();
		calendar.grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTapOnAnEventOpensItAndOnEmptySpaceNothing() throws Exception
	{
		// The taps below aim at positions taken from the drawn grid.
		draw();
		// This point is two pixels in from the bottom-left corner, where no event is drawn, so the
		// calendar must stay on top.
		tap(2, calendar.grid.getMeasuredHeight() - 2);
		app.follow();
		assertTrue(app.topFragment() instanceof EventCalendarFragment);
		EventItem keynote = item("E1");
		tap(keynote.drawnRect.centerX(), keynote.drawnRect.centerY());
		app.follow();
		assertTrue(app.topFragment() instanceof SimpleWebTextFragment);
		assertEquals("Opening Keynote: Light at Scale", ((GenericFragment) app.topFragment()).defaultBar.getTitle());
	}

	@Test
	public void draggingTheGridMovesTheTimeStrip() throws Exception
	{
		com.talnora.android.followme.EventGrid.EventGridScrollView scroll = calendar.grid.gridScrollView;
		long now = SystemClock.uptimeMillis();
		// Ten moves of 25 pixels, 10 ms apart, carry the finger leftward from x 300 to 50, which
		// scrolls the grid forward in time.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
		for (int i = 1; i <= 10; i++)
		{
			scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 20, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 50, 20, 0));
		app.follow();
		assertTrue(scroll.innerScrollView.getScrollX() > 0);
		// The hour strip must follow the grid's inner scroll position exactly.
		assertEquals(scroll.innerScrollView.getScrollX(), scroll.horizontalIndexScrollView.getScrollX());
	}

	@Test
	public void intervalsCountAPartAsAWhole()
	{
		android.view.ViewGroup root = (android.view.ViewGroup) calendar.getView();
		Calendar start = Calendar.getInstance();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, 61);
		// 61 minutes in 60-minute steps spills into a second, partial step, so the count is 2.
		// Exactly 60 minutes gives 1.
		assertEquals(2, EventCalendarFragment.getIntervalLength(start, end, 60));
		end.add(Calendar.MINUTE, -1);
		assertEquals(1, EventCalendarFragment.getIntervalLength(start, end, 60));
	}
}
