/*
 * A full-screen pager of a presentation's slides, loaded from the local database by the id in the
 * intent, with a toolbar to draw on them. Saved strokes are read from the user database per slide
 * when the screen opens. Tools and slides share the pager, while the highlighter flag picks the
 * stroke's colour and width. save writes every slide's strokes back on each page change and on
 * pause: JSON, or NULL when a slide has none.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataTypes.SlideAnnotation;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of a presentation, which the user can annotate; each slide's strokes are kept as the
 * user's presentation notes
 */
public class PresentationViewer extends Activity
{
	/**
	 * Widths are passed as pixels and are not stored with a stroke, so they are restored from its
	 * tool type.
	 */
	private static final float PEN_WIDTH = 5, HIGHLIGHTER_WIDTH = 24;
	/**
	 * The top byte is the alpha, 0x66 of 0xFF, so highlighter strokes are translucent over the
	 * slide.
	 */
	private static final int HIGHLIGHTER_COLOR = 0x66FFEB3B;

	SlidePager pager;
	private SlidePagerAdapter adapter;
	private TextView pageLabel;
	/**
	 * False means the pen; flipped by the Pen button.
	 */
	private boolean highlighter = false;

	/**
	 * The stored stroke as the image view draws it, with the given width
	 */
	public static AnnotatedImageView.Annotation convertAnnotation(SlideAnnotation stored, float strokeWidthPx)
	{
		// Stroke width is not stored, so callers pass it. The highlighter flag comes from the tool
		// type, and the points are copied one by one.
		AnnotatedImageView.Annotation annotation = new AnnotatedImageView.Annotation();
		annotation.color = stored.color;
		annotation.strokeWidth = strokeWidthPx;
		annotation.highlighter = stored.toolType == SlideAnnotation.HIGHLIGHTER;
		for (float point : stored.points)
		{
			annotation.points.add(point);
		}
		return annotation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String presentationId = getIntent().getStringExtra("presentation");
		pager = new SlidePager(this);
		pager.setId(View.generateViewId());
		adapter = new SlidePagerAdapter(this);
		try
		{
			// Slides come in slideNumber order. A failure leaves the pager with the slides added
			// so far, and the screen still opens.
			List<PresentationSlide> slides = CoreAppsDatabase.getInstance(this).query(PresentationSlide.class, "presentationId = ?", new String[]{presentationId}, null, "slideNumber");
			for (PresentationSlide slide : slides)
			{
				adapter.addSlide(slide.slideNumber, slide, savedStrokes(slide.serverId));
			}
		} catch (Exception e)
		{
			FMApplication.handleSilentException(e);
		}
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Saves all slides, not just the one left, so strokes survive if the activity is
				// later killed.
				save();
				showPageLabel();
			}
		});

		LinearLayout tools = new LinearLayout(this);
		tools.addView(button("Annotate", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.setAnnotateEnabled(!pager.isAnnotateEnabled());
				((Button) v).setText(SyncEngine.localizeString(PresentationViewer.this, pager.isAnnotateEnabled() ? "Done" : "Annotate"));
			}
		}));
		tools.addView(button("Pen", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				highlighter = !highlighter;
				// Each tap swaps colour and width together: a translucent yellow at width 24, or
				// red at width 5.
				pager.setPenParameters(highlighter ? HIGHLIGHTER_COLOR : Color.RED, highlighter ? HIGHLIGHTER_WIDTH : PEN_WIDTH);
				((Button) v).setText(SyncEngine.localizeString(PresentationViewer.this, highlighter ? "Highlighter" : "Pen"));
			}
		}));
		tools.addView(button("Undo", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.undo();
			}
		}));
		tools.addView(button("Clear", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.clear();
			}
		}));
		tools.addView(button("Hide strokes", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pager.toggleAnnotationsVisible();
			}
		}));
		pageLabel = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tools);
		layout.addView(pageLabel);
		layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		showPageLabel();
	}

	private Button button(String caption, View.OnClickListener action)
	{
		Button button = new Button(this);
		button.setText(SyncEngine.localizeString(this, caption));
		button.setOnClickListener(action);
		// The row's buttons share the screen's width equally
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private void showPageLabel()
	{
		// For example, on the third of twelve slides: "Slide 3 / 12", since getCurrentItem counts
		// from 0.
		pageLabel.setText(SyncEngine.localizeString(this, "Slide") + " " + (pager.getCurrentItem() + 1) + " / " + adapter.getCount());
	}

	private List<AnnotatedImageView.Annotation> savedStrokes(String slideId)
	{
		List<AnnotatedImageView.Annotation> strokes = new ArrayList<AnnotatedImageView.Annotation>();
		// Only a row that holds strokes is read, and only the first match.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT annotations FROM userPresentationNotes WHERE slideId = ? AND annotations IS NOT NULL", new String[]{slideId});
		try
		{
			if (c.moveToFirst())
			{
				JSONArray stored = new JSONArray(c.getString(0));
				for (int i = 0; i < stored.length(); i++)
				{
					SlideAnnotation annotation = SlideAnnotation.fromJson(stored.getJSONObject(i));
					// Width comes from the tool type: 24 for the highlighter, else 5.
					strokes.add(convertAnnotation(annotation, annotation.toolType == SlideAnnotation.HIGHLIGHTER ? HIGHLIGHTER_WIDTH : PEN_WIDTH));
				}
			}
		} catch (Exception e)
		{
			FMApplication.handleSilentException(e);
		} finally
		{
			// The cursor is closed even when the JSON fails to parse.
			c.close();
		}
		return strokes;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen saves every slide's strokes.
		save();
	}

	/**
	 * Keeps each slide's strokes as the user's presentation notes
	 */
	void save()
	{
		for (SlidePagerAdapter.SlideData data : adapter.getData())
		{
			try
			{
				JSONArray stored = new JSONArray();
				// A slide with null annotations counts as having none, which clears its stored
				// strokes.
				for (AnnotatedImageView.Annotation stroke : data.annotations != null ? data.annotations : new ArrayList<AnnotatedImageView.Annotation>())
				{
					SlideAnnotation annotation = new SlideAnnotation();
					// The tool type is inferred: the highlighter flag, or a width of 24 or more,
					// means highlighter. A red stroke of width 5 is saved as a pen.
					annotation.toolType = stroke.highlighter || stroke.strokeWidth >= HIGHLIGHTER_WIDTH ? SlideAnnotation.HIGHLIGHTER : SlideAnnotation.PEN;
					annotation.color = stroke.color;
					annotation.points = new float[stroke.points.size()];
					for (int i = 0; i < annotation.points.length; i++)
					{
						annotation.points[i] = stroke.points.get(i);
					}
					stored.put(annotation.toJson());
				}
				ContentValues values = new ContentValues();
				// NULL for no strokes, which savedStrokes skips when reading back.
				values.put("annotations", stored.length() > 0 ? stored.toString() : null);
				String[] slide = {data.slide.serverId};
				// Update first; a row is inserted only when none existed and there are strokes, so
				// an untouched slide gets no row. Each slide has its own try, so one failure does
				// not stop the rest.
				if (UserDatabase.getDatabase(this).update("userPresentationNotes", values, "slideId = ?", slide) == 0 && stored.length() > 0)
				{
					values.put("slideId", data.slide.serverId);
					UserDatabase.getDatabase(this).insert("userPresentationNotes", null, values);
				}
			} catch (Exception e)
			{
				FMApplication.handleSilentException(e);
			}
		}
	}
}
