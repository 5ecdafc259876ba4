/*
 * Vertical index column that stays at the same y offset as gridScrollView. Its touches scroll it
 * and pass to the grid through onVerticalIndexScroll, and intercept calls go through
 * onVerticalIndexScrollIntercept; the grid in turn dispatches its own touches here. On a fling,
 * the view touched more recently leads, and a watcher posted every WATCH_DELAY ms copies its y
 * offset to the grid until the offset stops changing, then syncs once more. gridScrollView must be
 * assigned before any touch or fling.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridVerticalIndexScrollView extends ScrollView {

    public EventGridScrollView gridScrollView;
    public long lastEventTime = 0;
    public boolean isFlinging = false;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    /**
     * Velocity of this view's last fling as leader; the grid reads it when it follows.
     */
    public int scrollVelocity;

    public EventGridVerticalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridVerticalIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridVerticalIndexScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void fling (int velocityY) {
        int use_velocity;
        if (gridScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityY;
            gridScrollView.scrollTo(0, this.getScrollY());
            use_velocity = velocityY;
        } else {
            // If the grid is already leading a fling, this column flings at the grid's velocity so
            // both start the same motion.
            if (gridScrollView.isFlinging) {
                use_velocity = gridScrollView.scrollVelocity;
            } else {
                scrollTo(0, gridScrollView.getScrollY());
                return;
            }
        }

        isFlinging = true;

        previousPosition = this.getScrollY();

        if (flingSyncWatcher == null) {
        //We're watching this fling, waiting for it to end so our grid scroll view can be fixed
            flingSyncWatcher = new Runnable() {
                public void run() {
                    int currentPosition = EventGridVerticalIndexScrollView.this.getScrollY();
                    if (previousPosition - currentPosition == 0) {
                        //fling done
                        EventGridVerticalIndexScrollView.this.isFlinging = false;
                        // Clearing the field lets the next fling create and post a new watcher.
                        flingSyncWatcher = null;
                        gridScrollView.scrollTo(0, EventGridVerticalIndexScrollView.this.getScrollY());
                    } else {
                        //still scrolling
                        previousPosition = EventGridVerticalIndexScrollView.this.getScrollY();
                        if (gridScrollView.isFlinging) {
                            //the grid scroll view is handling this, it will sync.
                        } else {
                            gridScrollView.scrollTo(0, previousPosition);
                        }
                        EventGridVerticalIndexScrollView.this.postDelayed(this, WATCH_DELAY);
                    }
                }
            };
            EventGridVerticalIndexScrollView.this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }

        super.fling(use_velocity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        gridScrollView.onVerticalIndexScrollIntercept(ev);
        // Returning false leaves the touch to child views, while the grid updates its intercept
        // state through its superclass handler.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastEventTime = ev.getEventTime();
        super.onTouchEvent(ev);

        gridScrollView.onVerticalIndexScroll(ev);
        return true;
    }

}
