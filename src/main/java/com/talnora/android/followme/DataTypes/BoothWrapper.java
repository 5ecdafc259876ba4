/*
 * A holder for a booth's drawing data; unlike Booth, its box fields are primitive floats and
 * isRectangular is a boolean, so none of them can be null.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A booth as the map draws it
 */
public class BoothWrapper
{
	public String serverId;
	public String number;
	public Integer backgroundColor;
	public String requiredCaption;
	public String fullCaption;
	public String image;
	public float boundsX, boundsY, boundsWidth, boundsHeight;
	public float captionX, captionY, captionWidth, captionHeight;
	public boolean isRectangular;
	public String primaryExhibitorId;
	public String type;
}
