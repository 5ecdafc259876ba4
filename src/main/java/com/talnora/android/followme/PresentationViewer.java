package com.talnora.android.followme;

import com.talnora.android.followme.DataTypes.SlideAnnotation;

/**
 * The slides of a presentation, which the user can annotate
 */
public class PresentationViewer
{
	/**
	 * The stored stroke as the image view draws it, with the given width
	 */
	public static AnnotatedImageView.Annotation convertAnnotation(SlideAnnotation stored, float strokeWidthPx)
	{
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
}
