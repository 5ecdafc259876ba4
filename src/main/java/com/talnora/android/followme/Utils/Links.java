package com.talnora.android.followme.Utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.HashMap;

public final class Links
{
	/**
	 * A content URI other apps may be granted to read the app's file through
	 */
	public static Uri createFileUri(Context context, File file)
	{
		// The authority must match a provider declared as the package name plus ".fileprovider"; a
		// file outside its configured paths throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public static HashMap<String, String> getUriParameters(Context context, Uri uri)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames())
		{
			// A repeated parameter keeps only its first value.
			parameters.put(name, uri.getQueryParameter(name));
		}
		return parameters;
	}
}
