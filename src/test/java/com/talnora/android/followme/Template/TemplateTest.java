/*
 * Tests Template's nested blocks, which are marked with BEGIN and END comments and addressed by
 * dotted paths. assign sets variables, and parse renders a block and appends the result to its
 * parent. Parsing a parent takes up the output its children have gathered, and out returns
 * everything main has produced. TemplateSidebar is also tested: it fills a button block with ids,
 * URLs, titles and classes.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest
{
	/**
	 * main holds a title, a list of items, and two sibling blocks called first and second.
	 */
	private static final String TEXT = "<!-- BEGIN: main -->[{TITLE}|<!-- BEGIN: list --><ul><!-- BEGIN: item --><li>{NAME}{MISSING}</li><!-- END: item --></ul><!-- END: list -->"
			+ "|<!-- BEGIN: first -->1{NAME}<!-- END: first --><!-- BEGIN: second -->2{NAME}<!-- END: second -->]<!-- END: main -->";

	@Test
	public void repeatedParsesBuildListsThatTheParentConsumes()
	{
		Template t = new Template(TEXT);
		t.assign("TITLE", "People");
		t.assign("NAME", "Ann");
		t.parse("main.list.item");
		t.assign("NAME", "Bo");
		// Each parse of item appends another li, so one list parse takes up both Ann and Bo.
		t.parse("main.list.item");
		t.parse("main.list");
		// The second list parse finds no items left and yields an empty ul.
		t.parse("main.list");
		t.parse("main.nothing");
		t.assign("NAME", null);
		// NAME is null, so second and first render just "2" and "1", but the output is "12":
		// sibling blocks keep template order, not parse order.
		t.parse("main.second");
		t.parse("main.first");
		t.parse("main");
		assertEquals("[People|<ul><li>Ann</li><li>Bo</li></ul><ul></ul>|12]", t.out());
		// Parsing main again appends "[People||]": the title still holds, while the list and
		// sibling output were taken up by the first parse.
		t.parse("main");
		assertEquals("[People|<ul><li>Ann</li><li>Bo</li></ul><ul></ul>|12][People||]", t.out());
	}

	@Test
	public void sidebarButtonsFillTheirUrlVariables()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Template t = new Template("<!-- BEGIN: main --><!-- BEGIN: sidebar --><!-- BEGIN: button -->({SIDEBARID}|{SIDEBARURL}|{SIDEBARTITLE}|{SIDEBARCLASS})<!-- END: button --><!-- END: sidebar --><!-- END: main -->");
		TemplateSidebar sidebar = new TemplateSidebar(activity, t, "product", null);
		sidebar.setSupportedButtons(new String[]{"add_favorite", "product_rate", "see_booth", "share", "toggle_help"});
		// URL variables fill the placeholders in each button URL, including the override set for
		// product_rate.
		sidebar.setUrlVariable("URLSCHEME", "ieee-photonics");
		sidebar.setUrlVariable("SERVERID", "P1");
		sidebar.setUrlVariable("SURVEYID", "s1");
		sidebar.setUrlVariable("OTHERID", "42");
		sidebar.setUrlOverride("product_rate", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
		sidebar.addClassOverride("add_favorite", "toggled");
		// toggle_help is hidden, and see_booth produces no button in this setup, so three buttons
		// remain.
		sidebar.setVisible("toggle_help", false);
		sidebar.parse("Products");
		t.parse("main");
		assertEquals("(add_favorite|ieee-photonics://toggleBookmark|Remove from favorites|toggled)"
				+ "(product_rate|ieee-photonics://survey?survey=s1&otherId=42|Rate|)"
				+ "(share|ieee-photonics://share?type=product&id=P1|Share|)", t.out());
		// escapeParameter wraps the text in double quotes and escapes the quotes inside with a
		// backslash; null gives two quotes.
		assertEquals("\"say \\\"hi\\\"\"", sidebar.escapeParameter("say \"hi\""));
		assertEquals("\"\"", sidebar.escapeParameter(null));
	}
}
