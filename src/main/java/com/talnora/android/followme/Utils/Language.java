package com.talnora.android.followme.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Language
{
	/**
	 * The distinct words of a text, in lower case, without punctuation
	 */
	public static Set<String> words(String text)
	{
		Set<String> words = new HashSet<String>();
		if (text != null)
		{
			// Splits on anything but letters and digits of any script, so "it's" gives "it" and
			// "s". The root locale keeps lower-casing the same on every device.
			for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			{
				if (word.length() > 0)
				{
					words.add(word);
				}
			}
		}
		return words;
	}
}
