/*
 * Turns plain text into HTML: the text is escaped first, then web, e-mail and phone matches are
 * wrapped in anchors according to a Linkify mask, and finally newlines become br tags.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Html
{
	/**
	 * A match stops at whitespace or '<'. Matching runs on the escaped text, so an '&' in an
	 * address appears as &amp; in the href, which a browser reads back as '&'.
	 */
	private static final Pattern URL = Pattern.compile("\\b(https?://[^\\s<]+|www\\.[^\\s<]+)");
	private static final Pattern EMAIL = Pattern.compile("\\b[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+\\b");
	private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d ()-]{6,}\\d");

	public static String convertPlainTextToHtml(Context context, String text)
	{
		return convertPlainTextToHtml(context, text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}

	/**
	 * Plain text as HTML: escaped, with line breaks, and with the links that the Linkify mask
	 * names (web addresses, e-mail addresses, phone numbers) made clickable
	 */
	public static String convertPlainTextToHtml(Context context, String text, int linkify)
	{
		if (text == null)
		{
			return "";
		}
		String html = TextUtils.htmlEncode(text);
		if ((linkify & Linkify.WEB_URLS) != 0)
		{
			html = link(html, URL, "");
		}
		if ((linkify & Linkify.EMAIL_ADDRESSES) != 0)
		{
			html = link(html, EMAIL, "mailto:");
		}
		if ((linkify & Linkify.PHONE_NUMBERS) != 0)
		{
			html = link(html, PHONE, "tel:");
		}
		// CRLF is replaced before lone LF, so a Windows line break gives one br, not two.
		return html.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	private static String link(String html, Pattern pattern, String prefix)
	{
		Matcher m = pattern.matcher(html);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			String target = prefix + (m.group().startsWith("www.") ? "http://" : "") + m.group();
			// quoteReplacement keeps '$' and '\' in the matched text from being read as group
			// references.
			m.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + target + "\">" + m.group() + "</a>"));
		}
		m.appendTail(out);
		return out.toString();
	}
}
