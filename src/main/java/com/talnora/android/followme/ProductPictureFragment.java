/*
 * Shows a product picture at full size, fitted to the screen, with the "title" argument in the
 * bar; the "url" argument is the picture.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A product picture, full size, with its title
 */
public class ProductPictureFragment extends TimedFragment
{
	public ProductPictureFragment()
	{
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ImageView picture = new ImageView(activity);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picture.setAdjustViewBounds(true);
		parentView = picture;
		String url = getArguments().getString("url");
		// A locally cached copy is shown when one exists; otherwise the image loader fetches the
		// original url.
		Uri local = ImageCaching.localURLForURL(activity, url, false);
		ImageLoader.getInstance().displayImage(local != null ? local.toString() : url, picture);
		return picture;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Picture");
		defaultBar.setTitle(getArguments().getString("title"));
	}
}
