/*
 * Robolectric tests of BooleanSearch: how a search string becomes an SQL condition built from a
 * per-term template, how text is scored against it, and how the AND word can come from the show's
 * captions.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BooleanSearchTest
{
	private static BooleanSearch search(Context context, String query)
	{
		BooleanSearch search = new BooleanSearch(context);
		search.setSearchString(query);
		return search;
	}

	@Test
	public void operatorsAndPhrasesBuildTheQuery()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Each term replaces [[@]] in the template; operators match in any case, and NOT turns
		// into AND NOT.
		assertEquals("title LIKE '%laser%' AND title LIKE '%fiber%' AND NOT title LIKE '%cable%'",
				search(context, "laser and fiber NOT cable").getQuery("title LIKE '%[[@]]%'"));
		BooleanSearch phrase = search(context, "\"optical fiber\" o'neil");
		// A quoted phrase stays one term, and a single quote inside a term is doubled.
		assertEquals("name = 'optical fiber' OR name = 'o''neil'", phrase.getQuery("name = '[[@]]'"));
		assertEquals(2, phrase.getSearchTerms().size());
		// | works as OR, a trailing operator is dropped, and terms with no operator between them
		// are joined by OR.
		assertEquals("t = 'a' OR t = 'b'", search(context, "a | b &").getQuery("t = '[[@]]'").trim());
		assertEquals("t = '[[1]]' OR t = 'fiber'", search(context, "[[1]] fiber").getQuery("t = '[[@]]'"));
		assertEquals("t = 'laser'", search(context, "laser AND NOT").getQuery("t = '[[@]]'").trim());
		assertEquals("t = 'laser' OR t = 'fiber'", search(context, "and laser fiber").getQuery("t = '[[@]]'"));
	}

	@Test
	public void scoresRequiredOptionalAndExcludedTerms()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(100, search(context, "laser").score("Laser", 100), 1e-9);
		// "laser" is 5 of the 11 characters of "laser diode": a match on the first word scores 50
		// + 5/11 × 50 ≈ 72.7, and a match on the second word scores half that, ≈ 36.4.
		assertEquals(50 + 5.0 / 11 * 50, search(context, "laser").score("laser diode", 100), 1e-9);
		assertEquals(25 + 5.0 / 11 * 25, search(context, "diode").score("laser diode", 100), 1e-9);
		assertEquals(0, search(context, "laser AND fiber").score("laser diode", 100), 1e-9);
		assertEquals(0, search(context, "laser AND NOT diode").score("laser diode", 100), 1e-9);
		assertEquals(50, search(context, "laser OR fiber").score("laser", 100), 1e-9);
		assertEquals(0, search(context, "laser").score(null, 100), 1e-9);
	}

	@Test
	public void localizedOperatorsComeFromTheShowCaptions() throws Exception
	{
		Context context = ShowFixture.openBundledShow();
		SyncEngine.getShowRecord(context).getJSONObject("captions").put("BooleanSearchAnd", "UND");
		// Once the caption is UND, "und" is the AND operator and "and" becomes a plain third term.
		assertEquals("[[0]] AND [[1]]", search(context, "laser und fiber").queryTemplate);
		assertEquals("[[0]] OR [[1]] OR [[2]]", search(context, "laser and fiber").queryTemplate);
	}
}
