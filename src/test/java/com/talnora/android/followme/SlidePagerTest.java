/*
 * Tests the presentation viewer's slide pager for presentation PR1 of the synced bundled show.
 * Strokes are drawn with touch events and checked across paging, closing and reopening. Undo,
 * clear, drawing while annotating is off, and the hide button are covered. A slide with no image
 * shows a placeholder, and a hand-built adapter checks the mapping between pager positions and
 * slide indexes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talnora.android.followme.DataClasses.PresentationSlide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SlidePagerTest extends AppTest
{
	private ActivityController<PresentationViewer> controller;

	@Before
	public void setUp() throws Exception
	{
		ShowFixture.openBundledShow();
		assertTrue(ShowFixture.syncShow(context));
		controller = open();
	}

	private ActivityController<PresentationViewer> open()
	{
		// setup() takes the viewer through create, start and resume, so its pager and first slide
		// exist when this returns.
		return Robolectric.buildActivity(PresentationViewer.class, new Intent(context, PresentationViewer.class).putExtra("presentation", "PR1")).setup();
	}

	/**
	 * One down, move and up gesture in view pixels, with the events 10 ms apart. It adds one
	 * annotation only while annotating is enabled.
	 */
	private void stroke(AnnotatedImageView view)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 50, 0));
	}

	private void page(SlidePager pager, int position)
	{
		// The jump is not animated, and idling the main looper runs whatever the pager posts for
		// the new page.
		pager.setCurrentItem(position, false);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aStrokeStaysOnItsSlideAcrossPagingAndReopening()
	{
		SlidePager pager = controller.get().pager;
		assertEquals(3, pager.getAdapter().getCount());
		// Slide indexes start at 1 here: position 0 is index 1, and position 2 is index 3, as the
		// next check shows.
		assertEquals(1, pager.getCurrentIndex().intValue());
		pager.setAnnotateEnabled(true);
		stroke((AnnotatedImageView) pager.getCurrentSlide());
		pager.setAnnotateEnabled(false);
		page(pager, 2);
		assertEquals(3, pager.getCurrentIndex().intValue());
		page(pager, 0);
		assertEquals(1, pager.getAnnotationsByIndex(1).size());
		assertEquals(0, pager.getAnnotationsByIndex(2).size());
		// Destroying the viewer and opening it again shows that the stroke was stored for SL1 and
		// read back.
		controller.pause().stop().destroy();

		SlidePager reopened = open().get().pager;
		assertEquals(1, ((AnnotatedImageView) reopened.getCurrentSlide()).getAnnotationData().size());
		assertTrue(UserDatabase.getAllPresentationNotes(context).containsKey("SL1"));
	}

	@Test
	public void strokesCanBeUndoneClearedAndHidden()
	{
		SlidePager pager = controller.get().pager;
		AnnotatedImageView slide = (AnnotatedImageView) pager.getCurrentSlide();
		pager.setAnnotateEnabled(true);
		stroke(slide);
		stroke(slide);
		// Undo removes only the later of the two strokes, and clear removes the rest.
		pager.undo();
		assertEquals(1, slide.getAnnotationData().size());
		pager.clear();
		assertEquals(0, slide.getAnnotationData().size());
		pager.setAnnotateEnabled(false);
		stroke(slide);
		assertEquals(0, slide.getAnnotationData().size());
		// The last button of the tool row lies within the screen and hides the strokes
		android.view.ViewGroup tools = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The tool row is the first child of the content root's first child, and its fifth child
		// is the hide button.
		android.widget.Button hide = (android.widget.Button) tools.getChildAt(4);
		assertEquals("Hide strokes", hide.getText().toString());
		assertTrue(hide.getWidth() > 0 && hide.getRight() <= controller.get().getWindow().getDecorView().getWidth());
		hide.performClick();
		assertFalse(pager.annotationsVisible);
		pager.setAnnotateEnabled(true);
		// Turning annotating on makes hidden strokes visible again.
		assertTrue(pager.annotationsVisible);
	}

	@Test
	public void aSlideWithoutAnImageShowsThePlaceholder() throws Exception
	{
		SlidePager pager = controller.get().pager;
		page(pager, 2);
		AnnotatedImageView slide = (AnnotatedImageView) pager.getCurrentSlide();
		// The placeholder is set after a background load, so this polls with no time limit.
		while (slide.getDrawable() == null)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(com.talnora.android.followme.ieee_photonics.R.drawable.badimage,
				org.robolectric.Shadows.shadowOf(slide.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void slidesAddedOutOfOrderMapPositionsToIndexes()
	{
		SlidePagerAdapter adapter = new SlidePagerAdapter(context);
		// Slides are added out of order at indexes 5, 1 and 3. Each comes from a one-row cursor
		// whose serverId is "S" plus the index, with an empty image.
		for (int index : new int[]{5, 1, 3})
		{
			PresentationSlide slide = new PresentationSlide(new android.database.MatrixCursor(new String[]{"serverId"}) {{ addRow(new Object[]{"S" + index}); moveToFirst(); }});
			slide.image = "";
			adapter.addSlide(index, slide, new ArrayList<AnnotatedImageView.Annotation>());
		}
		for (int position = 0; position < 3; position++)
		{
			int index = adapter.getPositionIndex(position);
			// Positions follow sorted indexes: positions 0, 1 and 2 give indexes 1, 3 and 5, which
			// is 2 × position + 1.
			assertEquals(2 * position + 1, index);
			assertEquals(position, adapter.getIndexPosition(index));
			assertEquals("S" + index, adapter.getDataByPosition(position).slide.serverId);
		}
		// A slide not loaded shows the next loaded one, and none past the last
		assertEquals(1, adapter.getIndexPosition(2));
		// Index 9 lies past the last loaded index, 5, and maps to the last position, 2.
		assertEquals(2, adapter.getIndexPosition(9));
		android.view.View view = new android.view.View(context);
		view.setTag(3);
		// The view's tag is read as a slide index, so tag 3 gives position 1.
		assertEquals(1, adapter.getItemPosition(view));
	}
}
