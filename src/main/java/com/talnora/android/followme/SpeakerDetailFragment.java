/*
 * Builds a speaker's detail page as HTML and shows it in the fragment's WebView.
 * handleSpeakerAction creates the fragment and stores the speaker id as its "id" argument.
 * onActivityCreated then starts InitializeSpeakerDetailTask. On a background thread the task loads
 * the speaker, survey id and language into fields, sets the action bar title from the speaker's
 * types, and fills a Template. The sections come either from the speaker's custom_detail JSON list
 * or from a fixed sequence, and a theme block is appended at the end. onPostExecute loads the
 * resulting HTML into webView and notifies the sidebar, which parseInfo creates while the template
 * is being filled.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AttributeConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerDetailFragment extends FMTemplateFragment implements TranslationInterface {
	
	public static final String TAG = "SpeakerDetailFragment";
	public static final String CAPTION_CONTEXT = "Speakers";
	/**
	 * Buttons handed to the sidebar in parseInfo; rate_speaker is hidden there whenever no survey
	 * id was found.
	 */
	public static final String[] SIDEBAR_BUTTONS = new String[]{
		"rate_speaker",
		"toggle_help"
	};
	
	private Speaker speaker;
	/**
	 * Starts empty; doInBackground fills it from the speaker's own survey_id attribute or the
	 * show-wide speaker_survey_id. An empty value hides rate_speaker and adds the "simple" body
	 * class.
	 */
	private String speakerSurveyId = "";
	/**
	 * Set at the start of doInBackground, before any getTranslation call or the custom_detail
	 * locale lookup reads it.
	 */
	private String language;
	/**
	 * Assigned in parseInfo on the background thread and read in onPostExecute on the UI thread.
	 */
	private TemplateSidebar sidebar;
	
	/**
	 * Only the "speaker" entry of parsedUrl is used; it becomes the "id" argument that
	 * doInBackground later looks up as speakers.serverId.
	 */
	public static SpeakerDetailFragment handleSpeakerAction(Activity activity, Map<String, String> parsedUrl,
		Fragment parent) {
		
		SpeakerDetailFragment frag = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", parsedUrl.get("speaker"));
		frag.setArguments(args);
		
		return frag;
	}
	
	public SpeakerDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	/**
	 * The timed action is named here; its id is only known once the background task has loaded the
	 * speaker and called setTimedId.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speaker Detail");
		init();
	}

	/**
	 * Runs after the WebView finishes loading the generated page, so the help trigger fires
	 * against rendered content.
	 */
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_speaker");
	}
	
	private void init() {
		new InitializeSpeakerDetailTask().execute();
	}
	
	/**
	 * Looks up a per-speaker translation of key in the current language, falling back to def. It
	 * dereferences speaker, so it may only run after doInBackground has loaded one.
	 */
	public String getTranslation(String key, String def) {
		return Translation.getTranslation(activity, key, def, language, speaker.serverId);
	}
	
	private void parseContactField(Template tmpl, String url, String name, String translationKey) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		
		tmpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
		tmpl.assign("BTNURL", url);
		tmpl.assign("VALUE", getTranslation(translationKey, url));
		
		tmpl.parse("main.content.section.item.table.link_table_row");
	}
	
	/**
	 * The theme block is emitted only when features has a non-empty themeSettings object and
	 * themeBlock has content. A JSONException, such as a missing "features" object, is printed and
	 * the template is returned as it was.
	 */
	private Template parseTheme(Template tmpl) {
		try {
			JSONObject showJson = SyncEngine.getShowRecord(activity);
			JSONObject features = showJson.getJSONObject("features");
			JSONObject themeSettings = null;
			if(features.has("themeSettings")) {
				themeSettings = features.getJSONObject("themeSettings");
			}
			if(features.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
				JSONObject themeBlock = features.getJSONObject("themeBlock");
				if(themeBlock.has("content")) {
					tmpl.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					tmpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tmpl;
	}
	
	private class InitializeSpeakerDetailTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Lists abstracts linked to the speaker through abstractAuthors, dropping those with
		 * embargoType 'all' that are embargoed. They are sorted by upper-cased sortText, or by
		 * name when sortText is null; columns are 0 name, 1 embargoDate, 2 serverId.
		 */
		private static final String ABSTRACT_QUERY =
			"SELECT a.name, a.embargoDate, a.serverId FROM abstracts a, abstractAuthors aa " +
			"WHERE a.serverId = aa.abstractId AND aa.speakerId = ? " +
				"AND NOT (a.embargoType = 'all' AND a.isEmbargoed == 1) " +
				"ORDER BY coalesce(upper(sortText),upper(name))";
		
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			showLoadingDialog();
		}
		
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			language = SyncEngine.getLanguage(activity);
			
			try {
			// A failed load is reported silently and leaves speaker null, which takes the
			// empty-page return below.
			speaker = CoreAppsDatabase.getInstance(activity).load(
				Speaker.class,
				"speakers.serverId = ?",
				new String[]{args.getString("id")});
			}
			catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			if (speaker == null) {
				// No such speaker: the page stays empty
				return "";
			}
			setTimedId(speaker.serverId);
			
			// A survey_id attribute stored on the speaker takes precedence over the show record's
			// default.
			QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND value IS NOT NULL AND " +
				"objectType = 'speaker'", new String[]{speaker.serverId, "survey_id"});
			if (qr.moveToFirst()) {
				speakerSurveyId = qr.getString(0);
			}
			else {
				speakerSurveyId = SyncEngine.getShowRecord(activity).optString("speaker_survey_id", "");
			}
			
			String type = "";
			// One row gives a capitalized, localized type, e.g. "chair" becomes "Chair". Several
			// rows are joined with " & ", e.g. "Chair & Panelist". No rows, a null single row, or
			// an empty join yields null and the generic "Speaker" title.
			qr = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[]{speaker.serverId});
			if(qr.getCount() == 1) {
				qr.moveToFirst();
				String s = null;
				if (!qr.isNull(0)){
					s = qr.getString(0).substring( 0, 1 ).toUpperCase() + qr.getString(0).substring( 1 );
					type = SyncEngine.localizeString(activity, s, s, CAPTION_CONTEXT);
				} else {
					type = null;
				}
			}
			else if(qr.getCount() > 1) {
				// The cursor starts before the first row here, so moveToNext visits every row,
				// including the first.
				while(qr.moveToNext()) {
					if (!qr.isNull(0)){
						type += SyncEngine.localizeString(activity, qr.getString(0).substring( 0, 1 ).toUpperCase() + qr.getString(0).substring( 1 ), qr.getString(0).substring( 0, 1 ).toUpperCase() + qr.getString(0).substring( 1 ), CAPTION_CONTEXT);
						if(qr.getPosition() != qr.getCount()-1) {
							type += " & ";
						}
					} 
				}
				if (type.length() <= 0){
					type = null;
				}
			} else {
				type = null;
			}
			if (type != null) {
				setActionBarTitle(type);
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
			}
			
			// The template is fetched for the Speakers context and this speaker's serverId.
			Template tmpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, speaker.serverId);
			if (speakerSurveyId != null && !speakerSurveyId.isEmpty()) {
				tmpl.assign("TMPLBODYCLASS", "no_bg");
			} else {
				tmpl.assign("TMPLBODYCLASS", "no_bg simple");
			}
			tmpl.assign("SECTIONHEADERCLASS", "header");
			tmpl.assign("DETAILTYPE", "speaker");
			
			//custom detail
			qr = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1",
				new String[]{speaker.serverId, language});
			// Uses the first non-null custom_detail attribute whose locale matches the language or
			// is empty. If that JSON fails to parse, the default section order is used instead.
			if(qr.moveToFirst()) {
				JSONArray customDetail = null;
				try {
					String json = qr.getString(0);
					if(json != null) {
						customDetail = new JSONArray(json);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				if(customDetail != null) {
					parseCustomDetail(tmpl, customDetail);
				} else {
					parseDefaultDetail(tmpl);
				}
			} else {
				parseDefaultDetail(tmpl);
			}
			
			// Closes the content block only after every section has been parsed into it.
			tmpl.parse("main.content");
			
			// The theme block follows the content block; finishParsingTemplate turns the template
			// into the HTML string passed to onPostExecute.
			tmpl = parseTheme(tmpl);
			return finishParsingTemplate(tmpl);
		}
		
		public void onPostExecute(String templateOutput) {
			// webView can be null when the view is gone by the time the task finishes, and then
			// nothing is loaded.
			if (webView == null) return;
			
			try {
				webView.loadDataWithBaseURL(null, templateOutput, "text/html", "UTF-8", null);
				// The page's scripts reach GenericJavascriptInterface under the name "Android";
				// any failure here is reported silently.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				sidebar.setTemplateLoaded(activity);
			} catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
		}
		
		/**
		 * Sections render in array order, and names that match no branch add nothing. After each
		 * section the section-level variables are blanked so a class set by one section does not
		 * leak into the next. An exception skips only that section.
		 */
		private void parseCustomDetail(Template tmpl, JSONArray sections) {
			for(int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.optJSONObject(i);
				String name = section.optString("name");
				try {
					if(name.equals("Info")) {
						parseInfo(tmpl);
					} else if(name.equals("Contact")) {
						parseContact(tmpl);
					} else if(name.equals("Disclosures")) {
						parseDisclosures(tmpl);
					} else if(name.equals("Events")) {
						parseEvents(tmpl);
					} else if(name.equals("Abstracts")) {
						parseAbstracts(tmpl);
					} else if(name.equals("Custom")) {
						parseCustomSection(tmpl, section);
					}
					tmpl.assign("SECTIONCLASS", "");
					tmpl.assign("SECTIONHEADERCLASS", "");
					tmpl.assign("TABNAME", "");
					tmpl.assign("SECTIONID", "");
					tmpl.assign("BTNCLASS", "");
					tmpl.assign("LISTCLASS", "");
					tmpl.assign("ITEMCLASS", "");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Fixed section order used when the speaker has no usable custom_detail.
		 */
		private void parseDefaultDetail(Template tmpl) {
			parseInfo(tmpl);
			parseContact(tmpl);
			parseDisclosures(tmpl);
			parseEvents(tmpl);
			parseAbstracts(tmpl);
		}
		
		/**
		 * Builds the header section from the sidebar, image, name, title and company. Each part
		 * has its own try block so one failure does not drop the others.
		 */
		private void parseInfo(Template tmpl) {
			try {
				sidebar = new TemplateSidebar(activity, tmpl, "speaker", webView);
				sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
				sidebar.setUrlVariable("SERVERID", speaker.serverId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				if (speakerSurveyId != null && !speakerSurveyId.isEmpty()) {
					sidebar.setUrlVariable("SURVEYID", speakerSurveyId);
					sidebar.setUrlVariable("OTHERID", speaker.serverId);
					// With survey id "42" and serverId "7" this link resolves to
					// "{URLSCHEME}://survey?survey=42&otherId=7", after the scheme placeholder is
					// filled.
					sidebar.setUrlOverride(
						"rate_speaker",
						"{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
				} else {
					sidebar.setVisible("rate_speaker", false);
				}
				sidebar.parse(CAPTION_CONTEXT);
			} catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			try {
				if (speaker.imageUrl != null && speaker.imageUrl.trim().length() > 0){
					// Prefers a locally cached copy of the image; otherwise caching is started and
					// the remote URL is used for this render.
					Uri u = ImageCaching.localURLForURL(activity, speaker.imageUrl, false);
					if (u != null){
						tmpl.assign("IMAGEURL", u.toString());
						tmpl.parse("main.content.section.item.image");
						tmpl.parse("main.content.section.item");
					} else {
						ImageCaching.cacheURL(activity, speaker.imageUrl, null);
						tmpl.assign("IMAGEURL", speaker.imageUrl);
						tmpl.parse("main.content.section.item.image");
						tmpl.parse("main.content.section.item");
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			try {
				tmpl.assign("TEXT", speaker.name);
				tmpl.parse("main.content.section.item.title");
				tmpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// Title
			try {
				// A blank title counts as null, so the heading appears only if a real title or a
				// translation exists.
				String title = null;
				if (speaker.title != null && speaker.title.trim().length() > 0) {
					title = speaker.title;
				}
				title = getTranslation("title", title);
				
				if (title != null) {
					tmpl.assign("TEXT", title);
					tmpl.parse("main.content.section.item.heading");
					tmpl.parse("main.content.section.item");
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// Company
			try {
				String company = null;
				if (speaker.company != null && speaker.company.trim().length() > 0) {
					company = speaker.company;
				}
				company = getTranslation("company", company);
				
				if (company != null) {
					tmpl.assign("TEXT", company);
					tmpl.parse("main.content.section.item.heading");
					tmpl.parse("main.content.section.item");
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			tmpl.assign("SECTIONCLASS", "section-header");
			tmpl.assign("SECTIONHEADERCLASS", "header");
			tmpl.parse("main.content.section");
		}
		
		/**
		 * itemAdded tracks rows for the contact table, while sectionAdded also covers the bio. The
		 * section is emitted only if one of them produced output.
		 */
		private void parseContact(Template tmpl) {
			
			boolean itemAdded = false;
			boolean sectionAdded = false;
			
			// Twitter
			try {
				if (speaker.twitter != null && speaker.twitter.trim().length() > 0) {
					if (!(speaker.twitter.contains("twitter.com/"))) {
						speaker.twitter = "https://twitter.com/" + speaker.twitter;
					}
					else if (!(speaker.twitter.contains("://"))) {
						speaker.twitter = "https://" + speaker.twitter;
					}
					tmpl.assign("NAME", SyncEngine.localizeString(activity, "Twitter", "Twitter", CAPTION_CONTEXT));
					tmpl.assign("BTNURL", speaker.twitter);
					tmpl.assign("VALUE", getTranslation("twitter", speaker.twitter));
					tmpl.parse("main.content.section.item.table.link_table_row");
					sectionAdded = true;
					itemAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Linkedin 
			try {
				if (speaker.linkedIn != null && speaker.linkedIn.trim().length() > 0) {
					parseContactField(tmpl, speaker.linkedIn, "LinkedIn", "linkedin");
					sectionAdded = true;
					itemAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Facebook
			try {
				if (speaker.facebook != null && speaker.facebook.trim().length() > 0) {
					parseContactField(tmpl, speaker.facebook, "Facebook", "facebook");
					itemAdded = true;
					sectionAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Website
			try {
				if (speaker.website != null && speaker.website.trim().length() > 0) {
					parseContactField(tmpl, speaker.website, "Website", "website");
					itemAdded = true;
					sectionAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// E-mail
			try {
				if (speaker.email != null && speaker.email.trim().length() > 0) {
					// The address is linked through mailto: and shown untranslated.
					String s = "mailto:"+ speaker.email;
					tmpl.assign("NAME", SyncEngine.localizeString(activity, "Email", "Email", CAPTION_CONTEXT));
					tmpl.assign("BTNURL", s);
					tmpl.assign("VALUE", speaker.email);
					tmpl.parse("main.content.section.item.table.link_table_row");
					itemAdded = true;
					sectionAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Phone
			try {
				if (speaker.phone != null && speaker.phone.trim().length() > 0) {
					String s = "tel://"+ speaker.phone;
					tmpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
					tmpl.assign("BTNURL", s);
					tmpl.assign("VALUE", speaker.phone);
					tmpl.parse("main.content.section.item.table.link_table_row");
					itemAdded = true;
					sectionAdded = true;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			try{
				// Remaining speaker attributes become plain name/value rows without links; blank
				// values are skipped.
				List<ObjectAttribute> attributes = AttributeConveniences.getAttributes(activity, "speaker", speaker.serverId);
				if (attributes.size() > 0){
					for( ObjectAttribute oa : attributes ) {
						if (oa.value != null && oa.value.trim().length() > 0) {
							tmpl.assign("NAME", SyncEngine.localizeString(activity, oa.name, oa.name, CAPTION_CONTEXT));
							tmpl.assign("VALUE", oa.value);
							tmpl.parse("main.content.section.item.table.table_row");
							itemAdded = true;
							sectionAdded = true;
						}
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Parse the table
			if (itemAdded){
				// The table is wrapped only when at least one row was parsed into it.
				try{
					tmpl.parse("main.content.section.item.table");
					tmpl.parse("main.content.section.item");
				}
				catch (Exception e){
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
			
			// Bio
			try {
				// The translated bio replaces speaker.bio and is converted from plain text to HTML
				// before display.
				speaker.bio = getTranslation("bio", speaker.bio);
				if (speaker.bio != null && speaker.bio.trim().length() > 0) {
					tmpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
					tmpl.parse("main.content.section.item.heading");
					tmpl.assign("TEXT", Html.convertPlainTextToHtml(activity, speaker.bio, 14));
					tmpl.parse("main.content.section.item.paragraph");
					tmpl.parse("main.content.section.item");
					sectionAdded = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Parse section if any items found
			if (sectionAdded){
				tmpl.assign("SECTIONCLASS", "section-about");
				tmpl.assign("SECTIONHEADERCLASS", "");
				tmpl.parse("main.content.section");
			}
		}
		private void parseDisclosures(Template tmpl) {
			try {
				// Disclosures
				speaker.disclosures = getTranslation("disclosures", speaker.disclosures);
				if (speaker.disclosures != null && speaker.disclosures.trim().length() > 0) {
					tmpl.assign("SECTIONCLASS", "section-about");
					tmpl.assign("SECTIONHEADERCLASS", "");
					tmpl.assign("TEXT", SyncEngine.localizeString(activity, "Disclosures", "Disclosures", CAPTION_CONTEXT));
					tmpl.parse("main.content.section.item.heading");
					tmpl.assign("TEXT", Html.convertPlainTextToHtml(activity, speaker.disclosures, 14));
					tmpl.parse("main.content.section.item.paragraph");
					tmpl.parse("main.content.section.item");
					tmpl.parse("main.content.section");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		private void parseEvents(Template tmpl) {
			try {
				// Joins events to this speaker through eventSpeakers, skips unlisted events and
				// orders them by date.
				QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT events.serverId, events.title, events.date, eventSpeakers.role FROM events INNER JOIN eventSpeakers ON events.serverId = eventSpeakers.eventId WHERE eventSpeakers.speakerId = ? AND events.unlisted <> 1 ORDER BY events.date", new String[]{speaker.serverId});
				SimpleDateFormat sdf = Temporal.getDateTimeFormat(activity);
				sdf.setTimeZone(FMDatabase.getTimeZone(activity));
				if(qr.getCount() > 0) {
					tmpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Sessions", "Related Sessions", CAPTION_CONTEXT));
					tmpl.parse("main.content.section.item.heading");
					tmpl.parse("main.content.section.item");
					while(qr.moveToNext()) {
						// Dates are stored in seconds and scaled to milliseconds for Date, e.g. 60
						// becomes 60000. They are formatted in the database's time zone after the
						// translated event title.
						tmpl.assign("LINEONE", Translation.getTranslation(activity, "title", qr.getString(1), language, qr.getString(0))+" @ "+sdf.format(new Date(qr.getLong(2)*1000)));
						tmpl.parse("main.content.section.item.list.list_item.lineone");
						if(!qr.isNull(3) && qr.getString(3).length() > 0) {
							// Shows the speaker's role in the session, or the localized "Speaker"
							// when the role is null or empty.
							tmpl.assign("LINETWO", qr.getString(3));
						} else {
							tmpl.assign("LINETWO", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
						}
						tmpl.parse("main.content.section.item.list.list_item.linetwo");
						// Each row links to its event through the app's own URL scheme.
						tmpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://event?event="+qr.getString(0));
						tmpl.parse("main.content.section.item.list.list_item");
					}
					tmpl.parse("main.content.section.item.list");
					tmpl.parse("main.content.section.item");
					tmpl.assign("SECTIONCLASS", "section-about");
					tmpl.assign("SECTIONHEADERCLASS", "");
					tmpl.parse("main.content.section");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		private void parseAbstracts(Template tmpl) {
			try{
				//Abstracts
				QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
					ABSTRACT_QUERY,
					new String[]{ speaker.serverId });
				if (qr.getCount() > 0){
					tmpl.assign("SECTIONHEADERCLASS", "");
					tmpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Abstracts", "Related Abstracts", CAPTION_CONTEXT));
					tmpl.parse("main.content.section.item.heading");
					
					while(qr.moveToNext()) {
						tmpl.assign("ITEMURL", "abstract://"+qr.getString(2));
						tmpl.assign("LINEONE", qr.getString(0));
						tmpl.parse("main.content.section.item.list.list_item.lineone");
						tmpl.parse("main.content.section.item.list.list_item");
					}
					
					tmpl.parse("main.content.section.item.list");
					tmpl.parse("main.content.section.item");
					tmpl.assign("SECTIONCLASS", "section-abstracts");
					tmpl.parse("main.content.section");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		private void parseCustomSection(Template tmpl, JSONObject section) {
			if(section == null) return;
			// The section's contents are localized, then resource references and variables are
			// replaced, and the result is inserted as raw HTML. Its section classes, tab name and
			// id come from the JSON and are blanked again by parseCustomDetail.
			String contents = SyncEngine.localizeTemplate(activity, section.optString("contents"), CAPTION_CONTEXT);
			tmpl.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, contents, null));
			tmpl.assign("SECTIONCLASS", section.optString("sectionClass"));
			tmpl.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
			tmpl.assign("TABNAME", section.optString("tabName"));
			tmpl.assign("SECTIONID", section.optString("sectionId"));
			tmpl.parse("main.content.section.item.raw");
			tmpl.parse("main.content.section.item");
			tmpl.parse("main.content.section");
		}
	}
}
