/*
 * Lets the user draw freehand strokes over an image and draws them back. onTouchEvent turns each
 * touch point into fractions of the rectangle from imageBounds and adds them to the stroke begun
 * on ACTION_DOWN. onDraw maps the fractions back through the same rectangle, so strokes follow the
 * image when it is scaled. renderAnnotations applies the same drawing to a bitmap's full size, and
 * listeners hear when a stroke ends.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An image the user can draw strokes on. Strokes keep their points as fractions of the image, so
 * they fit the image at any size.
 */
public class AnnotatedImageView extends ImageView
{
	public interface AnnotationListener
	{
		void onAnnotateComplete();
	}

	/**
	 * One stroke: its points (x0, y0, x1, y1, ... as fractions of the image), colour and width in
	 * pixels
	 */
	public static class Annotation
	{
		public List<Float> points = new ArrayList<Float>();
		public int color;
		public float strokeWidth;
		public boolean highlighter;
	}

	/**
	 * The last entry is the newest stroke, which undo removes; the setter and getter copy the list
	 * but share the Annotation objects.
	 */
	private List<Annotation> annotations = new ArrayList<Annotation>();
	private final List<AnnotationListener> listeners = new ArrayList<AnnotationListener>();
	private boolean annotateMode = false;
	private boolean annotationsVisible = true;
	private int color = Color.RED;
	private float strokeWidth = 4;
	/**
	 * The stroke being drawn; null from ACTION_UP until the next ACTION_DOWN, so move events
	 * without a down add nothing.
	 */
	private Annotation current;

	public AnnotatedImageView(Context context)
	{
		super(context);
	}

	public void setAnnotateMode(boolean annotate)
	{
		annotateMode = annotate;
	}

	public void addAnnotationListener(AnnotationListener listener)
	{
		listeners.add(listener);
	}

	public void setAnnotationData(List<Annotation> data)
	{
		annotations = new ArrayList<Annotation>(data);
		invalidate();
	}

	public List<Annotation> getAnnotationData()
	{
		return new ArrayList<Annotation>(annotations);
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setStrokeWidth(float width)
	{
		strokeWidth = width;
	}

	public void setAnnotationsVisible(boolean visible)
	{
		annotationsVisible = visible;
		invalidate();
	}

	public void clear()
	{
		annotations.clear();
		invalidate();
	}

	public void undo()
	{
		if (!annotations.isEmpty())
		{
			annotations.remove(annotations.size() - 1);
			invalidate();
		}
	}

	/**
	 * Where the image is drawn in the view
	 */
	private RectF imageBounds()
	{
		RectF bounds = new RectF(0, 0, getWidth(), getHeight());
		if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0)
		{
			bounds.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			// The image matrix maps the drawable's own size to where it is scaled and placed;
			// padding is added after, since the matrix does not include it.
			getImageMatrix().mapRect(bounds);
			bounds.offset(getPaddingLeft(), getPaddingTop());
		}
		return bounds;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!annotateMode)
		{
			return super.onTouchEvent(event);
		}
		RectF bounds = imageBounds();
		// Example: an image drawn from x 100 with width 400 and a touch at 300 gives 0.5; touches
		// outside the image give values below 0 or above 1, which are kept.
		float x = (event.getX() - bounds.left) / bounds.width();
		float y = (event.getY() - bounds.top) / bounds.height();
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			current = new Annotation();
			current.color = color;
			current.strokeWidth = strokeWidth;
			// Added at once so the stroke is drawn while the finger moves.
			annotations.add(current);
		}
		if (current != null)
		{
			current.points.add(x);
			current.points.add(y);
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP && current != null)
		{
			current = null;
			for (AnnotationListener listener : listeners)
			{
				listener.onAnnotateComplete();
			}
		}
		// Consuming every event in annotate mode keeps the move and up events of the gesture
		// coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (annotationsVisible)
		{
			draw(canvas, annotations, imageBounds());
		}
	}

	private static void draw(Canvas canvas, List<Annotation> strokes, RectF bounds)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (Annotation stroke : strokes)
		{
			paint.setColor(stroke.color);
			paint.setStrokeWidth(stroke.strokeWidth);
			Path path = new Path();
			// Points are read as x, y pairs; an odd trailing value is skipped.
			for (int i = 0; i + 1 < stroke.points.size(); i += 2)
			{
				float x = bounds.left + stroke.points.get(i) * bounds.width();
				float y = bounds.top + stroke.points.get(i + 1) * bounds.height();
				if (i == 0)
				{
					path.moveTo(x, y);
				}
				path.lineTo(x, y);
			}
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * A new bitmap: the source with the strokes drawn on it
	 */
	public static Bitmap renderAnnotations(Bitmap source, List<Annotation> strokes)
	{
		// Copied into a mutable ARGB_8888 bitmap because a Canvas draws only on a mutable one;
		// strokes cover the whole bitmap, and their widths stay in pixels without scaling to its
		// size.
		Bitmap rendered = source.copy(Bitmap.Config.ARGB_8888, true);
		draw(new Canvas(rendered), strokes, new RectF(0, 0, rendered.getWidth(), rendered.getHeight()));
		return rendered;
	}
}
