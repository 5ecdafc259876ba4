/*
 * Draws a scrollable event timetable on a canvas: time runs along one axis split into intervals,
 * and each event group takes a band along the other axis with one lane per row of items. The
 * constructor converts the fragment's static dp sizes and colors to pixels once. onMeasure grows
 * the view to at least the scroll container's size, and onDraw lays out separators, group borders
 * and rounded item boxes in one pass, storing each item's box in its drawnRect. Touches go through
 * a GestureDetector, whose onDown and onSingleTapUp hit-test the boxes recorded by the last draw,
 * and a tap on an item asks the parent fragment to show that event.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.EventCalendarFragment;
import com.talnora.android.followme.Utils.Graphics;

import java.util.Calendar;
import java.util.List;

public class EventGridView extends View implements GestureDetector.OnGestureListener {
	/**
	 * width and height are the content size passed in by the caller, and the container sizes come
	 * from the scroll view; drawing spans whichever of each pair is larger, so the grid always
	 * fills the visible area.
	 */
	private int width, height, containerWidth, containerHeight;
	public EventGridScrollView gridScrollView;
	private boolean verticalTimeAxis;
	private List<EventGroup> groups;
	private Calendar startDate, endDate;
	private int minutesPerInterval;
	/**
	 * Pixel geometry derived once in the constructor: pxPerInterval is the length of one interval
	 * along the time axis, and pxPerGroup is the thickness of one item row across it.
	 */
	private int intervals, pxPerInterval, pxPerGroup, paddingPxBetweenGroups, intervalSeparatorPxWidth, halfIntervalSeparatorPxWidth, roundingPx, textSizePx, locationTextSizePx; 
	private int calendarBackgroundColor, intervalSeparatorColor, halfIntervalSeparatorColor;
	/**
	 * Sizes in dp, converted to pixels in the constructor, so changing them afterwards has no
	 * effect on drawing.
	 */
	private int roundingPoints = 8, textSize = 14, locationTextSize = 12;
	private GestureDetector tapDetector;
	private EventCalendarFragment parentFragment;
	
	/**
	 * Leaves the grid state unset; only the full constructor below prepares the view for
	 * measuring, drawing and touch handling.
	 */
	public EventGridView(Context context) {
		super(context);
	}

	public EventGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventGridView(Context context, EventCalendarFragment parentFragment, int width, int height,
			boolean verticalTimeAxis, Calendar startDate, Calendar endDate,
			int minutesPerInterval, List<EventGroup> groups, EventGridScrollView gridScrollView) {
		super(context);
		this.parentFragment = parentFragment;
		tapDetector = new GestureDetector(context, this);
		// With long presses disabled, the detector reports a held press as an ordinary tap, so
		// onLongPress can stay empty.
		tapDetector.setIsLongpressEnabled(false);
		
		this.gridScrollView = gridScrollView;
		this.width = width;
		this.height = height;
		// Read from the scroll view here and again in every onMeasure, so later layout passes pick
		// up the container's current size.
		this.containerWidth = gridScrollView.getMeasuredWidth();
		this.containerHeight = gridScrollView.getMeasuredHeight();
		this.verticalTimeAxis = verticalTimeAxis;
		this.groups = groups;
		this.endDate = endDate;
		this.startDate = startDate;
		this.minutesPerInterval = minutesPerInterval;
		
		intervals = EventCalendarFragment.getIntervalLength(this.startDate, this.endDate, this.minutesPerInterval);
		pxPerInterval = Graphics.dpToPx(context, EventCalendarFragment.pointsPerInterval);
		// Used as pixels directly, unlike the dp values converted around it.
		pxPerGroup = EventCalendarFragment.pxPerGroup;
		paddingPxBetweenGroups = Graphics.dpToPx(context, EventCalendarFragment.paddingBetweenGroups);
		intervalSeparatorPxWidth = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		halfIntervalSeparatorPxWidth = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		roundingPx = Graphics.dpToPx(context, roundingPoints);
		textSizePx = Graphics.dpToPx(context, textSize);
		locationTextSizePx = Graphics.dpToPx(context, locationTextSize);
		calendarBackgroundColor = EventCalendarFragment.calendarBackgroundColor;
		intervalSeparatorColor = EventCalendarFragment.intervalSeparatorColor;
		halfIntervalSeparatorColor = EventCalendarFragment.halfIntervalSeparatorColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Takes the larger of content size and container size on each axis and ignores the measure
		// specs; e.g. content 300x2000 in a 480x800 container measures as 480x2000.
		containerWidth = gridScrollView.getMeasuredWidth();
		containerHeight = gridScrollView.getMeasuredHeight();
		setMeasuredDimension(
				(width < containerWidth) ? containerWidth : width,
				(height < containerHeight) ? containerHeight : height
		);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);

		TextPaint textPaint = new TextPaint(Color.BLACK);
		textPaint.setAntiAlias(true);
		
		paint.setColor(halfIntervalSeparatorColor);
		// Thin lines at the midpoint of each interval; with pxPerInterval 100, the first line's
		// far edge is at 50 and it extends halfIntervalSeparatorPxWidth back toward the start.
		for (int i = 0; i < intervals; i++) {
			if (verticalTimeAxis) {
				canvas.drawRect(0, (pxPerInterval * i) + (pxPerInterval / 2) - halfIntervalSeparatorPxWidth, (width >= containerWidth) ? width : containerWidth,  (pxPerInterval * i) + (pxPerInterval / 2), paint);
			} else {
				canvas.drawRect((pxPerInterval * i) + (pxPerInterval / 2) - halfIntervalSeparatorPxWidth, 0, (pxPerInterval * i) + (pxPerInterval / 2), (height >= containerHeight) ? height : containerHeight, paint);
			}
		}

		paint.setColor(intervalSeparatorColor);
		// Full separators close each interval and end exactly at pxPerInterval * i, so i runs from
		// 1 and the last line marks the end of the range.
		for (int i = 1; i <= intervals; i++) {
			if (verticalTimeAxis) {
				canvas.drawRect(0, (pxPerInterval * i) - intervalSeparatorPxWidth, (width >= containerWidth) ? width : containerWidth, (pxPerInterval * i), paint);
			} else {
				canvas.drawRect((pxPerInterval * i) - intervalSeparatorPxWidth, 0, (pxPerInterval * i), (height >= containerHeight) ? height : containerHeight, paint);
			}
		}

		// Running offset across the group axis; each group consumes a border, one pxPerGroup lane
		// per item row, a second border and the gap, e.g. 2 + 2*100 + 2 + 10 = 214 px for two rows
		// with a 2 px border and a 10 px gap.
		int pixelMark = 0;
		Paint selectedItemPaint = new Paint();
		selectedItemPaint.setAntiAlias(true);
		
		
		for (EventGroup eventGroup: groups) {
			paint.setColor(EventCalendarFragment.groupBorderColor);
			if (verticalTimeAxis) {
				canvas.drawRect(pixelMark, 0, pixelMark + halfIntervalSeparatorPxWidth, (height >= containerHeight) ? height : containerHeight, paint);
			} else {
				canvas.drawRect(0, pixelMark, (width >= containerWidth) ? width : containerWidth, pixelMark + halfIntervalSeparatorPxWidth, paint);
			}
			pixelMark += halfIntervalSeparatorPxWidth;
			
			for (List<EventItem> row: eventGroup.itemRows) {
				
				for (EventItem ei: row) {
					// Items not wholly inside the grid's date range are not drawn and keep
					// whatever drawnRect they had before.
					if (ei.startDate.getTimeInMillis() < startDate.getTimeInMillis() || ei.endDate.getTimeInMillis() > endDate.getTimeInMillis()) {
						continue;
					}

					// Start offset in whole minutes times pxPerInterval, then divided by
					// minutesPerInterval; with 100 px per 30-minute interval, a start 45 minutes
					// in gives 100*45/30 = 150, and a 60-minute duration gives 200 px, so the box
					// spans 150 to 350 before the inset.
					int y1 = pxPerInterval * (int) ((ei.startDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000 / 60) / minutesPerInterval;
					int itemHeight = (int) ((pxPerInterval*((float)ei.duration/minutesPerInterval)));
					// Both orientations inset the box by half the border width on every side so
					// neighbouring items and separators stay visible; only the axes swap.
					if (verticalTimeAxis) {
						ei.drawnRect = new RectF(pixelMark + halfIntervalSeparatorPxWidth/2, y1 + halfIntervalSeparatorPxWidth/2, pixelMark + pxPerGroup - halfIntervalSeparatorPxWidth/2, y1 + itemHeight - halfIntervalSeparatorPxWidth/2);
					} else {
						ei.drawnRect = new RectF(y1 + halfIntervalSeparatorPxWidth/2, pixelMark + halfIntervalSeparatorPxWidth/2, y1 + itemHeight - halfIntervalSeparatorPxWidth/2, pixelMark + pxPerGroup - halfIntervalSeparatorPxWidth/2);
					}
					
					if (ei.bookmarked) {
						selectedItemPaint.setColor(EventCalendarFragment.defaultBookmarkedItemColor);
					} else {
						selectedItemPaint.setColor(ei.itemColor); 
					}
					selectedItemPaint.setStyle(Paint.Style.FILL);
					canvas.drawRoundRect(ei.drawnRect, roundingPx, roundingPx, selectedItemPaint);
					
					selectedItemPaint.setStyle(Paint.Style.STROKE);
					
					// The outline keeps the fill's alpha but darkens the RGB. Bookmarked items get
					// halved channels and a thicker stroke; other items get three quarters, e.g. a
					// red channel of 200 becomes 150.
					if (ei.bookmarked) {
						selectedItemPaint.setARGB(selectedItemPaint.getAlpha(),
							Color.red(EventCalendarFragment.defaultBookmarkedItemColor) / 2,
							Color.green(EventCalendarFragment.defaultBookmarkedItemColor) / 2,
							Color.blue(EventCalendarFragment.defaultBookmarkedItemColor) / 2
						);
						selectedItemPaint.setStrokeWidth(3 * halfIntervalSeparatorPxWidth / 2);
					} else {
						selectedItemPaint.setARGB(selectedItemPaint.getAlpha(),
							Color.red(ei.itemColor) * 3 / 4,
							Color.green(ei.itemColor) * 3 / 4,
							Color.blue(ei.itemColor) * 3 / 4
						);
						selectedItemPaint.setStrokeWidth(halfIntervalSeparatorPxWidth);
					}

					canvas.drawRoundRect(ei.drawnRect, roundingPx, roundingPx, selectedItemPaint);
					
					if (ei.bookmarked) {
						textPaint.setColor(EventCalendarFragment.defaultBookmarkedItemTextColor);
					} else {
						textPaint.setColor(ei.itemTextColor);
					}

					// Saving first confines the clip and the two translations below to this item;
					// the restore at the end resets them for the next item.
					canvas.save();
					
					canvas.clipRect(ei.drawnRect);
					
					textPaint.setTextSize(textSizePx);
					textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			
					SpannableStringBuilder nameBuilder;
					
					// A bookmarked name starts with a placeholder space that an ImageSpan replaces
					// with the shared bookmark drawable, sized to the text height and tinted with
					// the bookmarked text color.
					if (ei.bookmarked) {
						nameBuilder = new SpannableStringBuilder(" ");
						EventCalendarFragment.bookmarkDrawable.setBounds(0, 0, textSizePx, textSizePx);
						EventCalendarFragment.bookmarkDrawable.setColorFilter(EventCalendarFragment.defaultBookmarkedItemTextColor, PorterDuff.Mode.SRC_IN);
						ImageSpan image_span = new ImageSpan(EventCalendarFragment.bookmarkDrawable, ImageSpan.ALIGN_BASELINE);
						nameBuilder.setSpan(image_span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						nameBuilder.append(ei.name);
					} else {
						nameBuilder = new SpannableStringBuilder(ei.name);
					}
							
					// Wraps to the box width minus roundingPx; DynamicLayout reflows whenever
					// nameBuilder is edited, which lets the trimming loop re-check its height
					// after each cut.
					DynamicLayout display_name = new DynamicLayout(nameBuilder, textPaint, (int) ei.drawnRect.width() - roundingPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
					int name_chars_removed = 0;
					boolean name_shortened = false;
					// Trim the name three characters at a time until it fits the item's height
					while (display_name.getHeight() > ei.drawnRect.height() - roundingPx/2 && nameBuilder.length() > 3) {
						nameBuilder.delete(nameBuilder.length() - 3, nameBuilder.length());
						name_chars_removed+=3;
						name_shortened = true;
					}
					
					// When trimming happened and at least three characters of the original name
					// survive, the last three are swapped for an ellipsis, which keeps the trimmed
					// length; a name cut shorter than that shows no ellipsis.
					if (name_chars_removed > 1 && ei.name.length() - name_chars_removed >= 3) {
						nameBuilder.delete(nameBuilder.length() - 3, nameBuilder.length());
						nameBuilder.append("...");
					}
					
					// Text starts roundingPx in from the left and half of roundingPx below the
					// top, with the top clamped to 0.
					canvas.translate(ei.drawnRect.left + roundingPx, (ei.drawnRect.top >= 0 ? ei.drawnRect.top : 0) + roundingPx/2);
					display_name.draw(canvas);
					
					textPaint.setTextSize(locationTextSizePx);
					textPaint.setTypeface(Typeface.SANS_SERIF);

					SpannableStringBuilder locationBuilder = new SpannableStringBuilder(ei.location);
					DynamicLayout display_location = new DynamicLayout(locationBuilder, textPaint, (int) ei.drawnRect.width() - roundingPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
					
					int loc_chars_removed = 0;
					// The location must fit on one line; it is cut three characters at a time
					// until it does or fewer than three characters remain.
					while (display_location.getLineCount() > 1 && locationBuilder.length() >= 3) {
						locationBuilder.delete(locationBuilder.length() - 3, locationBuilder.length());
						loc_chars_removed+=3;
					}
					
					if (loc_chars_removed > 1 && ei.location.length() - loc_chars_removed >= 3) {
						locationBuilder.delete(locationBuilder.length() - 3, locationBuilder.length());
						locationBuilder.append("...");
					}

					// For a box whose top is not negative, this puts the location's last line at
					// the box's bottom edge, because the earlier translate already added the
					// roundingPx/2 that this one subtracts.
					canvas.translate(0, ei.drawnRect.bottom - ei.drawnRect.top - display_location.getHeight() - roundingPx / 2);
					
					
					// The location shows only under an untrimmed name, and only when the room left
					// below the name is taller than the location text.
					if ( (!name_shortened) && ((ei.drawnRect.height() - display_name.getHeight() - roundingPx/2) > display_location.getHeight())) {
						display_location.draw(canvas);
					}
					
					canvas.restore();
				}
				// Each row is one lane, so the offset moves on even when every item in the row was
				// skipped.
				pixelMark += pxPerGroup;
			}

			paint.setColor(EventCalendarFragment.groupBorderColor);
			if (verticalTimeAxis) {
				canvas.drawRect(pixelMark, 0, pixelMark + halfIntervalSeparatorPxWidth, (height >= containerHeight) ? height : containerHeight, paint);
			} else {
				canvas.drawRect(0, pixelMark, (width >= containerWidth) ? width : containerWidth, pixelMark + halfIntervalSeparatorPxWidth, paint);
			}
			pixelMark += halfIntervalSeparatorPxWidth;
			
			// The gap between groups is filled with the background color rather than left
			// unpainted.
			paint.setColor(calendarBackgroundColor);
			if (verticalTimeAxis) {
				canvas.drawRect(pixelMark, 0, pixelMark + paddingPxBetweenGroups, (height >= containerHeight) ? height : containerHeight, paint);
			} else {
				canvas.drawRect(0, pixelMark, (width >= containerWidth) ? width : containerWidth, pixelMark + paddingPxBetweenGroups, paint);
			}
			pixelMark += paddingPxBetweenGroups;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's return value decides whether this view keeps receiving the rest of the
		// gesture.
		return tapDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The scroll view's vertical scroll offset is added to y before comparing with drawnRect;
		// x is used unchanged.
		float adjusted_y = e.getY() + gridScrollView.getScrollY();
		float x = e.getX();
		
		for (EventGroup eventGroup: groups) {
			for (List<EventItem> row: eventGroup.itemRows) {
				for (EventItem ei: row) {
					// Returning true only over an item claims the gesture so onSingleTapUp can
					// follow; touches elsewhere return false and this view drops the rest of that
					// gesture.
					if (ei.drawnRect.contains(x, adjusted_y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		float adjusted_y = e.getY() + gridScrollView.getScrollY();
		float x = e.getX();
		
		for (EventGroup eventGroup: groups) {
			for (List<EventItem> row: eventGroup.itemRows) {
				for (EventItem ei: row) {
					// Groups, rows and items are checked in drawing order, and the first box
					// containing the point wins; its serverId goes to the parent fragment.
					if (ei.drawnRect.contains(x, adjusted_y)) {
						parentFragment.showEvent(ei.serverId);
						return true;
					}
				}
			}
		}
		return false;

	}
}
