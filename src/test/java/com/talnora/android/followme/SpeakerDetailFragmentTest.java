/*
 * Tests the speaker detail page reached through deep links in the launched app. Each open routes a
 * link from the top fragment, follows the activities it starts, and checks that the top fragment
 * is a SpeakerDetailFragment. The checks are on the HTML given to its web view: which parts appear
 * for speakers S1, S2 and S3, their order, and an empty page with no dialog for an unknown
 * speaker.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerDetailFragmentTest extends AppTest
{
	@Before
	public void setUp() throws Exception
	{
		app.launch("");
	}

	private String open(String link) throws Exception
	{
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse(link), app.topFragment());
		app.follow();
		assertTrue(app.topFragment() instanceof SpeakerDetailFragment);
		return app.pageHtml();
	}

	@Test
	public void aSpeakerWithEveryPartShowsThemAll() throws Exception
	{
		String html = open("ieee-photonics://speaker?speaker=S1");
		// The bar title comes from the speaker's data and differs between S1 and S2.
		assertEquals("Keynote", ((GenericFragment) app.topFragment()).defaultBar.getTitle());
		assertTrue(html.contains("<h1>Dr. Maya Lindqvist</h1>"));
		assertTrue(html.contains("<h2>Chief Scientist</h2>") && html.contains("<h2>Lumen Labs</h2>"));
		assertTrue(html.contains("/files/speaker1.png"));
		assertTrue(html.contains("href=\"https://twitter.com/mlindqvist\""));
		assertTrue(html.contains("href=\"mailto:maya@example.org\"") && html.contains("href=\"tel://+1 555 0100\""));
		assertTrue(html.contains("<td class=\"name\">Lab</td><td>Integrated Photonics Group</td>"));
		assertFalse(html.contains("Gruppe Photonik"));
		assertTrue(html.contains("Maya leads the photonic integration group.<br>She holds 40 patents."));
		assertTrue(html.contains("Shareholder of Lumen Labs."));
		// Only event E1 is expected to be linked for S1; E5 must not be.
		assertTrue(html.contains("href=\"ieee-photonics://event?event=E1\"") && !html.contains("event=E5"));
		assertFalse(html.contains("Related Abstracts"));
		assertFalse(html.contains("rate_speaker"));
	}

	@Test
	public void optionalPartsAppearOnlyWhenTheSpeakerHasThem() throws Exception
	{
		String html = open("speaker://S2");
		assertEquals("Chair", ((GenericFragment) app.topFragment()).defaultBar.getTitle());
		assertTrue(html.contains("href=\"ieee-photonics://survey?survey=SV1&otherId=S2\""));
		assertTrue(html.contains("href=\"abstract://A1\""));
		assertFalse(html.contains("<img class=\"detail\""));
		assertFalse(html.contains("Disclosures"));

		html = open("speaker://S3");
		assertTrue(html.contains("section-custom") && html.contains("Meet the Exhibitor team after the talk."));
		// For S3, the custom section comes before Related Abstracts.
		assertTrue(html.indexOf("Meet the Exhibitor") < html.indexOf("Related Abstracts"));
		assertFalse(html.contains("About"));

		// An unknown id yields an empty page, and no dialog is shown.
		assertEquals("", open("speaker://NOPE"));
		assertNull(Start.dialog());
	}
}
