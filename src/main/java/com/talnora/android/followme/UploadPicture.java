/*
 * Shows a long toast with the localized text for a picture too large to upload, with English as
 * the fallback.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.widget.Toast;

public class UploadPicture
{
	public static void showPictureTooLargeToast(Activity activity)
	{
		Toast.makeText(activity, SyncEngine.localizeString(activity, "pictureTooLarge", "The picture is too large to upload."), Toast.LENGTH_LONG).show();
	}
}
