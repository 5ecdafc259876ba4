/*
 * Builds a send intent with an HTML body and file attachments and lets the user pick an app
 * through a chooser. Each file becomes a FileProvider content URI, readable by the receiving app
 * through the read-permission flag.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Email
{
	/**
	 * Offers the e-mail apps an HTML message with the files attached
	 */
	public static void startEmailIntentWithAttachments(Activity activity, String subject, String htmlBody, List<File> attachments)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : attachments)
		{
			uris.add(Links.createFileUri(activity, file));
		}
		// More than one attachment needs ACTION_SEND_MULTIPLE with a list stream; zero or one uses
		// ACTION_SEND. The body goes both as rendered text and as raw HTML.
		Intent email = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("text/html")
				.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody)).putExtra(Intent.EXTRA_HTML_TEXT, htmlBody)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (subject != null)
		{
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (uris.size() > 1)
		{
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (uris.size() == 1)
		{
			email.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		activity.startActivity(Intent.createChooser(email, null));
	}
}
