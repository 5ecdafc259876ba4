/*
 * Shows a paged activity feed in a WebView built from a template, and lets the user post comments
 * or captioned photos to it. InitializeTemplateTask fills the template off the UI thread, loads
 * it, and requests the first page. StandardSyncCallback and UpdateSyncCallback hand each returned
 * JSON post to activityFeedInterface. While the fragment is resumed, a Handler reruns
 * FeedRefreshTask to fetch the newest posts, using a shorter interval for a number of polls after
 * the user posts. Links tapped in the page come back through shouldOverrideUrlLoading, which
 * routes custom hosts to handlers for load-more, likes, flags, hashtag search, sharing and
 * attendee details.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.Sync.GlobalActivitiesFeedManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.ieee_photonics.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The timer, the sync callbacks and the dialogs share feedRefreshRunning, pollCount, currentPage
 * and captionPictureDialog.
 */
public class GlobalActivityFeedFragment extends FMTemplateFragment {

	public final static String TAG = "GlobalActivityFeedFragment";
	public final static String CAPTION_CONTEXT = "GlobalActivityFeed";
	/**
	 * Number of posts requested per page, both on the initial load and on each load-more.
	 */
	private final static int FEED_PAGE_ENTRY_LIMIT = 100;
	/**
	 * Preview size in dp; Graphics.dpToPx converts it to pixels before the thumbnail is made.
	 */
	private final static int PHOTO_PREVIEW_SIZE = 80;
	/**
	 * The template's load-more link uses this scheme (see LOADMORECALLBACK), and
	 * shouldOverrideUrlLoading consumes every URL that carries it.
	 */
	private final static String GLOBAL_ACTIVITY_SCHEME = "globalactivityfeed";
	
	/**
	 * The same instance must be passed to removeCallbacks in cancelFeedRefreshTimer, or a pending
	 * run would survive the cancel.
	 */
	private Runnable refreshTask;
	/**
	 * Exists only from onResume until onPause or a hashtag search; FeedRefreshTask stops
	 * rescheduling itself once this is null.
	 */
	private Handler feedRefreshHandler;
	/**
	 * Suffix added to every feed download, built from the "query" and "ga_id" arguments; it is an
	 * empty string when neither argument is given.
	 */
	private String uriParams;
	
	Template tpl;
	/**
	 * Assigned in InitializeTemplateTask.doInBackground on both the template and no-template
	 * paths, before the first download starts.
	 */
	private GlobalActivityFeedInterface activityFeedInterface;
	
	private Uri newPictureUri = null;
	/**
	 * Non-null while a caption dialog is open; captionPicture will not open a second one until
	 * upload or cancel clears it.
	 */
	private AlertDialog captionPictureDialog = null;
	
	/**
	 * Set when FeedRefreshTask starts an update, and cleared by UpdateSyncCallback or by the
	 * offline branch of updateFeed, so timer ticks never stack downloads.
	 */
	boolean feedRefreshRunning = false;
	/**
	 * Only while this is true does a failed, empty result show the error dialog; the first
	 * successful or non-empty result clears it.
	 */
	private boolean firstLoad = true;
	/**
	 * Page number last requested; it is reset to 1 when the template loads and advanced only by
	 * loadMore.
	 */
	private int currentPage = 1;
	
	//determines the # of times to check for posted items after a post to the feed has been made
	private int pollCount = 0;
	private boolean profileDialogDisplayed = false;
	
	public GlobalActivityFeedFragment(){
		this.fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Global Activity Feed");
		init();
		
	}
	
	/**
	 * Polling starts only when no handler exists; after onPause there is none. Example: the
	 * default globalActivityPollTime of 60 gives a first refresh 60,000 ms after resume.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// A fresh task is made on each resume; the previous one was already removed from the
		// handler by onPause.
		refreshTask = new FeedRefreshTask();
		
		if (feedRefreshHandler == null) {
			feedRefreshHandler = new Handler();
			
			//schedule the feed to re-query for data x seconds from now
			int pollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60);
			feedRefreshHandler.postDelayed(refreshTask, pollTime*1000);
		}
		
	}
	
	/**
	 * Stops polling while the fragment is not visible; onResume starts it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelFeedRefreshTimer();
	}
	
	/**
	 * The template is built in the background because it reads theme, profile and settings data.
	 */
	private void init(){
		InitializeTemplateTask task = new InitializeTemplateTask();
		task.execute();
	}
	
	@Override 
	protected void onLoadFinished(WebView view, String url) {
		// The feed interface is told the page is ready only after the WebView finishes loading the
		// template.
		activityFeedInterface.setTemplateLoaded(activity);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> views) {
		// The Post button appears only when gafUserPostingEnabled is on (default true); a user
		// whose profile is not both filled out and published gets the profile prompt instead of
		// the post menu.
		if (SyncEngine.isFeatureEnabled(activity, "gafUserPostingEnabled", true)) {
			TextView postButton = new TextView(activity);
			postButton.setClickable(true);
			postButton.setText(SyncEngine.localizeString(activity, "Post"));
			postButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isProfileFilledOut()) {
						showPostDialog();
					} else {
						showProfileDialog();
					}
				}
			});
			
			views.add(postButton);
		}
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url){
		
		// Returning true keeps the WebView from navigating; URLs not handled here go to the base
		// class.
		Uri uri = Uri.parse(url);
		
		// if the callback is reporting that we need more messages, load them
		if (GLOBAL_ACTIVITY_SCHEME.equals(uri.getScheme())) {
			if ("loadMore".equals(uri.getHost())) {
				loadMore();
			}
			// Any URL with the feed scheme is swallowed, even when its host is not loadMore.
			return true;
		}

		// Conversation, like, flag, hashtag and share links work only when gafConversationsEnabled
		// and onlineProfile are both on (each defaults to false); otherwise those URLs fall
		// through to the checks below.
		if (SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false) && SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
			if ("conversation".equals(uri.getHost())) {
				return conversationUriHandler(uri);
			} else if ("likeFeedItem".equals(uri.getHost())) {
				return likeFeedItemUriHandler(uri);
			} else if ("likesList".equals(uri.getHost())) {
				return likesListUriHandler(uri);
			} else if ("flagMessage".equals(uri.getHost())) {
				return flagMessageUriHandler(uri);
			} else if ("hashtagGASearch".equals(uri.getHost())) {
				return hashtagGASearchUriHandler(uri);
			} else if ("shareFeedItem".equals(uri.getHost())) {
				return shareFeedItemUriHandler(uri);
			}
		}
		
		// An attendee link matches on either a path segment or the host; its attendee query value
		// is copied into "person", the key the person detail action reads.
		if (uri.getPathSegments().contains("attendee") || "attendee".equals(uri.getHost())) {
			HashMap<String,String> uriParams = Links.getUriParameters(activity,uri);
			uriParams.put("person", uri.getQueryParameter("attendee"));
			PanesURILauncher.launchFragment(activity, PersonDetailFragment.handlePersonAction(activity, uriParams), null);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	 @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Request code 1010 is the one choosePic uses and 1011 is the one takePic uses; any result
	  // other than RESULT_OK is ignored.
	  if (resultCode == Activity.RESULT_OK && requestCode == 1010){
		  
		  Uri selectedImageUri = null;
		  // With no result intent the URI stays null, and captionPicture then returns without
		  // showing anything.
		  if (data != null) {
			  selectedImageUri = data.getData();
		  }
		  onChoosePic(selectedImageUri);
	   
	  } else if (resultCode == Activity.RESULT_OK && requestCode == 1011){
		  // The camera result carries no URI to read; onTakePic rebuilds the fixed output path
		  // given to the capture intent.
		  onTakePic();
	  }
	 }
	
	/**
	 * Rows are matched back by their localized labels, so the three labels must stay distinct.
	 */
	private void showPostDialog() {
		final List<String> buttons = new ArrayList<String>();
		
		final String commentLabel = SyncEngine.localizeString(activity, "Comment");
		final String choosePicLabel = SyncEngine.localizeString(activity, "Choose Picture...");
		final String takePicLabel = SyncEngine.localizeString(activity, "Take Picture...");

		buttons.add(commentLabel);
		buttons.add(choosePicLabel);
		buttons.add(takePicLabel);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Post"));
		final String[] itemsArray = buttons.toArray(new String[buttons.size()]);
		builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//comment
				if(commentLabel.equals(itemsArray[which])){
					if(isProfileFilledOut()) {
						comment();								
					} else {
						showProfileDialog();
					}
					//choose pic
				} else if(choosePicLabel.equals(itemsArray[which])){

					// Choosing a picture needs storage write permission; a denial does nothing.
					requestPermissions(SyncEngine.localizeString(activity, "storagePermissionRequested", "The external storage write permission is required for selecting photos."), new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionHandler.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							choosePic();
						}

						@Override
						public void onPermissionDenied() { }
					}, true);
					
					//take pic
				} else if(takePicLabel.equals(itemsArray[which])){

					// Taking a picture needs both camera and storage permissions, because the
					// photo is written to external storage.
					requestPermissions(SyncEngine.localizeString(activity, "cameraPermissionRequested", "The camera and external storage write permissions are required for taking photos."), new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							takePic();
						}

						@Override
						public void onPermissionDenied() { }
					}, true);
				}
			}
		});
		
		builder.show();
		
	}
	
	/**
	 * Shown when a like is tapped without an online profile login; the positive button starts that
	 * login for this fragment.
	 */
	private void showOPLDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Login"))
			.setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt", "You must be logged in to use this feature."))
			.setPositiveButton(SyncEngine.localizeString(activity, "Online Profile Login"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    OPLFragment.onlineProfileLogin(activity, GlobalActivityFeedFragment.this);
                }
            })
			.setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Button pressed, close the dialog
                	return;
                }
            })
            .setCancelable(false)
            .create();
		dialog.show();
	}
	
	private void showProfileDialog() {

		// Both buttons close the dialog, and it cannot be dismissed by tapping outside; My Profile
		// also opens MyProfileFragment.
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
			.setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt", "To post, you must have a completed and published profile. Tap My Profile to update your profile."))
			.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	addFragment(new MyProfileFragment());
                }
            })
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Button pressed, close the dialog
                	return;
                }
            })
            .setCancelable(false)
            .create();
		dialog.show();
	}
	
	private void showFeedSyncErrorDialog() {
		// Shown only on the first load, when the download failed and returned no posts; OK pops
		// this fragment.
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
		.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	popLastFragment();
            }
        })
        .create();
	dialog.show();
	}
	
	private void comment() {
		// On Post, the text is read on the UI thread, saved in the background, and then a
		// user-info sync and the faster post polling start.
		UserDatabase.logAction(activity, "Commenting", "Global Activity Feed");
		
		LayoutInflater adbInflater = LayoutInflater.from(activity);
		View inputLayout = adbInflater.inflate(R.layout.text_input_dialog_, null);
		final EditText comment = (EditText) inputLayout.findViewById(R.id.text_input);

	    new AlertDialog.Builder(activity)
	        .setView(inputLayout)
	        .setPositiveButton(SyncEngine.localizeString(activity, "Post"), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 new AsyncTask<Void, Void, Void>() {

					String postText;
		        	 
					@Override
					protected void onPreExecute() {
						// The EditText is read here on the UI thread, not in doInBackground,
						// because Android views may only be touched from the UI thread.
						postText = comment.getText().toString();
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						// Empty text saves nothing, yet onPostExecute still syncs, starts polling
						// and shows the toast.
						if (postText != null && postText.length() > 0) {
							UserDatabase.addUserGlobalActivityPost(activity, postText, null);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						SyncEngine.backgroundUpdateUserInformation(activity, null);
						beginPostUpdatePolling();
					}
				}.execute();
			 }
	        })
	        .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // just close
			 }
	        })
	        .setTitle(SyncEngine.localizeString(activity, "Enter a comment"))
	        .show();
	}
	
	/**
	 * Any image type is accepted; the chosen content URI returns through onActivityResult with
	 * code 1010.
	 */
	private void choosePic() {
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		UserDatabase.logAction(activity, "Choosing Photo", "Global Activity Feed");
		String title = SyncEngine.localizeString(activity, "Select Picture");
		Intent chooserIntent = Intent.createChooser(pickIntent, title);
		startActivityForResult(chooserIntent, 1010);
	}
	
	private void onChoosePic(Uri pictureUri){
		captionPicture(pictureUri);
	}
	
	private void takePic(){
		// The photo goes to the fixed path temp.jpg at the external storage root, as a URI from
		// Links.createFileUri; onTakePic rebuilds the same path to find it.
		try {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String file = "temp.jpg";
			File newPictureFile = new File(Environment.getExternalStorageDirectory(),	file);
			Uri pictureUri = Links.createFileUri(activity, newPictureFile);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

			UserDatabase.logAction(activity, "Taking Photo", "Global Activity Feed");
			startActivityForResult(captureIntent, 1011);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Running out of memory here shows the picture-too-large toast; other exceptions are
			// only printed.
			UploadPicture.showPictureTooLargeToast(activity);
		}
	}
	
	private void onTakePic(){
		// Must name the same file as takePic, or the caption step would preview and upload a
		// different file.
		Uri selectedUri = Links.createFileUri(activity, new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		captionPicture(selectedUri);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void captionPicture(final Uri pictureUri) {
		// Dialog is modal; prevent trying to display a second dialog
		// before the first one is closed
		if (captionPictureDialog != null) {
			return;
		}
		
		if (pictureUri == null) {
			return;
		}
		
		Bitmap thumb = null;
		try {
			// The thumbnail is scaled to 80 dp in pixels and then passed through
			// Image.autoRotateBitmap with the same URI. Any exception or OutOfMemoryError is
			// reported silently, and the dialog still opens without a preview.
			thumb = Image.getThumbnail(activity, pictureUri, Graphics.dpToPx(activity,PHOTO_PREVIEW_SIZE));
			thumb = Image.autoRotateBitmap(activity, thumb, pictureUri);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			thumb = null;
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			thumb = null;
		}
		
		LayoutInflater adbInflater = LayoutInflater.from(activity);
		View captionPhotoView = adbInflater.inflate(R.layout.caption_photo, null);
		
		ImageView photoPreviewIv = (ImageView) captionPhotoView.findViewById(R.id.photoPreviewIv);
		// Before KitKat the preview is drawn in a software layer.
		if (!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
			photoPreviewIv.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		if (thumb != null) {
			photoPreviewIv.setImageBitmap(thumb);
		} else {
			photoPreviewIv.setVisibility(View.GONE);
		}
		
		final EditText photoCaption = (EditText) captionPhotoView.findViewById(R.id.photoCaptionEt);
		photoCaption.setHint(SyncEngine.localizeString(activity, "Caption"));
		
		captionPictureDialog = new AlertDialog.Builder(activity)
					.setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
					.setView(captionPhotoView)
					.setPositiveButton(SyncEngine.localizeString(activity, "Upload"),
						new DialogInterface.OnClickListener() {
					         @Override
					         public void onClick(DialogInterface dialog, int which) {
					        	// upload the pic and close the dialog
								 String pictureCaption = photoCaption.getText().toString();
								 
								 dismissCaptionDialog();
								 savePicPost(pictureCaption, pictureUri);
								 beginPostUpdatePolling();
					         }
					})
					// Leaving the dialog with back or an outside tap also lets the next picture be
					// captioned.
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							captionPictureDialog = null;
						}
					})
					.create();
		
		captionPictureDialog.show();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private void savePicPost(final String message, final Uri uri){
		new AsyncTask<Void, Void, Void>() {	
			@Override
			protected Void doInBackground(Void... params) {
				UserDatabase.addUserGlobalActivityPost(activity, message, uri);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				SyncEngine.backgroundUpdateUserInformation(activity, null);
			}
		}.execute();
	}
	
	private void loadMore() {
		// The page counter is advanced only once a connection is found. When the device is
		// offline, no download is made and no page is skipped.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			
			@Override
			public void onConnectionEstablished() {
				currentPage ++;
				// The overlay stays up until StandardSyncCallback hides it. Example: after the
				// initial page 1, the first load-more asks for page 2 with 100 entries.
				activityFeedInterface.showOverlay();
				GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage, FEED_PAGE_ENTRY_LIMIT, false, uriParams, null, new StandardSyncCallback());
			}
		});
	}

	/**
	 * Removing the pending task and nulling the handler also makes a FeedRefreshTask that is
	 * already running stop rescheduling. Clearing the flag lets the next resume start an update at
	 * once.
	 */
	private void cancelFeedRefreshTimer() {
		if (feedRefreshHandler != null) {
			feedRefreshHandler.removeCallbacks(refreshTask);
			feedRefreshHandler = null;
		}
		
		feedRefreshRunning = false;
	}
	
	private void updateFeed() {
		// Polling always fetches page 1, limited to globalActivityPollLimit posts (default 5), and
		// sends the result to UpdateSyncCallback.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				if(connected){
					int feedLimit = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollLimit", 5);
					GlobalActivitiesFeedManager.downloadGlobalActivities(activity, 1, feedLimit, false, uriParams, null, new UpdateSyncCallback());
				} else{
					// No download starts while offline, so no callback will clear the flag; it is
					// cleared here so the next tick can try again.
					feedRefreshRunning = false;
				}
			}
		});
	}
	
	
	
	@SuppressLint("Recycle")
	private synchronized void dismissCaptionDialog() {
		if (captionPictureDialog != null && captionPictureDialog.isShowing()) {
			captionPictureDialog.dismiss();
			captionPictureDialog = null;
		}
	}
	
	private void beginPostUpdatePolling() {
		// poll more often for a while so the new post shows up soon
		pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
		if (feedRefreshHandler != null && refreshTask != null) {
			int pollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5);
			feedRefreshHandler.postDelayed(refreshTask, pollTime*1000);
		}
		
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				String message;
				if (connected) {
					message = SyncEngine.localizeString(activity, "Your post will appear in the feed shortly.", "Your post will appear in the feed shortly.", CAPTION_CONTEXT);
				} else {
					message = SyncEngine.localizeString(activity, "Your post will be sent as soon as you reconnect to the internet.", "Your post will be sent as soon as you reconnect to the internet.", CAPTION_CONTEXT);
				}
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Each run starts one update unless one is still running, then schedules itself again. Example
	 * with the default pollCount of 6: a run leaves 5 and waits 5 s; the sixth run leaves 0, so
	 * the delay after it is 60 s.
	 */
	class FeedRefreshTask implements Runnable {
		@Override
		public void run () {
			if (feedRefreshHandler != null) {
				// check if the previous feed refresh has completed.
				if (!feedRefreshRunning) {
					// run the feed refresh
					feedRefreshRunning = true;
					updateFeed();
					if (pollCount > 0) pollCount--;			// reduce the poll count, but not to go negative
				}
				
				int pollTime;	// to get an interval in milliseconds
				// The interval is chosen after the decrement, so the run that takes pollCount from
				// 1 to 0 already uses the long interval. A run skipped because an update is still
				// running does not decrement.
				if (pollCount > 0) {
					// update the feed at the shorter post-polling interval
					pollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5) *1000;
				} else {
					pollTime = SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) *1000;
				}
				
				// reset the timer
				feedRefreshHandler.postDelayed(this, pollTime);
			}
		}
	}
	
	// Class for receiving callbacks for when to update the interface of the global
	// activity feed during background polling.
	class UpdateSyncCallback implements GlobalActivitiesFeedManager.FeedListener {

		@Override
		public void feedUpdated(boolean success, int page, List<JSONObject> postList) {
			// Cleared for every result, successful or not, so the next timer tick can start
			// another update.
			feedRefreshRunning = false;	// allow the next sync call to proceed

			// Failed results add nothing, but the overlay is still hidden.
			if (success) {
				if (postList.size() > 0) {
					for (JSONObject post : postList) {
						activityFeedInterface.addItem(post.toString());
					}
				}
			}
			activityFeedInterface.hideOverlay();
		}
	}
	
	class StandardSyncCallback implements GlobalActivitiesFeedManager.FeedListener {

		@Override
		public void feedUpdated(boolean success, int page, List<JSONObject> postList) {
			
			if (firstLoad) {
				// prompt the user with an error if the feed failed and is empty
				// otherwise the feed data is good, so move along
				if (!success && postList.size() < 1) {
					showFeedSyncErrorDialog();
				} else {
					firstLoad = false;
				}
			}
			
			// Load More is shown only for a successful page 2 or later with at least one post.
			// Example: the initial page 1 hides it even with 100 posts, while page 2 with 40 posts
			// shows it.
			if (success && page >= 2 && postList.size() >= 1)
				activityFeedInterface.showLoadMore();
			else
				activityFeedInterface.hideLoadMore();
			
			// Posts are added even when success is false, if any came back.
			for (JSONObject post : postList) {
				activityFeedInterface.addItem(post.toString());
			}
			activityFeedInterface.hideOverlay();
		}
	}

	
	/**
	 * doInBackground builds the HTML; onPostExecute loads it and starts the first download on the
	 * UI thread.
	 */
	class InitializeTemplateTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String output) {
			
			// If the WebView is gone by now, nothing is loaded and no download starts.
			if (webView == null) {return;}

			// Load the template into the webview
			webView.loadDataWithBaseURL(null, output, "text/html", "UTF-8", null);
			//add the javascript interface
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			currentPage = 1;
			// Rebuilt on every template load. Example: a query of "a b" gives "&query=a%20b".
			uriParams = "";
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("query")) {
					uriParams += "&query=" + Uri.encode(args.getString("query"));
				}
				if (args.containsKey("ga_id")) {
					uriParams += "&ga_id=" + Uri.encode(args.getString("ga_id"));
				}
			}
			
			// The result goes to StandardSyncCallback, whose firstLoad check decides whether a
			// failure closes the fragment.
			GlobalActivitiesFeedManager.downloadGlobalActivities(activity, currentPage, FEED_PAGE_ENTRY_LIMIT, true, uriParams, null, new StandardSyncCallback());
		}

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Global Activity", "Global Activity", CAPTION_CONTEXT));
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "global_activity_feed", null, false);
			// A missing template makes the task return null, so onPostExecute loads null content;
			// the feed interface is still created for the callbacks that follow.
			if(tpl == null){
				activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
				return null;
			}
			
			tpl.assign("LOADMORECALLBACK", GLOBAL_ACTIVITY_SCHEME+"://loadMore");
			// Uses the same feature pair that lets shouldOverrideUrlLoading handle conversation
			// links.
			if (SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", false) && SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
				tpl.assign("GAFCONVERSATIONSENABLED", "true");
			}
			// With no attendee data the template gets an empty user name.
			AttendeeData currentUserData = MyProfileFragment.getAttendeeData(activity);
			String userName;
			if(currentUserData != null){
				userName = currentUserData.name;
			} else {
				userName = "";
			}
			
			tpl.assign("USERNAME", userName);

            String mdsId = SyncEngine.getMdsId(activity);
            String fmId;
            
            // The user id is the MDS id, falling back to the fmid when that is null or empty.
            if(mdsId == null || mdsId.isEmpty()){
                fmId = SyncEngine.getFmid(activity);
            } else{
                fmId = mdsId;
            }
            
            tpl.assign("USERID", fmId);
			tpl.assign("Likes", SyncEngine.localizeString(activity, "Likes"));
			String slug;
			// FULLURISCHEME is the abbreviation when it is non-null, otherwise the slug, followed
			// by "://".
			if(SyncEngine.abbreviation(activity) != null){
				slug = SyncEngine.abbreviation(activity);
			} else{
				slug = SyncEngine.slug(activity);
			}
			tpl.assign("FULLURISCHEME", slug + "://");
            
			// Created and cleared before parsing, so feed items from any earlier load are dropped.
			activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
			activityFeedInterface.clearItems();
			
			return finishParsingTemplate(tpl);
		}
	}
	
	private boolean conversationUriHandler(Uri uri) {
		// Opens the conversation for the ga_id in the link, which may be null if the link has
		// none.
		Bundle args = new Bundle();
		args.putString("ga_id", uri.getQueryParameter("ga_id"));
		ConversationMessageFeedFragment conversationFragment = new ConversationMessageFeedFragment();
		conversationFragment.setArguments(args);
		PanesURILauncher.launchFragment(activity, conversationFragment, null);
		return true;
	}
	
	private boolean flagMessageUriHandler(final Uri uri) {
		// The work depends on the connectivity result, so true is returned at once; offline,
		// nothing happens. "Yes" flags the cm_id post in the background, removes it from the page
		// and then syncs.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				if(connected){
					UserDatabase.logAction(activity, "Flagging GAF Post", "Global Activity Feed", uri.getQueryParameter("cm_id"));
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "Flag message"))
							.setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
							.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(Void... params) {
											String cm_id = uri.getQueryParameter("cm_id");
											UserDatabase.gafPostFlagPost(activity, cm_id);
											activityFeedInterface.removeConversationElement(cm_id);
											return null;
										}
										
										@Override
										protected void onPostExecute(Void result) {
											SyncEngine.backgroundUpdateUserInformation(activity, null);
										}
				                	}.execute();
				                }
				            })
							.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                    //Button pressed, close the dialog
				                	return;
				                }
				            })
				            .setCancelable(false)
				            .create();
					dialog.show();
				}
			}
		});
		return true;
	}
	
	private boolean likeFeedItemUriHandler(final Uri uri) {
		// Liking a post requires an OPL account
		if (!SyncEngine.isLoggedInToOpl(activity)) {
			showOPLDialog();
		} else if(!isProfileFilledOut()) {
			showProfileDialog();
		} else {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
				@SuppressWarnings("unchecked")
				@Override
				public void onConnectionDetermined(boolean connected, boolean promptUser) {
					if(connected){
						UserDatabase.logAction(activity, "Liking GAF Post", "Global Activity Feed", uri.getQueryParameter("ga_id"));
						AsyncTask<Void, Void, Void> likeTask = new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								String gaId = uri.getQueryParameter("ga_id");
								String action = uri.getQueryParameter("action");
								// The ga_id and action values come straight from the link and are
								// passed through unchanged.
								UserDatabase.gafPostAddLike(activity, gaId, action);
								activityFeedInterface.toggleLike(gaId);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								SyncEngine.backgroundUpdateUserInformation(activity, null);
							}
							
						};
						likeTask.execute();
					}
				}
			});
		}
        
        return true;
	}
	
	private boolean likesListUriHandler(final Uri uri) {
		// Online only: fetches the likers for the ga_id with a GET that uses a 10 s connect
		// timeout and a 60 s read timeout, then opens the people list.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@SuppressWarnings("unchecked")
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				if (connected) {
					UserDatabase.logAction(activity, "Displaying likes list for GAF Post", "Global Activity Feed", uri.getQueryParameter("ga_id"));
					
					new AsyncTask<Void, Void, Void>() {
						
						String attendeeList = null;
						
						@Override
						protected void onPreExecute() { }
						
						@Override
						protected Void doInBackground(Void... params) {
							HttpURLConnection urlConnection = null;
							try {
								// The request is authenticated with the user's fmid and secure_id,
								// taken from SyncEngine.
								String url = SyncEngine.getSyncEndpoint(activity) + "/global_activity_likes?ga_id=" + uri.getQueryParameter("ga_id")
										+ "&fmid=" + SyncEngine.getFmid(activity)
										+ "&secure_id=" + SyncEngine.getSecureId(activity);
								
								URL u = new URL(url);
								urlConnection = (HttpURLConnection) u.openConnection();

								urlConnection.setConnectTimeout(10000);
								urlConnection.setReadTimeout(60000);
								urlConnection.setRequestMethod("GET");

								urlConnection.connect();

								StringBuilder downloadedData = new StringBuilder();
								String line;

								InputStream inputStream = urlConnection.getInputStream();
								int responseCode = urlConnection.getResponseCode();
								// On a status other than 200, attendeeList stays null and the
								// people list opens without a custom list.
								if (responseCode != HttpURLConnection.HTTP_OK) {
									return null;
								}

								BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
								while ((line = in.readLine()) != null) {
									downloadedData.append(line);
								}
								
								attendeeList = downloadedData.toString();
							} catch (Exception e) {
								System.out.println("likesListUriHandler: Exception occurred download attendee list. "
										+ e.toString());
							} finally {
								// Disconnecting also closes the reader's stream.
								if (urlConnection != null) urlConnection.disconnect();
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							TimedFragment peopleListFragment = PeopleListFragment.handlePeopleFragmentAction(activity);
							// Arguments are attached only when the download succeeded; otherwise
							// the fragment is launched with the default arguments it came with.
							if (attendeeList != null) {
								Bundle args = new Bundle();
								peopleListFragment.setArguments(args);
								
								args.putString("customAttendeeList", attendeeList);
							}
							PanesURILauncher.launchFragment(activity, peopleListFragment, null);
						}
						
					}.execute();
				}
			}
		});

		return true;
	}
	
	private boolean hashtagGASearchUriHandler(final Uri uri) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				if(connected){
					// This fragment's timer is stopped before a new instance filtered by the
					// hashtag query is opened, so the two do not both poll.
					cancelFeedRefreshTimer();
					UserDatabase.logAction(activity, "Hashtag search for GAF Post", "Global Activity Feed");
					
					Bundle args = new Bundle();
					args.putString("query", uri.getQueryParameter("query"));
					GlobalActivityFeedFragment fragment = new GlobalActivityFeedFragment();
					fragment.setArguments(args);
					PanesURILauncher.launchFragment(activity, fragment, null);
				}
			}
		});
		return true;
	}
	
	private boolean shareFeedItemUriHandler(final Uri uri) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser) {
				if(connected){
					UserDatabase.logAction(activity, "Sharing GAF Post", "Global Activity Feed");
					HashMap<String,String> uriParameters = Links.getUriParameters(activity, uri);
			        // All link parameters are passed to the share action along with an empty
			        // globalActivityFeed entry.
			        uriParameters.put("globalActivityFeed", "");
					ShareFriendsListFragment.handleShareAction(activity, uriParameters, getCurrentFragment());
				}
			}
		});
        
        return true;
	}
	
	private boolean isProfileFilledOut(){		
		// Posting requires a profile that is both filled out and published.
		boolean profileFilledOut = MyProfileFragment.profileFilledOut(activity);
		boolean profileIsPublished = MyProfileFragment.isProfilePublished(activity);
		
		return profileFilledOut && profileIsPublished;
	}
}
