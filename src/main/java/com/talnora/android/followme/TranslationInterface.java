package com.talnora.android.followme;

/**
 * An object whose fields have translations: the value of column in the current language, else value
 */
public interface TranslationInterface
{
	/**
	 * value is both the source text and what comes back when no translation exists.
	 */
	String getTranslation(String column, String value);
}
