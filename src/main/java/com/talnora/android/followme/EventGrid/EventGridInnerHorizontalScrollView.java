/*
 * Does for the grid's inner horizontal scroll view what the index strip does for itself, keeping
 * the two at the same x offset during flings. It has no touch handling or event time of its own,
 * so fling compares the index strip's time with parentGridView's to decide whether this view leads
 * or follows. While this view leads, a watcher reposted every WATCH_DELAY ms copies the offset to
 * the index strip and syncs once more when the offset holds still. Both linked fields must be set
 * before fling runs.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class EventGridInnerHorizontalScrollView extends HorizontalScrollView {


    public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    public EventGridScrollView parentGridView;
    public boolean isFlinging = false;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    /**
     * Velocity of the last fling this view led; the index strip reuses it when it follows.
     */
    public int scrollVelocity;

    public EventGridInnerHorizontalScrollView(Context context) {
        super(context);
    }

    public EventGridInnerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridInnerHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void fling (int velocityX) {
        int use_velocity;
        // The grid's event time stands in for this view's touches because the grid dispatches its
        // touches here.
        if (horizontalIndexScrollView.lastEventTime < this.parentGridView.lastEventTime) {
            use_velocity = velocityX;
            scrollVelocity = velocityX;
            horizontalIndexScrollView.scrollTo(this.getScrollX(), 0);
        } else {
            if (horizontalIndexScrollView.isFlinging) {
                use_velocity = horizontalIndexScrollView.scrollVelocity;
            } else {
                scrollTo(horizontalIndexScrollView.getScrollX(), 0);
                return;
            }
        }

        isFlinging = true;

        previousPosition = this.getScrollX();

        // Only one watcher exists at a time; a fling during an active one reuses it and only
        // resets previousPosition.
        if (flingSyncWatcher == null) {
        //We're watching this fling, waiting for it to end so our index scroll view can be fixed
            flingSyncWatcher = new Runnable() {
                public void run() {
                    int currentPosition = EventGridInnerHorizontalScrollView.this.getScrollX();
                    if (previousPosition - currentPosition == 0) {
                        //fling done
                        EventGridInnerHorizontalScrollView.this.isFlinging = false;
                        flingSyncWatcher = null;
                        horizontalIndexScrollView.scrollTo(EventGridInnerHorizontalScrollView.this.getScrollX(), 0);
                    } else {
                        //still scrolling
                        previousPosition = EventGridInnerHorizontalScrollView.this.getScrollX();
                        if (horizontalIndexScrollView.isFlinging) {
                            //the horizontal index scroll view is handling this, it will sync.
                        } else {
                            horizontalIndexScrollView.scrollTo(previousPosition, 0);
                        }
                        EventGridInnerHorizontalScrollView.this.postDelayed(this, WATCH_DELAY);
                    }
                }
            };
            EventGridInnerHorizontalScrollView.this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }

        super.fling(use_velocity);

    }

}
