package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The show's page templates, in the app's assets under templates/
 */
public class FMTemplateTheme
{
	private static final String DEFAULT_TEMPLATE = "detail";

	public static Template getTemplate(Context context, String captionContext, String templateName, String objectId)
	{
		return getTemplate(context, captionContext, templateName, objectId, true);
	}

	/**
	 * The template, localized for the caption context; with fallbackToDefault unset, null when
	 * the show has no template of that name
	 */
	public static Template getTemplate(Context context, String captionContext, String templateName, String objectId, boolean fallbackToDefault)
	{
		// A null name means the default template.
		String html = read(context, templateName != null ? templateName : DEFAULT_TEMPLATE);
		if (html == null && fallbackToDefault)
		{
			html = read(context, DEFAULT_TEMPLATE);
		}
		if (html == null)
		{
			return null;
		}
		// The template is localized first, and then the placeholders are filled.
		return new Template(replaceResourceAndVariables(context, SyncEngine.localizeTemplate(context, html, captionContext), null));
	}

	private static String read(Context context, String name)
	{
		try
		{
			InputStream in = context.getAssets().open("templates/" + name + ".html");
			try
			{
				// "\\A" reads the whole stream as one token; the stream is closed even if reading
				// fails.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Points [[resource:name]] at the theme's files and fills the show's [[URLSCHEME]] and
	 * [[SHOWNAME]]
	 */
	public static String replaceResourceAndVariables(Context context, String html, Object extra)
	{
		return html.replaceAll("\\[\\[resource:([^\\]]+)\\]\\]", "file:///android_asset/templates/$1")
				.replace("[[URLSCHEME]]", SyncEngine.urlscheme(context))
				.replace("[[SHOWNAME]]", SyncEngine.getShowName(context));
	}
}
