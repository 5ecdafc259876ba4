package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video the intent names, a local file or a stream, full screen
 */
public class VideoPlayer extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The view is built in code, so the activity needs no layout resource.
		VideoView video = new VideoView(this);
		FrameLayout frame = new FrameLayout(this);
		// MATCH_PARENT on both sides makes the video fill the whole frame.
		frame.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(frame);
		video.setMediaController(new MediaController(this));
		// Only the data counts: callers may give the file any type
		video.setVideoURI(getIntent().getData());
		// start() may come before the video is prepared; VideoView begins playing once it has
		// loaded.
		video.start();
	}
}
