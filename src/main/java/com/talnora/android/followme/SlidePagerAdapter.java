/*
 * Supplies slide image pages to SlidePager from SlideData kept in a TreeMap keyed by slide index,
 * so a pager position is the rank of an index among the loaded ones, and gaps between indexes are
 * allowed. addSlide stores data and notifies the pager, and instantiateItem builds an
 * AnnotatedImageView for a position and tags it with its index. destroyItem and the getData
 * methods copy each live view's annotations back into the cache, so strokes outlive the view, and
 * views holds only the pages that exist.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.ieee_photonics.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class SlidePagerAdapter extends PagerAdapter {
    Context ctx;
    private List<AnnotatedImageView> views;
    private Map<Integer, SlideData> slideCache;
    /**
     * Slide indexes in the order addSlide received them, repeats included; getInsertIndex reads it
     * by call number.
     */
    private List<Integer> insertOrder;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;

    public SlidePagerAdapter(Context ctx) {
        this.ctx = ctx;
        this.initDisplayImageOptions();
        imageLoader = ImageLoader.getInstance();
        views = new ArrayList<AnnotatedImageView>();
        slideCache = new TreeMap<Integer, SlideData>();
        insertOrder = new ArrayList<Integer>();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity is the match.
        return view == object;
    }

    @Override
    public int getItemPosition (Object object) {
        if (object == null) {
            return POSITION_NONE;
        }

        // Views are tagged with their slide index, which is not always their position.
        Integer tag = (Integer) ((View) object).getTag();
        if(slideCache.containsKey(tag)) {
            // Example: with cached indexes {2, 5, 9}, a view tagged 5 moves to position 1; a view
            // whose index is no longer cached gets POSITION_NONE and is removed.
            return getIndexPosition(tag);
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AnnotatedImageView view = null;
        final SlideData data;
        try {
            data = slideCache.get(getPositionIndex(position));

            // Returns null without adding a view; destroyItem and getItemPosition both accept a
            // null page.
            if (data == null) {
                Log.d("SlidePagerAdapter", "Slide data not found: " + position);
                return null;
            }

            view = new AnnotatedImageView(ctx);
            view.setAnnotateMode(false);
            // Each time drawing on this slide completes, an annotated-slide action is logged with
            // the presentation and slide ids.
            view.addAnnotationListener(
                new AnnotatedImageView.AnnotationListener() {
                    @Override
                    public void onAnnotateComplete() {
                        UserDatabase.logAction(
                            ctx, "Conference Notes: Annotated Slide",
                            data.slide.presentationId, data.slide.serverId);
                    }
                }
            );

            if (data.annotations != null) {
                view.setAnnotationData(data.annotations);
            }

            // Strip the ".enc" suffix and anything after it from the image URL.
            String definitive = data.slide.image.replaceAll("\\.enc*.+$", "");
            String local = ImageCaching.fileNameFromURL(definitive);

            File f = new File(ctx.getFilesDir(), local);
            // A copy already saved in the app's files directory is shown from disk instead of
            // being downloaded.
            if (f.exists()) {
                definitive = Uri.fromFile(f).toString();
            }

            imageLoader.displayImage(definitive, view, displayImageOptions, null);

            // The index tag links the view back to its SlideData for getItemPosition, destroyItem
            // and getCurrentSlide.
            view.setTag(data.index);
            views.add(view);
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a caught failure this returns whatever view was built so far, which may be null.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == null) {
            return;
        }
        AnnotatedImageView view = (AnnotatedImageView) object;
        container.removeView(view);
        views.remove(view);

        Integer tag = (Integer) view.getTag();
        if (slideCache != null) {
            if (slideCache.containsKey(tag)) {
                // Saving the strokes here keeps them when the pager later rebuilds this page.
                slideCache.get(tag).annotations = view.getAnnotationData();
            }
        }
    }

    @Override
    public int getCount() {
        return slideCache.size();
    }

    public void clear() {
        // Replaces all three collections without notifying the pager.
        views = new ArrayList<AnnotatedImageView>();
        slideCache = new TreeMap<Integer, SlideData>();
        insertOrder = new ArrayList<Integer>();
    }


    public static class SlideData {
        public int index;
        public PresentationSlide slide;
        public List<AnnotatedImageView.Annotation> annotations;

        public SlideData(int index, PresentationSlide slide, List<AnnotatedImageView.Annotation> annotations) {
            this.index = index;
            this.slide = slide;
            this.annotations = annotations;
        }
    }

    public int getLastIndex() {
        Set<Integer> keys = slideCache.keySet();
        // Returns -1 for an empty cache; for indexes {2, 5, 9} the result is 9.
        int lastIndex = -1;
        for (Integer i : keys) {
            if (i > lastIndex) {
                lastIndex = i;
            }
        }
        return lastIndex;
    }

    public int getFirstIndex() {
        Set<Integer> keys = slideCache.keySet();
        // Returns -1 for an empty cache; for indexes {2, 5, 9} the result is 2.
        int firstIndex = -1;
        for (Integer i : keys) {
            if (firstIndex < 0 || i < firstIndex) {
                firstIndex = i;
            }
        }
        return firstIndex;
    }

    public int getPositionIndex (int position) {
        if (slideCache.size() > position) {
            // TreeMap keys come out in ascending order, so position is a rank: for {2, 5, 9},
            // position 1 gives 5 and position 3 gives -1.
            return (Integer) slideCache.keySet().toArray()[position];
        }
        return -1;
    }

    /**
     * Maps an index to its position. Example with {2, 5, 9}: 5 gives 1; 4 is missing, so the first
     * larger key, 5, gives 1; 12 is above every key, so the loop ends at position 2, the last
     * slide. An empty cache gives -1.
     */
    public int getIndexPosition (int index) {
        int position = -1,
            firstPosition = -1;
        Set<Integer> keys = slideCache.keySet();

        for (Integer key : keys) {
            ++position;
            if (key == index) {
                break;
            }
            if (key > index && firstPosition < 0) {
                // if index is not found, return the position of the first item
                // with a greater index value
                firstPosition = position;
            }
        }

        if (firstPosition > -1) {
            // current index value is not yet loaded, display first next
            // loaded index
            return firstPosition;
        } else if (position >= slideCache.size()) {
            // current index number is beyond what is currently loaded,
            // but never display slide position beyond the end of slideCache
            return slideCache.size() - 1;
        } else {
            return position;
        }
    }

    public int getInsertIndex(int position) {
        // Returns -1 for a call number outside the recorded range.
        if (position < 0 || insertOrder.size() <= position) {
            return -1;
        }
        return insertOrder.get(position);
    }

    public List<SlideData> getData() {
        updateVisibleSlideData();
        List<SlideData> slideDataList = new ArrayList<SlideData>();
        slideDataList.addAll(slideCache.values());
        return slideDataList;
    }

    public SlideData getData(int index) {
        updateVisibleSlideData();
        return slideCache.get(index);
    }

    public SlideData getDataByPosition(int position) {
        updateVisibleSlideData();
        return slideCache.get(getPositionIndex(position));
    }

    public boolean hasIndex(int idx) {
        return slideCache.containsKey(idx);
    }

    public void addSlide(int idx, PresentationSlide slide, List<AnnotatedImageView.Annotation> annotations) {
        SlideData data = new SlideData(idx, slide, annotations);
        // An existing entry for idx is replaced, and notifyDataSetChanged makes the pager recheck
        // each page through getItemPosition.
        slideCache.put(idx, data);
        insertOrder.add(idx);
        this.notifyDataSetChanged();
    }

    public AnnotatedImageView getCurrentSlide(int idx) {
        for (AnnotatedImageView view : views) {
            // Linear search of the live pages; null when the slide with this index is not built at
            // the moment.
            if ((Integer) view.getTag() == idx) {
                return view;
            }
        }
        return null;
    }

    private void initDisplayImageOptions() {
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and a page with an
        // empty URI shows the badimage drawable.
        displayImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.badimage)
            .cacheInMemory(true).cacheOnDisc(true)
            .considerExifParams(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    }

    /**
     * Pulls the current annotation lists out of every live view, so reads see strokes that
     * destroyItem has not saved yet.
     */
    private void updateVisibleSlideData() {
        if (slideCache != null) {
            for (AnnotatedImageView view: views) {
                Integer tag = (Integer) view.getTag();
                if (slideCache.containsKey(tag)) {
                    if (slideCache.get(tag) != null) {
                        slideCache.get(tag).annotations = view.getAnnotationData();
                    }
                }
            }
        }
    }
}
