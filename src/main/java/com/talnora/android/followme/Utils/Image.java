/*
 * Image helpers: decoding a picture from a content URI at a reduced size, turning a bitmap upright
 * from its EXIF orientation, and writing a bitmap to shared storage as a JPEG.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Image
{
	/**
	 * The picture at uri, scaled down so that its longer side is at most maxPx
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int maxPx) throws IOException
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		BitmapFactory.Options options = new BitmapFactory.Options();
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		while (longer / (options.inSampleSize * 2) >= maxPx)
		{
			options.inSampleSize *= 2;
		}
		in = context.getContentResolver().openInputStream(uri);
		try
		{
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			// A failed decode returns null, and a bitmap whose longer side already fits is
			// returned as it is.
			if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxPx)
			{
				return bitmap;
			}
			// Scales both sides by the same factor so that the longer side becomes maxPx:
			// 1500x1000 with maxPx 1000 gives a factor of about 0.667, so 1000x667.
			float scale = (float) maxPx / Math.max(bitmap.getWidth(), bitmap.getHeight());
			return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		} finally
		{
			in.close();
		}
	}

	/**
	 * Writes the bitmap as a JPEG in the shared storage's ShowNotes folder, where e-mail apps can
	 * attach it from
	 */
	public static File saveBitmapAsJpeg(Bitmap bitmap, String fileName) throws IOException
	{
		// The folder is in the device's shared external storage, not in app-private files.
		File dir = new File(Environment.getExternalStorageDirectory(), "ShowNotes");
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			// JPEG at quality 90; an existing file of the same name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally
		{
			out.close();
		}
		return file;
	}

	/**
	 * The bitmap turned upright, as the picture's EXIF orientation says
	 */
	public static Bitmap autoRotateBitmap(Context context, Bitmap bitmap, Uri uri) throws IOException
	{
		if (bitmap == null)
		{
			return null;
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		int orientation;
		try
		{
			// A picture with no orientation tag reads as normal.
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} finally
		{
			in.close();
		}
		// Only the three pure rotations are handled; mirrored and transposed orientations map to
		// 0, and the bitmap is returned unchanged.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0)
		{
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new rotated bitmap with filtering; the bitmap passed in is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
