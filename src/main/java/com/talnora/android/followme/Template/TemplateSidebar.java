/*
 * Holds the setup of a detail page's sidebar buttons, renders them through the shared Template and
 * later changes a button through page JavaScript. Callers set the button keys, URL variables and
 * overrides, then call parse. parse fills main.sidebar.button once per shown button, then
 * main.sidebar. Titles come from a fixed pair per key and are localized through the show's
 * captions.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The buttons beside a detail page. Each links to a URL whose {VARIABLES} come from the url
 * variables; the page's Template.toggleSidebarItem changes a button in place.
 */
public class TemplateSidebar extends JavascriptBridge
{
	/**
	 * Each key maps to its untoggled title, then its toggled title; a key missing here uses itself
	 * for both.
	 */
	private static final Map<String, String[]> TITLES = new HashMap<String, String[]>();
	/**
	 * Default URL templates; keys absent here, such as product_rate, render only when given a URL
	 * override.
	 */
	private static final Map<String, String> URLS = new HashMap<String, String>();

	static
	{
		TITLES.put("add_favorite", new String[]{"Add to favorites", "Remove from favorites"});
		TITLES.put("mark_visited", new String[]{"Mark as visited", "Mark as unvisited"});
		TITLES.put("toggle_help", new String[]{"Help", "Help"});
		TITLES.put("product_rate", new String[]{"Rate", "Rate"});
		TITLES.put("rate_speaker", new String[]{"Rate", "Rate"});
		TITLES.put("see_booth", new String[]{"See booth", "See booth"});
		TITLES.put("get_directions", new String[]{"Get directions", "Get directions"});
		TITLES.put("share", new String[]{"Share", "Share"});
		TITLES.put("download", new String[]{"Download", "Download"});
		URLS.put("add_favorite", "{URLSCHEME}://toggleBookmark");
		URLS.put("mark_visited", "{URLSCHEME}://toggleVisit");
		URLS.put("toggle_help", "{URLSCHEME}://help?key=ch_tmpl_{DETAILTYPE}");
		URLS.put("share", "{URLSCHEME}://share?type={DETAILTYPE}&id={SERVERID}");
		URLS.put("download", "{URLSCHEME}://abstractDownload?serverId={SERVERID}");
	}

	private final Template template;
	/**
	 * The order of this list is the order the buttons render in; it stays empty until
	 * setSupportedButtons.
	 */
	private List<String> buttons = Arrays.asList();
	private final Map<String, String> urlVariables = new HashMap<String, String>();
	private final Map<String, String> urlOverrides = new HashMap<String, String>();
	private final Map<String, String> classOverrides = new HashMap<String, String>();
	private final Map<String, String> titleOverrides = new HashMap<String, String>();
	private final Set<String> hidden = new HashSet<String>();

	public TemplateSidebar(Activity activity, Template template, String detailType, WebView webView)
	{
		super(activity, webView);
		this.template = template;
		urlVariables.put("DETAILTYPE", detailType);
	}

	public void setSupportedButtons(String[] keys)
	{
		buttons = Arrays.asList(keys);
	}

	public void setUrlVariable(String name, String value)
	{
		urlVariables.put(name, value);
	}

	public void setUrlOverride(String key, String urlTemplate)
	{
		urlOverrides.put(key, urlTemplate);
	}

	public void addClassOverride(String key, String cssClass)
	{
		classOverrides.put(key, cssClass);
	}

	public void addTitleOverride(String key, String title)
	{
		titleOverrides.put(key, title);
	}

	public void setVisible(String key, boolean visible)
	{
		if (visible)
		{
			hidden.remove(key);
		} else
		{
			hidden.add(key);
		}
	}

	public String getButtonTitle(String key, boolean toggled, String captionContext)
	{
		String[] titles = TITLES.containsKey(key) ? TITLES.get(key) : new String[]{key, key};
		// Index 1 is the toggled title, so toggled mark_visited gives "Mark as unvisited", which
		// is then both the caption key and its default.
		String title = titles[toggled ? 1 : 0];
		return SyncEngine.localizeString(activity, title, title, captionContext);
	}

	/**
	 * Renders the visible buttons into main.sidebar
	 */
	public void parse(String captionContext)
	{
		for (String key : buttons)
		{
			String url = urlOverrides.containsKey(key) ? urlOverrides.get(key) : URLS.get(key);
			// A hidden key, or one with neither an override nor a default URL, is skipped without
			// a trace.
			if (hidden.contains(key) || url == null)
			{
				continue;
			}
			for (Map.Entry<String, String> variable : urlVariables.entrySet())
			{
				// Plain text replacement, with null values as empty. With DETAILTYPE "exhibitor"
				// and SERVERID "42", share becomes "{URLSCHEME}://share?type=exhibitor&id=42"
				// until URLSCHEME is also set; placeholders without a variable stay as written.
				url = url.replace("{" + variable.getKey() + "}", variable.getValue() != null ? variable.getValue() : "");
			}
			String cssClass = classOverrides.get(key);
			template.assign("SIDEBARID", key);
			template.assign("SIDEBARURL", url);
			// A title override wins; otherwise the button counts as toggled only when its class
			// override is exactly "toggled".
			template.assign("SIDEBARTITLE", titleOverrides.containsKey(key) ? titleOverrides.get(key)
					: getButtonTitle(key, "toggled".equals(cssClass), captionContext));
			template.assign("SIDEBARCLASS", cssClass != null ? cssClass : "");
			// Each parse appends one button to the button block's output, so all four variables
			// are assigned before it.
			template.parse("main.sidebar.button");
		}
		// This moves the gathered buttons into the sidebar's output; they reach out() only once
		// the caller parses main.
		template.parse("main.sidebar");
	}

	public void toggleItem(String key, String title, boolean toggled)
	{
		// Key and title go in as quoted string literals and toggled as a bare true or false; the
		// script waits until the template is loaded.
		executeUiJavascript(activity, "Template.toggleSidebarItem(" + escapeParameter(key) + ", " + toggled + ", " + escapeParameter(title) + ")");
	}

	public void toggleButton(String key, boolean toggled, String captionContext)
	{
		toggleItem(key, getButtonTitle(key, toggled, captionContext), toggled);
	}
}
