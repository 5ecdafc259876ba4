/*
 * Keeps a horizontal index strip and the grid's inner horizontal scroll view at the same x offset.
 * Touches on the strip scroll it and are forwarded through gridScrollView to the inner view, so
 * both drag together. On a fling, the view touched most recently leads: it flings at its own
 * velocity, and a watcher reposted every WATCH_DELAY ms copies its x offset to the other view
 * until the offset stops changing. gridScrollView and its innerScrollView must be assigned before
 * any touch or fling reaches this view.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EventGridHorizontalIndexScrollView extends HorizontalScrollView {

    public EventGridScrollView gridScrollView;
    /**
     * Event time of the latest touch this view handled; fling compares it with the grid's time to
     * pick the leader.
     */
    public long lastEventTime = 0;
    public boolean isFlinging = false;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    public int scrollVelocity;

    public EventGridHorizontalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridHorizontalIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridHorizontalIndexScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void fling (int velocityX) {
        int use_velocity;
        // A strictly older grid time means this strip leads; on equal times, for example both
        // 1200, the else branch follows the inner view instead.
        if (gridScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityX;
            gridScrollView.innerScrollView.scrollTo(this.getScrollX(), 0);
            use_velocity = velocityX;
        } else {
            if (gridScrollView.innerScrollView.isFlinging) {
                use_velocity = gridScrollView.innerScrollView.scrollVelocity;
            } else {
                // Neither view is leading a fling, so just snap to the inner view's offset and
                // skip the fling.
                scrollTo(gridScrollView.innerScrollView.getScrollX(), 0);
                return;
            }
        }
        isFlinging = true;

        previousPosition = this.getScrollX();

        if (flingSyncWatcher == null) {
        //We're watching this fling, waiting for it to end so our inner scroll view can be fixed
            flingSyncWatcher = new Runnable() {
                public void run() {
                    int currentPosition = EventGridHorizontalIndexScrollView.this.getScrollX();
                    // An offset unchanged over one interval, such as 420 then 420, counts as the
                    // end of the fling; 300 then 420 keeps polling.
                    if (previousPosition - currentPosition == 0) {
                        //fling done
                        EventGridHorizontalIndexScrollView.this.isFlinging = false;
                        flingSyncWatcher = null;
                        gridScrollView.innerScrollView.scrollTo(EventGridHorizontalIndexScrollView.this.getScrollX(), 0);
                    } else {
                        //still scrolling
                        previousPosition = EventGridHorizontalIndexScrollView.this.getScrollX();
                        if (gridScrollView.innerScrollView.isFlinging) {
                            //the inner scroll view is handling this, it will sync.
                        } else {
                            gridScrollView.innerScrollView.scrollTo(previousPosition, 0);
                        }
                        EventGridHorizontalIndexScrollView.this.postDelayed(this, WATCH_DELAY);
                    }
                }
            };
            EventGridHorizontalIndexScrollView.this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }

        super.fling(use_velocity);

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        gridScrollView.onHorizontalIndexScrollIntercept(ev);
        // Returning false leaves the gesture to child views; the super result is ignored and only
        // keeps the strip's drag tracking current.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastEventTime = ev.getEventTime();
        super.onTouchEvent(ev);

        gridScrollView.onHorizontalIndexScroll(ev);
        // Returning true keeps the rest of the gesture arriving here.
        return true;
    }

}
