/*
 * Renders one abstract's detail page in a WebView and handles the actions on that page: favorites,
 * the visited mark, opening or downloading the full paper, and filling in the body on demand.
 * onActivityCreated reads the language, registers a local broadcast receiver and starts
 * InitializeAbstractTask. That task loads the shared field abs, builds the sidebar, fills template
 * sections from a per-abstract "custom_detail" JSON list or in a fixed default order, and hands
 * the HTML to the WebView. Page taps arrive through shouldOverrideUrlLoading and reach the toggle
 * and paper handlers, some only after a feature unlock. While started, the fragment is a download
 * listener that updates the page's download button through JavaScript.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Translation;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the download listener so that downloadsChanged can keep the full-paper button in step
 * with the userDownloads table.
 */
public class AbstractDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener {

	public static final String CAPTION_CONTEXT = "Abstracts";
	public static final String TAG = "AbstractDetailFragment";
	/**
	 * Button ids passed to sidebar.setSupportedButtons; "add_favorite" and "mark_visited" are the
	 * ids that the bookmark and visit toggles later update by name.
	 */
	public static final String[] SIDEBAR_BUTTONS = new String[] {
		"add_favorite",
		"mark_visited",
		"toggle_help"
	};

	/**
	 * Loaded on a background thread by InitializeAbstractTask; null until that finishes, and stays
	 * null when the id matches no abstract.
	 */
	Abstract abs;
	/**
	 * These four localized labels are set in InitializeAbstractTask.doInBackground and reused as
	 * sidebar titles whenever the favorite or visited state flips.
	 */
	String notBookmarkedString;
	String bookmarkedString;
	String notVisitedString;
	String visitedString;
	/**
	 * Read in onActivityCreated before the task starts, because the task uses it to pick the
	 * custom_detail row and to translate event locations.
	 */
	String language;
	/**
	 * Element id given to the body paragraph as PID, so that Template.updateParagraph can later
	 * replace the text of that paragraph.
	 */
	private String bodyId = "abstract_body";
	/**
	 * Built in InitializeAbstractTask.doInBackground; the toggles and body updates call it
	 * afterwards, so they depend on the page having loaded.
	 */
	private TemplateSidebar sidebar;
	private BroadcastReceiver mMessageReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before init(), because the background task reads it in its queries.
        language = SyncEngine.getLanguage(activity);

        // The receiver is created in the constructor, so it exists here; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("abstractUpdated"));
        
        init();
    }

    /**
     * Runs once the page has loaded: it fires the help trigger for this template and pushes the
     * current download state into the page, which now has the button to update.
     */
    @Override
    public void onLoadFinished(WebView view, String url){
    	helpManager.trigger("ch_tmpl_abstract");
		downloadsChanged();
    }
    
    /**
     * Marks this fragment as a detail pane rather than a left pane, and prepares the receiver that
     * refreshes the favorite star.
     */
    public AbstractDetailFragment() {
    	fragmentTag = TAG;
    	leftPaneFragment = false;
    	// Refreshes the bookmark state when this abstract is updated elsewhere.
    	mMessageReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			Bundle extras = intent.getExtras();
    			// abs is loaded asynchronously; a broadcast that arrives before loading finishes
    			// has no abstract to refresh.
    			if (intent.getAction().equals("abstractUpdated") && extras != null && abs != null && abs.serverId.equals(extras.getString("abstractId"))) {
    				// Passes false so that a change made elsewhere updates the star without a
    				// spoken announcement.
    				toggleBookmarkStar(abs.serverId, false);
    			}
    		}
    	};
    }

    @Override
	public void onStart() {
		// Paired with removeListener in onStop, so download callbacks stop reaching this fragment
		// once it stops.
		DownloadsManager.addListener(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the update receiver.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
	public void downloadsChanged() {
		// Download button state matters only when the full paper is a download (flag 1); a
		// link-type paper has no button to update, and an abstract still loading has no page yet.
		if(abs == null || abs.fullAbstract == null || abs.fullAbstractIsDownload.intValue() != 1) return;
        activity.runOnUiThread(new Runnable() {
        	public void run(){
				// Marks the paper's element as a download button before its loading state is set.
				webView.loadUrl("javascript:Template.setAsDownloadButton(\""+abs.serverId+"\")");

				Cursor c = null;

				try {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{ abs.fullAbstract });
					if(c.moveToFirst()){
						if(c.getInt(0) == 1){
							webView.loadUrl("javascript:Template.setButtonLoading(\""+abs.serverId+"\", false, true)");
						}else{
							webView.loadUrl("javascript:Template.setButtonLoading(\""+abs.serverId+"\", true, false)");
						}
					}else{
						webView.loadUrl("javascript:Template.setButtonLoading(\""+abs.serverId+"\", false, false)");
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
        	}
        });
	}

	private void init() {
    	new InitializeAbstractTask().execute();
    }
    
	/**
	 * Handles links from the page: the two sidebar toggles, the full-paper link and the
	 * abstractDownload link. It returns true for these, and anything else goes to the base class.
	 * For the paper actions the per-abstract lock is checked before the global one; for serverId
	 * 42 the local key is "abstract::42::abstractFullPaper". When a lock applies, the action runs
	 * only after the unlock succeeds.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
			toggleBookmark();
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
			toggleVisited();
		} else if (abs.fullAbstract != null && (url.equals(abs.fullAbstract))) {
			
			String localFeatureUrl = "abstract::"+abs.serverId+"::abstractFullPaper";
			boolean localFeatureLocked = SyncEngine.isFeatureLocked(activity, localFeatureUrl, false);
			boolean globalFeatureLocked = SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false);

			if (localFeatureLocked) {
				handlePaperUnlock(activity, localFeatureUrl, new Runnable() {
                    @Override
                    public void run() {
                        handleFullPaperUrl(url);
                    }
                });
			} else if (globalFeatureLocked) {
				handlePaperUnlock(activity, "abstractFullPaper", new Runnable() {
                    @Override
                    public void run() {
                        handleFullPaperUrl(url);
                    }
                });
			} else {
				handleFullPaperUrl(url);
			}
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://abstractDownload") && abs.fullAbstract != null) {
			
			String localFeatureUrl = "abstract::"+abs.serverId+"::abstractFullPaper";
			boolean localFeatureLocked = SyncEngine.isFeatureLocked(activity, localFeatureUrl, false);
			boolean globalFeatureLocked = SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false);
			
			if (localFeatureLocked) {
				handlePaperUnlock(activity, localFeatureUrl, new Runnable() {
                    @Override
                    public void run() {
                        handlePaperDownload();
                    }
                });
			} else if (globalFeatureLocked) {
				handlePaperUnlock(activity, "abstractFullPaper", new Runnable() {
                    @Override
                    public void run() {
                        handlePaperDownload();
                    }
                });
			} else {
				handlePaperDownload();
			}
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
		return true;
	}

	/**
	 * Encodes the paper URL as the url query parameter of an in-app paper URI, so characters such
	 * as & or ? in it survive, and lets PanesURILauncher open it.
	 */
	private void handleFullPaperUrl(String url) {
		Uri panesUri = Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(url));
		PanesURILauncher.launchUri(activity, panesUri, this);
	}

	/**
	 * Opens the paper if its download has finished; otherwise it shows the button as loading if a
	 * download is under way, or queues a new download if none exists.
	 */
	private void handlePaperDownload() {
		Cursor c = null;
		
		try {
			// Try to view paper if downloaded.
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{ abs.fullAbstract });
			
			// Any existing row ends the method at the return below. Only a missing row, or a
			// failed query, goes on to queue a new download.
			if(c.moveToFirst()) {
				if(c.getInt(0) == 1){
					Uri panesUri = Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(abs.fullAbstract));
					PanesURILauncher.launchUri(activity, panesUri, this);
				} else{
					webView.loadUrl("javascript:Template.setButtonLoading(\""+abs.serverId+"\", true, false)");
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		QueryResults q;

		try {
			// Finds which abstract owns this paper URL; its serverId and name become the
			// download's identifiers and display name.
			q = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM abstracts WHERE fullAbstract = ? LIMIT 1", new String[]{ abs.fullAbstract });

			if(q.moveToFirst()){
				// Not downloaded yet, queue the download.
				final String paperServerId = q.getString(0);
				final String paperName = q.getString(1);

				// The download is queued only once the connectivity check reports a connection; if
				// no connection is found, nothing is queued.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override public void onConnectionEstablished() {
						DownloadsManager.addDownload(activity, "abstract", paperServerId,
								null, paperServerId, paperName, abs.fullAbstract);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Starts the unlock flow for feature and runs callback only when the unlock succeeds and the
	 * returned feature list contains that exact feature. The return after callback.run() makes it
	 * run at most once. A failed or unrelated unlock does nothing.
	 */
	public static void handlePaperUnlock(Activity activity, final String feature, final Runnable callback) {
		SyncEngine.handleUnlock(activity, feature, new SyncEngine.UnlockDelegate() {
			@Override
			public void unlockFinished(Context context, Boolean success, String[] features) {
				if (success && features != null) {
					for (String unlocked : features) {
						if (feature.equals(unlocked)) {
							callback.run();
							return;
						}
					}
				}
			}
		});
	}

	/**
	 * Fills sections in the order of the JSON array. Each element's "name" picks a section
	 * builder, and unknown names add nothing. After each element the seven placeholders are
	 * cleared, so classes or ids set by one section, such as a Custom section's sectionClass, do
	 * not leak into the next. Each builder call is caught on its own, so one failing section does
	 * not stop the rest.
	 */
	private void parseCustomDetail(Template tpl, JSONArray custom_detail) {
		for(int i = 0; i < custom_detail.length(); i++) {
			JSONObject section = custom_detail.optJSONObject(i);
			String section_type = section.optString("name");
			try {
				if(section_type.equals("Name")) {
					parseName(tpl);
				} else if(section_type.equals("Info")) {
					parseInfo(tpl);
				} else if(section_type.equals("Body")) {
					parseBody(tpl);
				} else if(section_type.equals("Events")) {
					parseEvents(tpl);
				} else if(section_type.equals("AuthorList")) {
					parseAuthorList(tpl);
				} else if(section_type.equals("AuthorText")) {
    				parseAuthorText(tpl);
    			} else if(section_type.equals("Download")) {
    				parseDownload(tpl);
    			} else if(section_type.equals("Custom")) {
					parseCustomSection(tpl, section);
				}
				tpl.assign("SECTIONCLASS","");
				tpl.assign("SECTIONHEADERCLASS","");
				tpl.assign("TABNAME","");
				tpl.assign("SECTIONID","");
				tpl.assign("BTNCLASS", "");
				tpl.assign("LISTCLASS", "");
				tpl.assign("ITEMCLASS", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used when there is no valid custom_detail; this call order fixes the order of the sections
	 * on the page.
	 */
	private void parseDefaultDetail(Template tpl){
		parseName(tpl);
		parseDownload(tpl);
		parseInfo(tpl);
		parseAuthorList(tpl);
		parseAuthorText(tpl);
		parseBody(tpl);
		parseEvents(tpl);
	}

	/**
	 * Template blocks are parsed innermost first (title, then item, then section), and each outer
	 * parse takes in what the inner parses produced. The header class is cleared afterwards so
	 * that later sections are not styled as headers.
	 */
	private void parseName(Template tpl){
		try{
			if(abs.name != null) {
				tpl.assign("TEXT", abs.name);
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONCLASS", "section-header");
				tpl.assign("SECTIONHEADERCLASS","header");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONHEADERCLASS", "");
			}
		} catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	private void parseDownload(Template tpl){
		// A null or empty fullAbstract adds no resources section at all.
		if(abs.fullAbstract != null && abs.fullAbstract.length() > 0){

			// Flag 1 sends the tap through the abstractDownload handler; any other value links
			// straight to the paper URL, which shouldOverrideUrlLoading matches exactly.
			if(abs.fullAbstractIsDownload.intValue() == 1){
					tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://abstractDownload?serverId=" + abs.serverId);
			} else {
				tpl.assign("ITEMURL", abs.fullAbstract);
			}

			tpl.assign("LINEONE", SyncEngine.localizeString(activity, "Full Paper", "Full Paper", CAPTION_CONTEXT));
			tpl.assign("ITEMID", abs.serverId);
			tpl.parse("main.content.section.item.list.list_item.lineone");
			tpl.parse("main.content.section.item.list.list_item");
			tpl.parse("main.content.section.item.list");
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONCLASS", "section-resources");
			tpl.parse("main.content.section");
		}
	}

	/**
	 * Adds a row for the number and one for the category, plus a subcategory row shown only when a
	 * category exists. Each row goes both to main.attributes and to the section table. hasBody
	 * keeps an empty table out of the page; for example, a number "P12" with a blank category
	 * gives a one-row table.
	 */
	private void parseInfo(Template tpl){
		try {
			boolean hasBody = false;
			if(abs.number != null && abs.number.trim().length() > 0){
    			tpl.assign("NAME", SyncEngine.localizeString(activity, "Number", "Number", CAPTION_CONTEXT));
    			tpl.assign("VALUE", abs.number);
    			tpl.parse("main.attributes.row");
    			tpl.parse("main.content.section.item.table.table_row");
    			hasBody = true;
    		}
    		if(abs.category != null && abs.category.trim().length() > 0){
    			tpl.assign("NAME", SyncEngine.localizeString(activity, "Category", "Category", CAPTION_CONTEXT));
    			tpl.assign("VALUE", abs.category);
    			tpl.parse("main.attributes.row");
    			tpl.parse("main.content.section.item.table.table_row");
    			hasBody = true;
    			if(abs.subCategory != null && abs.subCategory.trim().length() > 0){
        			tpl.assign("NAME", SyncEngine.localizeString(activity, "Subcategory", "Subcategory", CAPTION_CONTEXT));
        			tpl.assign("VALUE", abs.subCategory);
        			tpl.parse("main.attributes.row");
        			tpl.parse("main.content.section.item.table.table_row");
        		}
    		}
	        if(hasBody) {
    			tpl.parse("main.content.section.item.table");
    			tpl.parse("main.content.section.item");
    			tpl.parse("main.content.section");
	        }
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
    }
    
    /**
     * Lists the linked speakers in their author sort order. Query columns: 0 name, 1 id, 2
     * imageUrl, 3 company, 4 title.
     */
    private void parseAuthorList(Template tpl){
    	try {
			QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.name as name, " +
					"speakers.serverId as _id, " +
					"speakers.imageUrl, " +
					"speakers.company, " +
					"speakers.title FROM speakers " +
					"INNER JOIN abstractAuthors ON abstractAuthors.speakerId = speakers.serverId " +
					"INNER JOIN abstracts ON abstractAuthors.abstractId = abstracts.serverId " +
					"WHERE abstracts.serverId = ? " +
					"ORDER BY abstractAuthors.sortOrder, speakers.sortText, speakers.name", new String[]{ abs.serverId });
    		// The heading is added only when at least one author row exists; moveToNext starts
    		// before the first row, so every row is visited.
    		if(q.getCount() > 0) {
    			tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors", "Authors", CAPTION_CONTEXT));
        		tpl.parse("main.content.section.item.heading");

    			// For loading thumbnails
    			Uri localUri;

				// Per-abstract detail text keyed by speaker id, which takes precedence over the
				// speaker's company for the third line.
				final Map<String, String> authorDetailText = SpeakerDataSource.getAuthorDetailText(activity, abs.serverId);

		        while(q.moveToNext()){
    				try {
		        		String name = q.getString(0);
    					final String id = q.getString(1);
		        		String imageUrl = q.getString(2);
		        		localUri = null;
		        		if(imageUrl != null) {
		                	// Uses the cached copy when there is one; otherwise caching starts and
		                	// the remote URL is shown for now.
		                	localUri = ImageCaching.localURLForURL(activity, imageUrl, false);
		        			if(localUri == null) {
		        				ImageCaching.cacheURL(activity, imageUrl, null);
                           	localUri = Uri.parse(imageUrl);
		        			}
		        		}
		        		if(localUri != null) {
			        		tpl.assign("THUMBURL", localUri.toString());
			        		tpl.parse("main.content.section.item.list.list_item.thumbnail");
		        		}
		        		tpl.assign("LINEONE", name);
		        		tpl.parse("main.content.section.item.list.list_item.lineone");
		        		if(!q.isNull(4)){
		        			tpl.assign("LINETWO", q.getString(4));
		        			tpl.parse("main.content.section.item.list.list_item.linetwo");
		        		}

						if(authorDetailText.containsKey(id)) {
							tpl.assign("LINETHREE", authorDetailText.get(id));
							tpl.parse("main.content.section.item.list.list_item.linethree");
						} else if(!q.isNull(3)){
							tpl.assign("LINETHREE", q.getString(3));
							tpl.parse("main.content.section.item.list.list_item.linethree");
						}

		        		tpl.assign("ITEMURL", "speaker://"+id);
		        		tpl.parse("main.content.section.item.list.list_item");
    				} catch(Exception e){
                		e.printStackTrace();
                		FMApplication.handleSilentException(e);
                	}
        		}
		        tpl.parse("main.content.section.item.list");
    			tpl.parse("main.content.section.item");
    			tpl.assign("SECTIONCLASS", "section-about");
    			tpl.parse("main.content.section");
    		}
	    } catch(Exception e){
    		e.printStackTrace();
    		FMApplication.handleSilentException(e);
    	}
    }
	
	/**
	 * Shows the free-text author field, converted from plain text to HTML, as its own section when
	 * it is not blank.
	 */
	private void parseAuthorText(Template tpl){
		try {
			if(abs.authors != null && abs.authors.trim().length() > 0){
	    		tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors (Text)", "Authors", CAPTION_CONTEXT));
	    		tpl.parse("main.content.section.item.heading");
	    		tpl.assign("TEXT", Html.convertPlainTextToHtml(activity, abs.authors));

	    		tpl.parse("main.content.section.item.paragraph");
	    		tpl.parse("main.content.section.item");

	    		tpl.parse("main.content.section");
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
    }
    
    /**
     * The section appears when the body is not blank, or whenever on-demand loading is enabled. In
     * the on-demand case the paragraph carries bodyId so the server's reply can replace it, and
     * shows "Loading..." when no body is stored locally. The first item parse closes the heading,
     * so the heading and paragraph end up as separate items.
     */
    private void parseBody(Template tpl){
    	try {
    		if(abs.body != null && abs.body.trim().length() > 0 || SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand",false)){
        		tpl.assign("TEXT", SyncEngine.localizeString(activity, "Body", "Body", CAPTION_CONTEXT));
        		tpl.parse("main.content.section.item.heading");

        		tpl.parse("main.content.section.item");
        		
        		if(SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand",false)){
        			if(abs.body != null && abs.body.trim().length() > 0) {
        				// abs.body is replaced by its HTML form here; the request below sends the
        				// stored checksum, and a "match" reply hands back this converted text.
        				abs.body = Html.convertPlainTextToHtml(activity, abs.body, 2);
        			}
        			tpl.assign("PID",bodyId);
        			if(abs.body != null && abs.body.trim().length() > 0) {
        				tpl.assign("TEXT", abs.body);
        			}else {
        				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Loading...", "Loading...", CAPTION_CONTEXT));
        			}

        			tpl.parse("main.content.section.item.paragraph");
            		tpl.parse("main.content.section.item");
            		
        			// The body request starts only when a connection is found; otherwise the
        			// paragraph keeps the locally converted text or the loading label.
        			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
        				@Override
        				public void onConnectionEstablished() {
        					AbstractBodyDownload abd = new AbstractBodyDownload(activity);
        					// List order is fixed and read by position in doInBackground: abstract
        					// id, local body, checksum. "0" stands in for the checksum when there
        					// is no body.
        					ArrayList<String> chain = new ArrayList<String>(3);
        					chain.add(abs.serverId);
        					chain.add(abs.body);
        					if(abs.body != null && abs.body.length() > 0) {
        						chain.add(abs.bodyCrc32);
        					}else {
        						chain.add("0");
        					}

        					try {
        						abd.execute(chain);
        					} catch(Exception e) {
        						e.printStackTrace();
        						UserDatabase.logAction(activity, "Error downloading abstract body", abs.serverId);
        						if(abs.body != null && abs.body.trim().length() > 0) {
        							sidebar.executeUiJavascript(activity, "Template.updateParagraph(\""+bodyId+"\","+sidebar.escapeParameter(abs.body)+")");
        						}
        					}

        				}
        			});

        		}else{
        			// A body that already contains an <a ...> or <img ...> tag is used as HTML as
        			// is; (?s) lets the match span newlines. For example, "See <a href=...>" is
        			// kept, while plain text is converted.
        			if(abs.body.matches("(?s).*\\<(a|img) [^>]+>.*")){
        				tpl.assign("TEXT", abs.body);
        			}else{
        				tpl.assign("TEXT", Html.convertPlainTextToHtml(activity, abs.body, 2));
        			}
        			tpl.parse("main.content.section.item.paragraph");
            		tpl.parse("main.content.section.item");
        		}

        		tpl.assign("SECTIONCLASS", "section-about");
        		tpl.parse("main.content.section");
        		tpl.assign("SECTIONCLASS", "");
        	}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
    	
    }

    /**
     * Fetches the body from the server on a background thread and, when the server's copy differs,
     * stores it in the abstracts table.
     */
    private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
    	Context ctx;

    	public AbstractBodyDownload(Context ctx) {
    		this.ctx = ctx;
    	}

    	@Override
    	protected String doInBackground(ArrayList<String>... params) {
            // The three list entries are, in order, the abstract id, the locally stored body and
            // the value sent as body_crc32; the caller fills slot 2 with the stored checksum of
            // the body when there is one, or "0" when empty.
            String abstract_id = params[0].get(0);
            String old_body = params[0].get(1);
            String old_body_crc32 = params[0].get(2);
            // The checksum is URL-encoded; the server compares it with its own to decide whether
            // the local body is current.
            String request_url = SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/abstract_body_on_demand?id="+abstract_id+"&body_crc32="+Uri.encode(old_body_crc32);
            HttpURLConnection conn = null;
            try {
        		URL url = new URL(request_url);
        		conn = (HttpURLConnection) url.openConnection();
        		// A stalled server fails this call after 30 seconds connecting or 60 seconds
        		// reading, and the catch below then yields "".
        		conn.setConnectTimeout(30000);
        		conn.setReadTimeout(60000);
        		conn.setRequestMethod("GET");
        		conn.addRequestProperty("Content-Type", "application/json");
        		conn.setDoInput(true);
        		conn.connect();

				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line endings, so '\n' is added back to keep the JSON text
					// intact.
					sb.append(line).append('\n');
				}

				String resultString = sb.toString();

            	JSONObject json = new JSONObject(resultString);
            	// "no match" stores the server's body and checksum and returns the new body;
            	// "match" returns the local body; any other status, or any failure, returns "".
            	if(json.getString("status").equals("no match")) {
            		// need to update local body with what we got from server.
            		String new_body_crc32 = json.getString("new_body_crc32");
            		String new_body = json.getString("body");
            		// Storing the new body lets InitializeAbstractTask.onLoadFinished read the
            		// current text back from the database.
            		FMDatabase.getDatabase(ctx).execSQL("UPDATE abstracts SET bodyCrc32 = ?, body = ? WHERE serverId = ?", new String[]{ new_body_crc32, new_body, abstract_id } );
            		return new_body;
            	} else if(json.getString("status").equals("match")) {
            		// return what we got as an argument.
            		return old_body;
            	} else {
            		return "";
            	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
        		// Disconnecting also closes the reader's stream.
        		if(conn != null) conn.disconnect();
        	}
            return "";
        }
    }
    
    /**
     * Lists the sessions linked to this abstract, leaving out events marked unlisted, each with
     * its title, start time, optional location and a link to the event.
     */
    private void parseEvents(Template tpl){
    	try {
    		QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT events.title, events.serverId, events.date, events.locationDescription FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId WHERE eventAbstracts.abstractId = ? and events.unlisted <> 1", new String[]{ abs.serverId });
    		if(q.getCount() > 0) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Sessions", "Sessions", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");

        		while(q.moveToNext()) {
        			String eventid = q.getString(1);

        			tpl.assign("LINEONE", q.getString(0));
        			tpl.parse("main.content.section.item.list.list_item.lineone");
        			Date d = new Date();
        			// Dates are stored in seconds and Date takes milliseconds: 1700000000 becomes
        			// 1700000000000.
        			d.setTime(q.getLong(2) * 1000);
        			SimpleDateFormat dateFormatter = Temporal.getDateTimeFormat(activity);
        			// Formats the time in the database's time zone, not the device's, so times
        			// match the schedule.
        			dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        			tpl.assign("LINETWO", dateFormatter.format(d));
					tpl.parse("main.content.section.item.list.list_item.linetwo");

        			tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://event?event="+eventid);
        			String locationDescription = q.getString(3);
        			if(locationDescription != null && locationDescription.length() > 0){
        				// Translates the location into the current language, keyed by the event
        				// id.
        				tpl.assign("LINETHREE", Translation.getTranslation(activity, "location_description", locationDescription, language, eventid));
        				tpl.parse("main.content.section.item.list.list_item.linethree");
            		}
        			tpl.parse("main.content.section.item.list.list_item");
        		}

    			tpl.parse("main.content.section.item.list");
    			tpl.parse("main.content.section.item");
    			tpl.assign("SECTIONCLASS", "section-about");
    			tpl.assign("SECTIONHEADERCLASS","");
        		tpl.parse("main.content.section");
        		tpl.assign("SECTIONCLASS","");
        	}

		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

    }
    /**
     * Adds a raw HTML section from the JSON. Its "contents" is localized and has resources and
     * variables replaced, and its class, header class, tab name and id come from the matching
     * keys. optString gives "" for missing keys, and parseCustomDetail clears these placeholders
     * after this call.
     */
    private void parseCustomSection(Template tpl, JSONObject section){
    	if(section == null) {return;}
    	String content = SyncEngine.localizeTemplate(activity, section.optString("contents"), CAPTION_CONTEXT);
    	tpl.assign("HTML", FMTemplateTheme.replaceResourceAndVariables(activity, content, null));
    	tpl.assign("SECTIONCLASS", section.optString("sectionClass"));
    	tpl.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
    	tpl.assign("TABNAME", section.optString("tabName"));
    	tpl.assign("SECTIONID",section.optString("sectionId"));
    	tpl.parse("main.content.section.item.raw");
    	tpl.parse("main.content.section.item");
    	tpl.parse("main.content.section");
    }

	/**
	 * Builds the page off the UI thread: doInBackground loads abs and fills tpl, and onPostExecute
	 * hands the HTML to the WebView and wires the page-side pieces.
	 */
	private class InitializeAbstractTask extends AsyncTask<Void, Void, String> {
    	Template tpl;
        @Override
        public void onPreExecute(){
            showLoadingDialog();
        }

        @Override
        public void onPostExecute(String result) {
        	// The view may be gone by the time the task finishes; in that case nothing is loaded.
        	if(webView == null) {return;}
            webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
        	// An unknown abstract leaves the page empty, with no sidebar or body to fill.
        	if(abs == null) {return;}
			// The JavaScript interface and the sidebar's loaded state are set only when an
			// abstract exists.
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			sidebar.setTemplateLoaded(activity);
            // With on-demand bodies, a custom client makes each page finish reread the stored
            // body, then dismiss the dialog, restore the scroll position and apply the background.
            if(SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand",false)){
            	webView.setWebViewClient(new FMTemplateFragment.HTMLViewWebViewClient() {
            		@Override
            		public void onPageFinished(WebView view, String url) {
            			super.onPageFinished(view, url);
            			InitializeAbstractTask.this.onLoadFinished(view, url);
            			dismissProgressDialog();
            			fullyLoaded = true;
            			webView.scrollTo(0, scrollPosition);
            			Theming.applyBackgroundWebView(activity, parentView);
            		}
            	});
            }
        }

        /**
         * Reads the body from the abstracts table, which AbstractBodyDownload may have updated,
         * converts it to HTML and replaces the bodyId paragraph through the escaped JavaScript
         * call.
         */
        protected void onLoadFinished(WebView view, String url){

        	dismissProgressDialog();
        	Theming.applyBackgroundWebView(activity, parentView);
        	QueryResults query = FMDatabase.getDatabase(activity).query("abstracts", new String[]{"body"}, "serverId=?", new String[]{abs.serverId}, null, null, null);
            if(query.moveToFirst()){
                String body = Html.convertPlainTextToHtml(activity, query.getString(0), 2);
                sidebar.executeUiJavascript(activity, "Template.updateParagraph(\""+bodyId+"\","+sidebar.escapeParameter(body)+")");
            }
        }

        @Override
		protected String doInBackground(Void... params) {

            setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
            notBookmarkedString = SyncEngine.localizeString(activity, "Add to favorites", "Add to favorites", CAPTION_CONTEXT);
            bookmarkedString = SyncEngine.localizeString(activity, "Remove from favorites", "Remove from favorites", CAPTION_CONTEXT);
            notVisitedString = SyncEngine.localizeString(activity, "Mark as visited", "Mark as visited", CAPTION_CONTEXT);
            visitedString = SyncEngine.localizeString(activity, "Mark as unvisited", "Mark as unvisited", CAPTION_CONTEXT);


        	// The abstract's server id comes from the fragment arguments under "id".
        	String id = getArguments().getString("id");

        	// Load abstract
            CoreAppsDatabase cdb = CoreAppsDatabase.getInstance(activity);
			try {
				abs = cdb.load(Abstract.class, "serverId=?", new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				return "";
			}
			if (abs == null) {
				// No such abstract: the page stays empty
				return "";
			}

            setTimedAction("Abstract Detail");
            setTimedId(abs.serverId);

        	tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, abs.serverId);
            tpl.assign("DETAILTYPE", "abstract");

            try {
            	sidebar = new TemplateSidebar(activity, tpl, "abstract", webView);
                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                sidebar.setUrlVariable("SERVERID", abs.serverId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

				// When the bookmark feature is off the favorite button is hidden; otherwise its
				// toggled class and title follow the stored bookmark state.
				if (AbstractDetailFragment.showBookmarkAbstractsButton(activity)) {
					if (UserDatabase.isAbstractBookmarked(activity, abs.serverId)) {
						sidebar.addClassOverride("add_favorite", "toggled");
						sidebar.addTitleOverride("add_favorite", bookmarkedString);
					} else {
						sidebar.addTitleOverride("add_favorite", notBookmarkedString);
                    }
                } else {
                    sidebar.setVisible("add_favorite", false);
                }

                // The visited mark applies only to posters, matched case-insensitively ("Poster"
                // counts). A visited poster shows it toggled, an unvisited poster shows it plain,
                // and any other type hides it.
                if(abs.type != null && abs.type.toLowerCase().equals("poster") && UserDatabase.isAbstractVisited(activity, abs.serverId)){
                    sidebar.addClassOverride("mark_visited", "toggled");
                }else if(abs.type == null || !abs.type.toLowerCase().equals("poster")){
                	sidebar.setVisible("mark_visited", false);
                }

                sidebar.setVisible("download", false);
                sidebar.parse("Abstracts");
            } catch(Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

        	// Takes one custom_detail row for this abstract whose locale is the current language
        	// or empty; NULL values are excluded.
        	QueryResults q = FMDatabase.getDatabase(activity).
        			rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{ abs.serverId, language });

        	JSONArray custom_detail = null;

        	if(q.moveToFirst()){
        		try {
					String custom_detail_string = q.getString(0);
					if(custom_detail_string != null) {
						custom_detail = new JSONArray(custom_detail_string);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
        		// A missing or unparsable custom_detail falls back to the default section order.
        		if(custom_detail != null){
        			parseCustomDetail(tpl, custom_detail);
        		}else{
        			parseDefaultDetail(tpl);
        		}
        	}else{
        		parseDefaultDetail(tpl);
        	}

        	try{
        		tpl.parse("main.content");
            }catch(Exception e){
            	e.printStackTrace();
            	FMApplication.handleSilentException(e);
            }

        	// Any exception from the sidebar or the final parse is reported and building
        	// continues, so a page is still returned.
        	return finishParsingTemplate(tpl);
		}
    }

	/**
	 * When login is required for bookmarking, only the login dialog is shown and nothing changes.
	 * Otherwise the stored state is toggled, the activity is told (with TAG as the source), and
	 * the star is refreshed with an announcement.
	 */
	public void toggleBookmark() {
		if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAbstracts");
		} else {
			UserDatabase.toggleAbstractBookmark(activity, abs.serverId);
			FMPanesActivity.onAbstractBookmarkToggled(activity, abs.serverId, TAG);
			toggleBookmarkStar(abs.serverId, true);
		}
    }
	
	/**
	 * Flips the stored visit state, then reads it back so the label, the spoken text and the
	 * boolean in the script all match the stored value. For example, visited gives
	 * Template.toggleSidebarItem("mark_visited", true, "<visitedString>").
	 */
	public void toggleVisited() {
		UserDatabase.toggleAbstractVisit(activity, abs.serverId);
		String text;
		boolean visited = UserDatabase.isAbstractVisited(activity, abs.serverId);
		if(visited){
			speakText("Abstract Visited");
			text = visitedString;
		}else{
			speakText("Abstract Unvisited");
			text = notVisitedString;
		}
		String script = "Template.toggleSidebarItem(\"mark_visited\", " + visited + ", \""+text+"\")";
		sidebar.executeUiJavascript(activity, script);
    }
    
    /**
     * The button is shown by default when the feature flag is absent.
     */
    public static boolean showBookmarkAbstractsButton(Context context) {
        return SyncEngine.isFeatureEnabled(context, "showAbstractbookmarkButton",true);
    }
    
    /**
     * Reads the stored state instead of flipping a local flag, so the star matches the database
     * whether the change came from this page or from a broadcast. announce is true only for the
     * user's own toggle.
     */
    protected void toggleBookmarkStar(String id, boolean announce) {
		boolean checked = UserDatabase.isAbstractBookmarked(activity, id);
		String text;
		if(checked){
			if (announce) {speakText("Abstract Bookmarked");}
			text = bookmarkedString;
		}else{
			if (announce) {speakText("Abstract Unbookmarked");}
			text = notBookmarkedString;
		}

		sidebar.toggleItem("add_favorite", text, checked);
	}
    
    public static void handleAbstractDownload(Activity activity, Fragment currentFragment, String url) {
    	new AbstractDownloadTask(activity, currentFragment, url).execute();
    }

	/**
	 * Looks up the paper's download on a background thread, then on the UI thread opens a finished
	 * file, does nothing while a download is unfinished, or, when there is no download, opens the
	 * remote URL or offers to download it.
	 */
	private static class AbstractDownloadTask extends AsyncTask<Void, Void, Void> {
		Activity activity;
		Fragment currentFragment;
		String url;
		String id;
		String path;
		int complete = 0;
		String paperServerId;
		String paperName;

		public AbstractDownloadTask(Activity activity, Fragment currentFragment, String url) {
			this.activity = activity;
			this.currentFragment = currentFragment;
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Columns: 0 localPath, 1 completed, 2 rowid, 3 id; the first matching row decides the
			// state.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[]{ url });
			if(c.moveToFirst()){
				id = c.getString(3);
				path = c.getString(0);
				complete = c.getInt(1);
			}
			c.close();
			// With no download row, finds the owning abstract so the download dialog can queue it
			// under that id and name.
			if(path == null){
				QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM abstracts WHERE fullAbstract = ?", new String[]{ url } );
				if(q.moveToFirst()){
					paperServerId = q.getString(0);
					paperName = q.getString(1);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			if(path != null){
				if(complete == 1){
					// It's already downloaded, let's open it.
					try {
						UserDatabase.logAction(activity, "Opening Abstract", id);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(path);
						// Before Android N a plain file URI is used. From N on, the file is shared
						// through a content URI from Links.createFileUri with a read grant,
						// because file URIs may not be passed to other apps there.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							intent.setDataAndType(Uri.fromFile(file), "application/pdf");
						} else {
							intent.setDataAndType(Links.createFileUri(activity, file), "application/pdf");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
					} catch (Exception e) {
						new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null)
							.create().show();
					}
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "application/pdf");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        // Checks that some installed app can open a PDF from this URL before launching the
		        // chooser; otherwise the download dialog is shown.
		        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
		        if(activities != null && activities.size() > 0){
		        	UserDatabase.logAction(activity, "Opening Abstract", id);
		        	activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
		        }else{
		        	AlertDialog.Builder abstractDialog = new AlertDialog.Builder(activity);
					abstractDialog.setTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
					abstractDialog.setMessage(SyncEngine.localizeString(activity, "What would you like to do with this abstract?", "What would you like to do with this abstract?", CAPTION_CONTEXT));
					abstractDialog.setPositiveButton(SyncEngine.localizeString(activity, "Download", "Download", CAPTION_CONTEXT), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {

							ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override public void onConnectionEstablished() {
									DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT), paperServerId,
											null, paperServerId, paperName, url);
									// After queuing, the downloads list is opened as a new pane,
									// but only when the activity supports panes and a current
									// fragment was given.
									if (currentFragment != null && activity != null && activity instanceof PanesActivity) {
										((PanesActivity) activity).addFragment(currentFragment, new DownloadsFragment());
									}
								}
							});
						}

					});
					abstractDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null);
					abstractDialog.create().show();
		        }
	        }
		}
	}
}
