package com.talnora.android.followme.DataTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stroke the user drew on a slide, as the user database keeps it: the tool, the colour and the
 * points as fractions of the slide's width and height
 */
public class SlideAnnotation
{
	public static final int PEN = 1;
	public static final int HIGHLIGHTER = 2;

	public int toolType = PEN;
	public int color;
	/** x0, y0, x1, y1, ... from 0 to 1 */
	public float[] points = new float[0];

	public JSONObject toJson() throws JSONException
	{
		JSONArray xy = new JSONArray();
		for (float p : points)
		{
			xy.put((double) p);
		}
		return new JSONObject().put("tool", toolType).put("color", color).put("points", xy);
	}

	public static SlideAnnotation fromJson(JSONObject json)
	{
		SlideAnnotation annotation = new SlideAnnotation();
		// A missing tool means PEN, and a missing colour means 0.
		annotation.toolType = json.optInt("tool", PEN);
		annotation.color = json.optInt("color");
		JSONArray xy = json.optJSONArray("points");
		// Without a points array the result is an empty array, never null. An odd length is kept.
		annotation.points = new float[xy == null ? 0 : xy.length()];
		for (int i = 0; i < annotation.points.length; i++)
		{
			// An entry that is not a number becomes NaN.
			annotation.points[i] = (float) xy.optDouble(i);
		}
		return annotation;
	}
}
