/*
 * Vertical grid scroll view that keeps verticalIndexScrollView at the same y offset and fans touch
 * events out to the inner horizontal view and both index views. Because onInterceptTouchEvent
 * always returns true, touches reach onTouchEvent here, which scrolls this view and then
 * dispatches the event to each linked view in turn. The index views call back through the
 * onVertical and onHorizontal methods, which use superclass handlers or the inner view so the
 * event is not fanned out again. fling follows the same leader rule and watcher as the index
 * views, on the y axis.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridScrollView extends ScrollView {
    public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    public EventGridVerticalIndexScrollView verticalIndexScrollView;
    public EventGridInnerHorizontalScrollView innerScrollView;
    /**
     * Time of the latest event seen by onTouchEvent; the vertical index and the inner view read it
     * to decide who leads a fling.
     */
    public long lastEventTime = 0;
    public boolean isFlinging = false;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    public int scrollVelocity;

    public EventGridScrollView(Context context) {
        super(context);
    }

    public EventGridScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventGridScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls ScrollView's handler directly; this class's onTouchEvent would dispatch the event back
     * to the vertical index, which calls here again and recurses.
     */
    public void onVerticalIndexScroll(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    /**
     * Horizontal drags on the index strip go to the inner view, which moves the grid content
     * sideways.
     */
    public void onHorizontalIndexScroll(MotionEvent ev) {
        innerScrollView.dispatchTouchEvent(ev);
    }

    public void onVerticalIndexScrollIntercept(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
    }

    public void onHorizontalIndexScrollIntercept(MotionEvent ev) {
        innerScrollView.onInterceptTouchEvent(ev);
    }

    public void fling (int velocityY) {
        int use_velocity;
        // A strictly older vertical index time means this view leads; on equal times it follows
        // the index.
        if (verticalIndexScrollView.lastEventTime < lastEventTime) {
            scrollVelocity = velocityY;
            verticalIndexScrollView.scrollTo(0, this.getScrollY());
            use_velocity = velocityY;
        } else {
            if (verticalIndexScrollView.isFlinging) {
                use_velocity = verticalIndexScrollView.scrollVelocity;
            } else {
                scrollTo(0, verticalIndexScrollView.getScrollY());
                return;
            }
        }
        isFlinging = true;

        previousPosition = this.getScrollY();

        if (flingSyncWatcher == null) {
        //We're watching this fling, waiting for it to end so our vertical index scroll view can be fixed
            flingSyncWatcher = new Runnable() {
                public void run() {
                    int currentPosition = EventGridScrollView.this.getScrollY();
                    if (previousPosition - currentPosition == 0) {
                        //fling done
                        EventGridScrollView.this.isFlinging = false;
                        flingSyncWatcher = null;
                        verticalIndexScrollView.scrollTo(0, EventGridScrollView.this.getScrollY());
                    } else {
                        //still scrolling
                        previousPosition = EventGridScrollView.this.getScrollY();
                        if (verticalIndexScrollView.isFlinging) {
                            //the vertical index scroll view is handling this, it will sync.
                        } else {
                            verticalIndexScrollView.scrollTo(0, previousPosition);
                        }
                        EventGridScrollView.this.postDelayed(this, WATCH_DELAY);
                    }
                }
            };
            EventGridScrollView.this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }

        super.fling(use_velocity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        innerScrollView.onInterceptTouchEvent(ev);
        horizontalIndexScrollView.onInterceptTouchEvent(ev);
        verticalIndexScrollView.onInterceptTouchEvent(ev);
        // Returning true takes gestures from child views so they go through onTouchEvent below;
        // the intercept results above are ignored.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            lastEventTime = ev.getEventTime();
            super.onTouchEvent(ev);
            innerScrollView.dispatchTouchEvent(ev);
            horizontalIndexScrollView.dispatchTouchEvent(ev);
            verticalIndexScrollView.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
