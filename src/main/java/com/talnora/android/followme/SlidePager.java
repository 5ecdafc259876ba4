/*
 * A ViewPager of slides that holds the pen colour, stroke width, drawing mode and annotation
 * visibility, and pushes them onto whichever AnnotatedImageView is current. SlidePagerAdapter
 * creates and destroys the pages, so SlideTransitionListener copies the stored settings onto each
 * newly selected slide. Every method that reaches the adapter casts it to SlidePagerAdapter, so
 * one must be set first. The current slide is found by mapping pager position to slide index, and
 * index to live view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class SlidePager extends ViewPager {
    int color;
    float strokeWidth;
    boolean annotateEnabled, annotationsVisible;

    /**
     * Both constructors set the same defaults: red pen, stroke width 5, drawing off and
     * annotations shown.
     */
    public SlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        annotateEnabled = false;
        annotationsVisible = true;
        color = Color.RED;
        strokeWidth = 5;
        addOnPageChangeListener(new SlideTransitionListener());
    }

    public SlidePager(Context context) {
        super(context);
        annotateEnabled = false;
        annotationsVisible = true;
        color = Color.RED;
        strokeWidth = 5;
        addOnPageChangeListener(new SlideTransitionListener());
    }

    public boolean isAnnotateEnabled() {
        return annotateEnabled;
    }

    public void setPenParameters(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;

        // Only the current slide changes now; other slides receive the values when they are
        // selected.
        View current = getCurrentSlide();
        if (current instanceof AnnotatedImageView) {
            AnnotatedImageView imageView = (AnnotatedImageView) current;
            imageView.setColor(color);
            imageView.setStrokeWidth(this.strokeWidth);
        }
    }

    class SlideTransitionListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            View current = getCurrentSlide();
            if (current instanceof AnnotatedImageView) {
                AnnotatedImageView imageView = (AnnotatedImageView) current;
                imageView.setColor(color);
                imageView.setStrokeWidth(strokeWidth);
                // Views from the adapter start with drawing off, so the pager's mode is copied
                // onto each slide as it becomes current.
                imageView.setAnnotateMode(annotateEnabled);
                imageView.setAnnotationsVisible(annotationsVisible);
            }

        }
    }

    public void viewSlide(int idx) {
        // idx is a slide index, not a pager position; an index that is not loaded shows the next
        // higher loaded slide, or the last one when idx is above all of them.
        this.setCurrentItem(((SlidePagerAdapter) this.getAdapter()).getIndexPosition(idx), true);
    }

    public View getCurrentSlide() {
        SlidePagerAdapter adapter = (SlidePagerAdapter) this.getAdapter();
        // Null when the current position has no live view; the instanceof checks in callers are
        // false for null.
        return adapter.getCurrentSlide(adapter.getPositionIndex(this.getCurrentItem()));
    }

    public SlidePagerAdapter.SlideData getData(int position) {
        return ((SlidePagerAdapter) this.getAdapter()).getDataByPosition(position);
    }

    public Integer getCurrentIndex() {
        // Gives -1 when the current item lies beyond the loaded slides.
        return ((SlidePagerAdapter) this.getAdapter()).getPositionIndex(this.getCurrentItem());
    }

    public List<AnnotatedImageView.Annotation> getAnnotationsByIndex(int idx) {
        SlidePagerAdapter.SlideData data = ((SlidePagerAdapter) this.getAdapter()).getData(idx);
        // getData first copies strokes out of the live views, so the list includes drawing on
        // slides still on screen.
        return (data == null) ? null : data.annotations;
    }

    public void clear() {
        View current = getCurrentSlide();
        if (current instanceof AnnotatedImageView) {
            AnnotatedImageView imageView = (AnnotatedImageView) current;
            imageView.clear();
        }
    }

    public void undo() {
        View current = getCurrentSlide();
        if (current instanceof AnnotatedImageView) {
            AnnotatedImageView imageView = (AnnotatedImageView) current;
            imageView.undo();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (annotateEnabled) {
            // While drawing, the pager never intercepts, so swipes reach the image view as strokes
            // instead of turning the page.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setAnnotateEnabled(boolean enabled) {
        this.annotateEnabled = enabled;
        if (annotateEnabled) {
            // Turning drawing on also makes annotations visible, so new strokes can be seen;
            // turning it off leaves visibility as it was.
            this.annotationsVisible = true;
        }

        View current = getCurrentSlide();
        if (current instanceof AnnotatedImageView) {
            AnnotatedImageView imageView = (AnnotatedImageView) current;
            imageView.setAnnotateMode(this.annotateEnabled);
            if (annotateEnabled) {
                imageView.setAnnotationsVisible(this.annotationsVisible);
            }
            imageView.setColor(this.color);
            imageView.setStrokeWidth(this.strokeWidth);
        }
    }
    
    public void toggleAnnotationsVisible() {
        if (annotationsVisible) {
            annotationsVisible = false;
        } else {
            annotationsVisible = true;
        }
        View current = getCurrentSlide();
        if (current instanceof AnnotatedImageView) {
            AnnotatedImageView imageView = (AnnotatedImageView) current;
            imageView.setAnnotationsVisible(this.annotationsVisible);
        } 
    }
}
