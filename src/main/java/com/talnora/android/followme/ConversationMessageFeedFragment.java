/*
 * Shows one conversation thread in a web view built from a template, pages through its messages
 * and lets a user post comments. InitializeTemplateTask builds the HTML in the background, then
 * loads it and fetches page 1 for the "ga_id" argument. loadMore fetches later pages, and
 * FeedRefreshTask re-fetches page 1 on a Handler between onResume and onPause. feedRefreshRunning
 * keeps refreshes from overlapping, pollCount switches polling to a shorter interval after a post,
 * and currentPage tracks paging. Links the page opens with this fragment's scheme, or with the
 * hosts flagMessage or hashtagGASearch, are handled here instead of being loaded.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Sync.ConversationMessagesFeedManager;
import com.talnora.android.followme.Sync.FeedListener;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ieee_photonics.R;

import java.util.List;

import org.json.JSONObject;

public class ConversationMessageFeedFragment extends FMTemplateFragment {
	
	public static final String TAG = "ConversationMessageFeedFragment";
	public static final String CONVERSATION_FEED_SCHEME = "conversationmessagefeed";
	public static final String CAPTION_CONTEXT = "ConversationMessageFeed";
	
	/**
	 * Number of entries asked for in every page download: initial, load-more and timed refresh.
	 */
	private static final int FEED_PAGE_ENTRY_LIMIT = 100;
	
	/**
	 * Set when a timed refresh starts. UpdateSyncCallback or an offline result clears it, so a
	 * tick that comes during a download starts no second fetch.
	 */
	boolean feedRefreshRunning = false;
	private Runnable refreshTask;
	private Handler feedRefreshHandler;
	private GlobalActivityFeedInterface activityFeedInterface;
	/**
	 * Stays true until a StandardSyncCallback reports success or returns entries; a failure before
	 * then shows the error dialog that closes the fragment.
	 */
	private boolean firstLoad = true;
	/**
	 * One-based page of the last requested page; onPostExecute resets it to 1 and loadMore
	 * increments it.
	 */
	private int currentPage = 1;
	private String globalActivityId;
	private TextView post;
	/**
	 * Remaining short-interval polls after a post; beginUpdatePolling sets it and each tick that
	 * starts a refresh takes one off.
	 */
	private int pollCount = 0;

	public ConversationMessageFeedFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Conversation Feed");
		
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new task is built on each resume, but a timer is started only when no Handler exists.
		// cancelFeedRefreshTimer nulls it on pause, so each resume starts one chain. With the
		// default of 60, the first run comes after 60000 ms.
		refreshTask = new FeedRefreshTask();
		if (feedRefreshHandler == null) {
			feedRefreshHandler = new Handler();
			feedRefreshHandler.postDelayed(refreshTask, (SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Nulling the Handler here also makes any run already in flight stop rescheduling.
		cancelFeedRefreshTimer();
	}
	
	/**
	 * Shown when posting without an online profile login; the positive button starts that login
	 * for this fragment, and the negative one only dismisses.
	 */
	private void showOPLDialog() {
		new AlertDialog.Builder(activity)
		  .setTitle(SyncEngine.localizeString(activity, "Login"))
		  .setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt", "You must be logged in to use this feature."))
		  .setPositiveButton(SyncEngine.localizeString(activity, "Online Profile Login"), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
		    	  OPLFragment.onlineProfileLogin(activity, ConversationMessageFeedFragment.this);		      
		      }
		   })
		  .setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener(){
		      public void onClick(DialogInterface dialog, int which) {
		      }
		 })
		 .setCancelable(false)
		 .create().show();
	}
	
	/**
	 * Shown when logged in but the profile is not both filled out and published; the positive
	 * button opens MyProfileFragment.
	 */
	private void showProfileDialog() {
		new AlertDialog.Builder(activity)
		  .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
		  .setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt"))
		  .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
		    	  GenericFragment myProfile = new MyProfileFragment();
		    	  addFragment(myProfile);
		      }
		   })
		  .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener(){
		      public void onClick(DialogInterface dialog, int which) {
		      }
		 })
		 .setCancelable(false)
		 .create().show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutResID) {
		
		// Always inflates webview_conversation, whatever layoutResID is passed in.
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_conversation);
		
		// Set up action listeners
		final EditText addComment = (EditText) v.findViewById(R.id.add_comment);
        if (addComment != null) {
            addComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Send action is handled. It is consumed (true) when logged in with a
                    // complete profile, even if the text is empty; the dialog paths fall through
                    // to false.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                    	// Post comment
                    	if (SyncEngine.isLoggedInToOpl(activity)) {
                    		if (isProfileFilledOut()) {
                        		String comment = addComment.getText().toString();
                                if (comment.length() > 0) {
                                	// Queues the comment, refreshes user data, switches to fast
                                	// polling, then clears the field and hides the keyboard; empty
                                	// text does none of this.
                                	UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                                    SyncEngine.backgroundUpdateUserInformation(activity, null);
                                	beginUpdatePolling();
                                	addComment.setText("");
            						hideKeyboard();
                                }
                                return true;
                    		} else {
                    			showProfileDialog();
                    		}
                    	} else {
                    		showOPLDialog();
                    	}
                    }
                    return false;
                }
            });
        }
		
		return v;		
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> items) {		
		// The action bar Post button repeats the keyboard Send path, looking up the comment field
		// by id at click time.
		post = new TextView(activity);
		post.setClickable(true);
		post.setText(SyncEngine.localizeString(activity, "Post"));
		post.setTextColor(Color.WHITE);
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SyncEngine.isLoggedInToOpl(activity)) {
            		if (isProfileFilledOut()) {                		
                		EditText addComment = (EditText)findViewById(R.id.add_comment);
                		String comment = addComment.getText().toString();
                		if (comment.length() > 0) {
                			UserDatabase.gafPostAddComment(activity, globalActivityId, comment);
                            SyncEngine.backgroundUpdateUserInformation(activity, null);
                			beginUpdatePolling();
                			addComment.setText("");
    						hideKeyboard();
                    	}
            		} else {
            			showProfileDialog();
            		}
            	} else {
            		showOPLDialog();
            	}
			}
		});
		items.add(post);
	}
	
	private void init() {
		new InitializeTemplateTask().execute();
	}
	
	@Override
	protected void onLoadFinished(WebView view, String url) {
		// activityFeedInterface is set in doInBackground before onPostExecute loads the page, so
		// it exists by the time a load finishes.
		activityFeedInterface.setTemplateLoaded(activity);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (CONVERSATION_FEED_SCHEME.equals(uri.getScheme())) {
			if ("loadMore".equals(uri.getHost())) {
				loadMore();
			}
			return true;
		} else if ("flagMessage".equals(uri.getHost())) {
			// Flag
			return flagMessageUriHandler(uri);		
		} else if ("hashtagGASearch".equals(uri.getHost())) {
			// Hashtag search
			return hashtagGASearchUriHandler(uri);			
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private void loadMore() {
		// The page number is advanced only once a connection is found, so an offline tap skips no
		// page.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
            	currentPage++;
            	activityFeedInterface.showOverlay();
            	// Uses StandardSyncCallback so the load-more link is shown or hidden again from
            	// this page's result.
            	ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, false, null, new StandardSyncCallback());
            }
        });		
	}
	
	private void cancelFeedRefreshTimer() {
		// Removing the pending run and dropping the Handler lets the next onResume start a fresh
		// timer; the busy flag is cleared so its first tick can refresh.
		if (feedRefreshHandler != null) {
        	feedRefreshHandler.removeCallbacks(refreshTask);
        	feedRefreshHandler = null;
        }
		feedRefreshRunning = false;
	}
	
	/**
	 * Each run refreshes page 1 unless a refresh is still pending, then reposts itself. The delay
	 * is the posted poll time (default 5 s) while pollCount is above zero, otherwise the normal
	 * one (default 60 s). For example, at pollCount 1 a tick refreshes and drops it to 0, so the
	 * next run comes 60 s later. Ticks skipped as busy do not count down.
	 */
	class FeedRefreshTask implements Runnable {
		public void run() {			
			// A null Handler means the fragment paused, which ends the chain.
			if (feedRefreshHandler != null) {
				if (!feedRefreshRunning) {
					feedRefreshRunning = true;
					updateFeed();
					if (pollCount > 0) { pollCount--; }
				}				
				int timedPollTime;
				if (pollCount > 0) {
					timedPollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5);
				} else {
					timedPollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60);
				}
				int delayMillis = timedPollTime * 1000;
				feedRefreshHandler.postDelayed(FeedRefreshTask.this, delayMillis);
			}
		}
	}
	
	/**
	 * Handles timed refreshes: it clears the busy flag and appends entries only on success. It
	 * leaves the load-more link and firstLoad alone.
	 */
	class UpdateSyncCallback implements FeedListener {

		@Override
		public void feedUpdated(boolean success, int page, List<JSONObject> entries) {
			feedRefreshRunning = false;
			if (success && entries.size() > 0) {
				String mId = SyncEngine.getMdsId(activity);
				// The MDS id is passed with each element as the current user's id; when it is null
				// or empty, the fmid is used instead.
				if (mId == null || mId.isEmpty()) { mId = SyncEngine.getFmid(activity); }
				for (JSONObject item : entries) {
					activityFeedInterface.addConversationElement(item.toString(), mId);
				}
			}
			activityFeedInterface.hideOverlay();
		}
		
	}
	
	/**
	 * Handles the initial and load-more downloads. Entries are appended even when success is
	 * false.
	 */
	class StandardSyncCallback implements FeedListener {

		@Override
		public void feedUpdated(boolean success, int page, List<JSONObject> entries) {
			if (firstLoad) {
				if (success || entries.size() > 0) {
					firstLoad = false;
				} else {
					showFeedSyncErrorDialog();
				}
			}
			
			// Page 1 always hides the load-more link. For example, page 2 with 100 entries shows
			// it, while page 3 with none hides it.
			if (success && page >= 2 && entries.size() >= 1) {
				activityFeedInterface.showLoadMore();
			} else {
				activityFeedInterface.hideLoadMore();
			}
			String mId = SyncEngine.getMdsId(activity);
			if (mId == null || mId.isEmpty()) { mId = SyncEngine.getFmid(activity); }
			for (JSONObject item : entries) {
				activityFeedInterface.addConversationElement(item.toString(), mId);
			}
			activityFeedInterface.hideOverlay();
		}
		
	}
	
	/**
	 * Builds the page in the background. LOADMORECALLBACK points back at shouldOverrideUrlLoading,
	 * and GAFCONVERSATIONSENABLED is set only when both features are on. FULLURISCHEME uses the
	 * abbreviation, or the slug when that is null.
	 */
	class InitializeTemplateTask extends AsyncTask<Void, Void, String> {
		Template tpl;

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Conversation Feed", "Conversation Feed", CAPTION_CONTEXT));
			
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "conversation_feed", null);		
			tpl.assign("LOADMORECALLBACK", CONVERSATION_FEED_SCHEME + "://loadMore");
			
			if (SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false) && SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
                tpl.assign("GAFCONVERSATIONSENABLED", "true");
            }
			String appSlug = SyncEngine.abbreviation(activity);
            if (appSlug == null) { appSlug = SyncEngine.slug(activity);	}
			tpl.assign("FULLURISCHEME", appSlug + "://");
			
			activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
		
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String result) {
			// The fragment's view may be gone by the time the build finishes; then nothing is
			// loaded or fetched.
			if (webView == null) {
				return;
			}
			webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
			// Page scripts reach GenericJavascriptInterface under the name "Android".
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

			// Download feed			
			currentPage = 1;
			Bundle bundle = getArguments();
			// Without "ga_id", globalActivityId stays null and no feed is fetched.
			if (bundle != null && bundle.containsKey("ga_id")) {
				globalActivityId = bundle.getString("ga_id");
				ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, true, null, new StandardSyncCallback());
			}
		}
	}
	
	/**
	 * Always re-fetches page 1. When offline, only the busy flag is cleared, so the next tick
	 * tries again.
	 */
	private void updateFeed() {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			
			@Override
			public void onConnectionDetermined(boolean connected,
					boolean connectionChecked) {
				if (connected) {
					ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, 1, FEED_PAGE_ENTRY_LIMIT, false, null, new UpdateSyncCallback());
				} else {
					feedRefreshRunning = false;
				}
			}
		});
	}
	
	private boolean isProfileFilledOut() {
		boolean hasFilledOutProfile = MyProfileFragment.profileFilledOut(activity);
		boolean isProfilePublished = MyProfileFragment.isProfilePublished(activity);
		return (hasFilledOutProfile && isProfilePublished);
	}
	
	/**
	 * Only reached on a first-load failure; OK closes this fragment.
	 */
	private void showFeedSyncErrorDialog() {
		new AlertDialog.Builder(activity)
		  .setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
		  .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
		    	  popLastFragment();
		      }
		   })
		 .create().show();
	}
	
	/**
	 * Sets the fast-poll count (default 6) and posts refreshTask after the short delay (default 5
	 * → 5000 ms) when a timer exists. The toast says whether the comment goes now or on reconnect.
	 */
	private void beginUpdatePolling() {
		pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
		if (feedRefreshHandler != null && refreshTask != null) {
			int timedPollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5);
			int delayMillis = timedPollTime * 1000;
			feedRefreshHandler.postDelayed(refreshTask, delayMillis);
		}
		
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			
			@Override
			public void onConnectionDetermined(boolean connected,
					boolean connectionChecked) {
				String message;
				if (connected) {
					message = SyncEngine.localizeString(activity, "Your comment will appear in the feed shortly.", "Your comment will appear in the feed shortly.", "ConversationMessageFeed");
				} else {
					message = SyncEngine.localizeString(activity, "Your comment will be sent as soon as you reconnect to the internet.", "Your comment will be sent as soon as you reconnect to the internet.", "ConversationMessageFeed");
				}
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Acts only once a connection is found. It logs the flag and asks for confirmation; Yes flags
	 * and removes the message in the background, then refreshes user data. It returns true at
	 * once, so the web view never follows the link.
	 */
	private boolean flagMessageUriHandler(final Uri uri) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				UserDatabase.logAction(activity, "Flagging GAF Post", "Conversation Feed", uri.getQueryParameter("mds_id"));
				new AlertDialog.Builder(activity)
			    .setTitle(SyncEngine.localizeString(activity, "Flag message"))
			    .setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
			    .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								String mId = uri.getQueryParameter("mds_id");
								UserDatabase.gafPostFlagPost(activity, mId);
								activityFeedInterface.removeConversationElement(mId);
								return null;
							}
							
							@Override
			                public void onPostExecute(Void result) {
								SyncEngine.backgroundUpdateUserInformation(activity, null);								
							}
			        	}.execute();
			        }
			     })
			    .setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which) {
			        }
			   })
			   .setCancelable(false)
			   .create().show();
			}
		});
		return true;
	}
	
	/**
	 * Once connected, opens GlobalActivityFeedFragment with the link's "query" parameter as its
	 * search; returns true so the web view does not navigate.
	 */
	private boolean hashtagGASearchUriHandler(final Uri uri) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
				UserDatabase.logAction(activity, "Sharing GAF Post", "Conversation Feed");
				Bundle bundle = new Bundle();
            	bundle.putString("query", uri.getQueryParameter("query"));
            	GlobalActivityFeedFragment gaf = new GlobalActivityFeedFragment();
            	gaf.setArguments(bundle);
            	PanesURILauncher.launchFragment(activity, gaf, null);
            }
        });
		return true;
	}

}
