/*
 * Renders one product's detail page in a WebView and reacts to the links inside it. A background
 * task loads the product named by the "id" argument and gathers its booths, survey and optional
 * custom section layout. It then fills an HTML template and a sidebar and hands the finished HTML
 * to the WebView. Clicks come back through overrideUrl, which dispatches on the link's host to
 * bookmarking, video, handout and picture actions or a booth chooser. Download rows in the user
 * database set each resource button's state, both while building the page and through JavaScript
 * calls whenever downloads change.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own translation source for template text, its own handler for links clicked in the
 * page, and a listener for download changes. The product, sidebar and detailInterface fields are
 * filled by InitializeProductDetailTask and read afterwards by the UI callbacks, which is why some
 * of those callbacks check product for null first.
 */
@SuppressWarnings({"WeakerAccess", "unchecked", "Convert2Diamond"})
public class ProductDetailFragment extends FMTemplateFragment implements TranslationInterface, FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {

    // Localization context for every caption on this page; it is also passed when loading the
    // template and when titling and toggling sidebar buttons.
    public static final String CAPTION_CONTEXT = "Products";

    public static final String TAG = "ProductDetailFragment";
    // Local broadcast action whose intent must carry an "id" extra holding a handout server id.
    // The receiver adds a notes adornment to the page element named "handout_" plus that id, which
    // is the same id parseResources gives the handout's list item.
    public static final String HANDOUT_NOTES_UPDATED = "productHandoutNotesUpdated";

    // Sidebar button keys this page supports. While the page is built, product_rate,
    // get_directions and see_booth are hidden when their data is missing, and add_favorite is the
    // button updateBookmarkUI toggles.
    public static final String[] SIDEBAR_BUTTONS = new String[]{"add_favorite", "product_rate", "see_booth", "get_directions", "share", "toggle_help"};

    // Null until doInBackground loads it, and it stays null when that load fails. The receiver,
    // handleHandouts and onPostExecute each check for that before using it.
    Product product;
    // Resolved in doInBackground: the product's survey_id attribute first, then the show record's
    // product_survey_id. It is empty when neither exists, and the rate button is then hidden.
    String surveyId;
    // Server id of the booth with the largest bounds area, used as the destination of the
    // directions button. It stays null when there are no booths or none has a positive area.
    String largestBoothServerId;
    String largestBoothPlaceServerId;
    // Booths holding this product, ordered by place name and then booth number. The booth chooser
    // lists their numbers in this same order, so the position the dialog reports indexes straight
    // back into this list.
    List<Booth> boothArrayList;
    // Handout ids that already have user notes, loaded once per page build. parseResources adds
    // the notes adornment for these; notes added later arrive through the HANDOUT_NOTES_UPDATED
    // broadcast instead.
    List<String> handoutsWithNotes;

    // Current language, set at the start of doInBackground before any translation is requested. It
    // also selects the custom_detail row whose locale matches.
    String language;

    private TemplateSidebar sidebar;
    private DetailInterface detailInterface;
    // Bound to the Looper of the thread that constructs the fragment. handleHandouts posts its
    // WebView calls here, so they run on that thread whatever thread downloadsChanged is called
    // on.
    Handler handler = new Handler();


    // Gives the base class this fragment's tag and marks it as not being a left-pane fragment.
    public ProductDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    // Builds the fragment for a product link: the "product" parameter becomes the "id" argument
    // that doInBackground uses to load the product. A missing parameter stores a null id.
    public static TimedFragment handleProductAction(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putString("id", params.get("product"));
        TimedFragment detailFragment = new ProductDetailFragment();
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    // Registers the one receiver under both actions and only then starts the loading task, so
    // broadcasts sent while the product is still loading already reach the receiver.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Product Item Detail");
        setUseActiveFragmentMenuOnly(true);
        setURLListener(this);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("productUpdated"));
        init();
    }

    // One unregister call is enough: LocalBroadcastManager removes every filter registered for
    // this receiver, here both actions added in onActivityCreated.
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    // Download notifications are received only between onStart and onStop; changes made while the
    // fragment is stopped are not pushed to the page by this listener.
    @Override
    public void onStart() {
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    // Any download change re-reads the state of every handout and video on the page, not just the
    // one that changed.
    @Override
    public void downloadsChanged() {
        handleHandouts();
    }

    // Runs when the WebView finishes a page load and fires the help entry keyed ch_tmpl_product
    // each time.
    @Override
    public void onLoadFinished(WebView view, String url) {
        helpManager.trigger("ch_tmpl_product");
    }

    // Handles both local broadcast actions registered in onActivityCreated; any other action is
    // ignored.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case HANDOUT_NOTES_UPDATED:
                    // The element id is built the same way parseResources builds ITEMID for
                    // handouts, so the adornment lands on the matching list item.
                    String handoutId = intent.getExtras().getString("id");
                    detailInterface.addHandoutNotesAdornment("handout_" + handoutId);
                    break;
                case "productUpdated":
                    // A product still loading has no bookmark button yet.
                    if (product != null) {
                        updateBookmarkUI();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Starts a fresh loading task on each call. AsyncTask.execute runs tasks one at a time on a
    // shared background thread, so a second call waits for the first to finish.
    protected void init() {
        new InitializeProductDetailTask().execute();
    }

    // Sets the loading state of each handout and video button by calling Template.setButtonLoading
    // in the page with the element id and two flags. Per item the user database decides: completed
    // equal to 1 gives (false, true), a row with any other completed value gives (true, false),
    // and no row gives (false, false). The ids, handout_ or video_ plus the server id, match the
    // ITEMID values parseResources writes, so the JavaScript finds the same elements.
    private void handleHandouts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A product still loading has no handouts on the page yet; onPostExecute runs
                // this again once it is loaded.
                if (product == null) {
                    return;
                }

                Cursor cursor = null;
                // Joins through products so only this product's handouts of type product are
                // listed, sorted by sortText and then title.
                QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT handouts.serverId as id, url FROM handouts INNER JOIN products ON handouts.assignedId = products.serverId WHERE products.serverId = ? AND handouts.assignedType = 'product' ORDER BY handouts.sortText, handouts.title COLLATE NOCASE", new String[]{product.serverId}); // TODO: Does this need a deleted <> 1 ?
                while (results.moveToNext()) {
                    String id = results.getString(0);
                    String url = results.getString(1);
                    try {

                        // A download counts for this product when its url matches or its stored
                        // name equals the last path segment. For a url ending in files/guide.pdf
                        // the name tried is guide.pdf; a url with no slash gives lastIndexOf of
                        // -1, so the whole url is used as the name.
                        cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, url, url.substring(url.lastIndexOf("/") + 1)});// To determine if there is a local copy.
                        // Only the first matching row decides the state; any further rows for the
                        // same item are ignored.
                        if (cursor.moveToFirst()) {
                            if (cursor.getInt(0) == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", false, false)");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } finally {
                        // The cursor is closed after each item, so each loop pass opens and
                        // releases its own query.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Rows come from every format of each video assigned to this product, with no
                // format filter, so a video with several formats has its button set once per
                // format and the last row's state is what stays on it.
                results = FMDatabase.getDatabase(activity).rawQuery("SELECT videos.serverId as id, vf.url as url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE assignedId = ? ORDER BY sortText, title COLLATE NOCASE", new String[]{product.serverId}); // TODO: Does this need a deleted <> 1 ?
                while (results.moveToNext()) {
                    String id = results.getString(0);
                    String url = results.getString(1);

                    try {
                        // Same owner, url and file-name match as for handouts, so the video
                        // buttons follow the same three states.
                        cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, url, url.substring(url.lastIndexOf("/") + 1)});// To determine if there is a local copy.
                        if (cursor.moveToFirst()) {
                            if (cursor.getInt(0) == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", false, false)");
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        });
    }

    // Returns true when the link was handled here; every other link goes to the base class's
    // shouldOverrideUrlLoading, whose result is returned.
    @Override
    public boolean overrideUrl(final WebView webView, String sUrl) {
        Uri uri = Uri.parse(sUrl);

        // Only links using the app's own scheme, and the booth chooser's selectbooth link, are
        // routed here. Any other link, including one that is not a URL the app handles, falls
        // through to the base class loader. A URL with no
        // scheme makes getScheme() return null, so equals would throw.
        if (uri.getScheme().equals(SyncEngine.urlscheme(activity)) || sUrl.startsWith("selectbooth://")) {
            ArrayList<String> path = new ArrayList<>();
            path.add(uri.getHost());
            path.addAll(uri.getPathSegments());

            HashMap<String, String> params = new HashMap();

            // Splits off the query by hand: everything after the first "?" is rejoined with "?" so
            // a later "?" stays in the query, then it is split on "&" and "=", with only the value
            // percent-decoded. For the query type=product&url=a%2Fb.pdf&handoutId=7 this yields
            // type=product, url=a/b.pdf and handoutId=7.
            String[] urlParts = uri.toString().split("\\?");
            ArrayList<String> list = new ArrayList<>(Arrays.asList(urlParts));
            boolean first = true;
            if (list.size() > 1) {
                StringBuilder query = new StringBuilder();
                list.remove(0);
                for (String pair : list) {
                    if (first) {
                        first = false;
                    } else {
                        query.append("?");
                    }
                    query.append(pair);
                }
                String[] keyValues = query.toString().split("&");
                for (String keyValue : keyValues) {
                    // A pair with no "=" is stored with a null value, and k= also maps to null
                    // because split drops the trailing empty string. For a pair such as k=a=b only
                    // the text between the first and second "=" is kept, giving a.
                    String[] keyValueArray = keyValue.split("=");
                    if (keyValueArray.length > 1) {
                        params.put(keyValueArray[0], Uri.decode(keyValueArray[1]));
                    } else {
                        params.put(keyValueArray[0], null);
                    }
                }
            }

            // The host picks the action, and each host branch consumes the link and returns true.
            // Comparing with the literal first keeps a null host from throwing.
            if ("toggleBookmark".equals(uri.getHost())) {
                toggleBookmark();
                return true;
            }

            if ("video".equals(uri.getHost())) {
                // video_id is the parameter parseResources places in each video's ITEMURL.
                String videoId = params.get("video_id");
                handleProductVideo(activity, videoId);
                return true;
            }

            if ("handout".equals(uri.getHost())) {
                // handoutId comes from the handout ITEMURL built in parseResources; a link without
                // it passes null to the helper.
                handleProductHandout(activity, params.get("handoutId"));
                return true;
            }

            if ("picture".equals(uri.getHost())) {
                String picId = params.get("picture_id");
                // Passing this fragment lets the picture fragment be added next to it by the panes
                // activity.
                handleProductPicture(activity, picId, this);
                return true;
            }

            // Reached from the see_booth button when the product is in more than one booth,
            // because doInBackground points that button at this selectbooth link.
            if (sUrl.startsWith("selectbooth://")) {
                // Dialog items are the booth numbers in list order, so the clicked position
                // matches the index in boothArrayList.
                String[] boothIds = new String[boothArrayList.size()];
                int i = 0;
                for (Booth booth : boothArrayList) {
                    boothIds[i++] = booth.number;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                // Need to make the title this way to get bold text.
                TextView title = new TextView(activity);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                // Five dp of padding converted to pixels for this screen's density and applied on
                // all four sides of the title.
                int padding = Graphics.dpToPx(activity, 5);
                title.setPadding(padding, padding, padding, padding);
                title.setText(SyncEngine.localizeString(activity, "This product is located in multiple booths. Which booth would you like to see located on the map?"));
                alert.setCustomTitle(title);

                alert.setItems(boothIds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();

                        Booth selBooth = boothArrayList.get(i);
                        // The chosen booth becomes a map link that is fed back through
                        // overrideUrl. Its scheme matches, but the host map has no branch here, so
                        // it falls through to the base class loader. For booth serverId 12 on
                        // place 3 the link's query reads map=3&booth=12&product= followed by the
                        // product id.
                        String url = SyncEngine.urlscheme(activity) + "://map?map=" + selBooth.placeId + "&booth=" + selBooth.serverId + "&product=" + product.serverId;
                        overrideUrl(webView, url);
                    }
                });

                alert.show();
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(webView, sUrl);
    }

    // When BookmarkManager.requireLoginToBookmark returns true for this setting, the login dialog
    // is shown and the bookmark stays as it was. Otherwise the product-updated notification is
    // sent, the bookmark is flipped in the user database, and the button is refreshed from the
    // stored value.
    private void toggleBookmark() {
        String setting = "RequireLoginToBookmarkProducts";
        if (BookmarkManager.requireLoginToBookmark(activity, setting)) {
            BookmarkManager.displayLoginRequiredDialog(activity, this, setting);
            return;
        }
        FMPanesActivity.onProductUpdated(activity, product.serverId);
        UserDatabase.toggleProductBookmark(activity, product.serverId);
        updateBookmarkUI();
    }

    // Reads the stored bookmark state rather than flipping a local flag, so the button and the
    // spoken message match the database. It needs product and sidebar to be set, which is why its
    // callers wait for the product to load.
    private void updateBookmarkUI() {
        boolean isProductBookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);

        if (isProductBookmarked) {
            speakText("Product Bookmarked");
        } else {
            speakText("Product Unbookmarked");
        }

        sidebar.toggleButton("add_favorite", isProductBookmarked, CAPTION_CONTEXT);
    }

    // Shows the action dialog for one mp4 product video; if no such video exists, nothing is
    // shown. A download row with a non-null completed value adds Open, no row at all adds Download
    // and Stream, and Email is added every time. A row whose completed is null therefore leaves
    // only Email. Open and Stream share the positive slot, which works because they never appear
    // together.
    private static void handleProductVideo(final Context ctx, String videoId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
        builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
        boolean foundLocalVersion = false;
        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, assignedId, url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE videos.serverId = ? AND assignedType = 'product' AND vf.type = 'mp4'", new String[]{videoId});// TODO: Does this need to check for last google service login to determine content locked?
        String videoName;
        if (results.moveToFirst()) {
            videoName = results.getString(0);
        } else {
            return;
        }
        final String url = results.getString(2);

        // The owning product is looked up by the video's assignedId so its id and name can be
        // logged, queued with the download, and used as the email subject.
        QueryResults productResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE serverId = ?", new String[]{results.getString(1)});
        productResults.moveToFirst();
        final String productId = productResults.getString(0);
        final String productName = productResults.getString(1);

        Cursor cursor = null;
        try {
            // Here a download is matched on url alone, not on owner or file name as the page's
            // buttons are.
            cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});// To determine if there is a local copy.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    final String filePath = cursor.getString(2);
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (ctx instanceof PanesActivity) {
                                ((PanesActivity) ctx).disableSplashScreen();
                            }
                            UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);

                            // Below Android N the file path is passed as a file URI; from N on it
                            // goes through Links.createFileUri with a read grant added to the
                            // intent.
                            Intent intent = new Intent(ctx, VideoPlayer.class);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
                            } else {
                                intent.setDataAndType(Links.createFileUri(ctx, new File(filePath)), "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            ctx.startActivity(intent);
                        }
                    });
                }
                // Set for any matching row, including one whose completed is null, and that
                // withholds Download and Stream below.
                foundLocalVersion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!foundLocalVersion) {
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both network actions wait for ConnectivityCheck, and only its
                    // onConnectionEstablished callback does anything here.
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Downloading Product Video", productId, videoId);
                            // Queued as a productVideo download under the product's id and name,
                            // which is the owner the page later matches in userDownloads.
                            DownloadsManager.addDownload(ctx, "productVideo", productId, productName, videoId, videoName, url);
                        }
                    });
                }
            });

            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);
                            Intent intent = new Intent(ctx, VideoPlayer.class);
                            intent.setData(Uri.parse(url));
                            ctx.startActivity(intent);
                        }
                    });
                }
            });
        }

        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                UserDatabase.logAction(ctx, "Emailing Product Video", productId, videoId);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a mail composer with the product name as subject and the stream url as
                // body; both are percent-encoded so spaces and ampersands survive inside the
                // mailto URI.
                intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
                ctx.startActivity(intent);
            }
        });

        builder.create().show();
    }

    // Looks up the picture's url and title by id and opens them in a ProductPictureFragment added
    // after theFragment. No matching row, a null context, or a context that is not a
    // FragmentLauncher shows nothing. The url carried in the clicked link is not used; the
    // database copy is.
    public static void handleProductPicture(Context context, String picId, TimedFragment theFragment) {

        QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT url, title FROM productPictures WHERE serverId = ?", new String[]{picId});
        if (results.moveToFirst()) {
            String url = results.getString(0);
            String title = results.getString(1);

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("title", title);

            TimedFragment pictureFragment = new ProductPictureFragment();
            pictureFragment.setArguments(bundle);

            if (context != null && context instanceof FragmentLauncher) {
                ((PanesActivity) context).addFragment(theFragment, pictureFragment);
            }
        }
    }

    // Builds the handout menu as two parallel lists where title i belongs to action i, so every
    // title must be added together with its action. The order is Open when a download row has a
    // non-null completed or Download when no row exists, then Email, then Stream for mp3 urls,
    // then the notes button for pdf urls when handoutsTakeNotes is enabled. A row with null
    // completed adds neither Open nor Download.
    public static void handleProductHandout(final Context ctx, String handoutId) {

        final ArrayList<String> buttonTitles = new ArrayList<String>();
        final ArrayList<DialogInterface.OnClickListener> buttonActions = new ArrayList<DialogInterface.OnClickListener>();
        boolean foundLocalVersion = false;

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, assignedId, title FROM handouts WHERE serverId = ? AND assignedType = 'product'", new String[]{handoutId});// TODO: Does this need to check for last google service login to determine content locked?
        results.moveToFirst();

        final String handoutName = results.getString(2);
        final String handoutUrl = results.getString(0);
        // File name used as a second match key, for example guide.pdf from a url ending in
        // files/guide.pdf.
        final String handoutFileName = handoutUrl.substring(handoutUrl.lastIndexOf("/") + 1);

        QueryResults productResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE serverId = ?", new String[]{results.getString(1)});
        productResults.moveToFirst();
        final String productId = productResults.getString(0);
        final String productName = productResults.getString(1);

        Cursor cursor = null;
        try {
            // Matched by url or file name across all owners, so a copy downloaded for another item
            // with the same file name also counts here.
            cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{handoutUrl, handoutFileName});// To determine if there is a local copy.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    final String filePath = cursor.getString(2);
                    buttonTitles.add(SyncEngine.localizeString(ctx, "Open"));
                    buttonActions.add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // commit writes the skipSplashScreen flag synchronously, so it is
                                // stored before the viewer is started.
                                ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File file = new File(filePath);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                } else {
                                    intent.setDataAndType(Links.createFileUri(ctx, file), "application/pdf");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                // Any exception while building or starting the intent, such as no
                                // installed PDF viewer, shows the not-found dialog instead.
                                ctx.startActivity(Intent.createChooser(intent, "Open PDF:"));
                                UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                            } catch (Exception e) {
                                new AlertDialog.Builder(ctx)
                                        .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                                        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                        .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                        .create().show();
                            }
                        }
                    });
                }
                foundLocalVersion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!foundLocalVersion) {
            buttonTitles.add(SyncEngine.localizeString(ctx, "Download"));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
                            DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, results.getString(2), handoutUrl);
                        }
                    };
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            r.run();
                        }
                    });
                }
            });
        }

        buttonTitles.add(SyncEngine.localizeString(ctx, "Email"));
        buttonActions.add(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The literal %20from%20 joins the two encoded names, so a handout titled Guide
                // for the product Saw gives the subject Guide from Saw.
                intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(handoutUrl)));
                ctx.startActivity(intent);
            }
        });

        // The suffix test is case-insensitive, so song.mp3 and SONG.MP3 both qualify, but a url
        // with a query after the extension does not.
        if (handoutUrl.toLowerCase().endsWith("mp3")) {
            buttonTitles.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            try {
                                UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                                Intent t = new Intent();
                                t.setAction(Intent.ACTION_VIEW);
                                t.setDataAndType(Uri.parse(handoutUrl), "audio/*");
                                ctx.startActivity(t);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        // Offered only for urls ending in pdf while handoutsTakeNotes is enabled; PDFViewer
        // supplies the button title and handles the click.
        if (handoutUrl.toLowerCase().endsWith("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
            buttonTitles.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product"));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
                    PDFViewer.handlePDFAction(ctx, handoutId, "product");
                }
            });
        }

        Ui.showHandoutMenu(ctx, buttonTitles, buttonActions);
    }

    // Called while the template is built; it needs language and product already set, which
    // doInBackground does before any section is parsed.
    @Override
    public String getTranslation(String column, String value) {
        return Translation.getTranslation(activity, column, value, language, product.serverId);
    }

    // Handout menu keyed by url rather than id: handout and product come from one join, and with
    // no match the method returns without showing anything. Unlike handleProductHandout, a
    // download row counts only when completed is non-null, Open picks a PDF or audio viewer,
    // Download first checks the productHandouts lock, and Email depends on emailProductHandouts.
    // Titles and actions are again parallel lists shown by Ui.showHandoutMenu.
    public static void handleHandoutAction(final Activity ctx, final String url, Fragment fragment) {
        final ArrayList<String> buttonTitles = new ArrayList<String>();
        final ArrayList<DialogInterface.OnClickListener> buttonActions = new ArrayList<DialogInterface.OnClickListener>();

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT handouts.serverId, products.serverId, handouts.title, products.name, handouts.url FROM handouts INNER JOIN products ON products.serverId = handouts.assignedId WHERE url = ? AND handouts.assignedType ='product'", new String[]{url});

        if(!results.moveToFirst()){
            return;
        }
        final String handoutId = results.getString(0);
        final String productId = results.getString(1);
        final String handoutName = results.getString(2);
        final String productName = results.getString(3);
        final String handoutUrl = results.getString(4);
        // Derived from the url argument, which the query matched against handouts.url.
        final String handoutFileName = url.substring(url.lastIndexOf("/") + 1);

        boolean foundLocalVersion = false;
        String localPath = null;
        Cursor cursor = null;
        try {
            cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, handoutFileName});// To determine if there is a local copy.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    // A row with a null completed is treated like no row here, so Download is
                    // offered again.
                    foundLocalVersion = true;
                    localPath = cursor.getString(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (foundLocalVersion) {
            final String filePath = localPath;
            buttonTitles.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);

                    // pdf is tested before mp3 and both use contains, so a url with pdf anywhere,
                    // such as pdfs/talk.mp3, opens as a PDF. A url with neither logs the action
                    // and opens nothing.
                    if (handoutUrl.toLowerCase().contains("pdf")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File file = new File(filePath);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            } else {
                                intent.setDataAndType(Links.createFileUri(ctx, file), "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            ctx.startActivity(Intent.createChooser(intent, "Open PDF:"));
                        } catch (Exception e) {
                            new AlertDialog.Builder(ctx)
                                    .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
                                    .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                    .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                    .create().show();
                        }
                    } else if (handoutUrl.toLowerCase().contains("mp3")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(filePath);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
                        } else {
                            intent.setDataAndType(Links.createFileUri(ctx, file), "audio/mp3");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        ctx.startActivity(intent);
                    }
                }
            });
        } else {
            buttonTitles.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
                            DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handoutName, url);
                        }
                    };

                    // A locked feature goes through the unlock flow, and the download starts only
                    // when the returned features include productHandouts; a null array ends it. An
                    // unlocked feature waits for ConnectivityCheck instead.
                    if (SyncEngine.isFeatureLocked(ctx, "productHandouts", false)) {
                        SyncEngine.handleUnlock(ctx, "productHandouts", new SyncEngine.UnlockDelegate() {
                            @Override
                            public void unlockFinished(Context context, Boolean success, String[] features) {
                                if (features == null) {
                                    return;
                                }
                                for (String feature : features) {
                                    if ("productHandouts".equals(feature)) {
                                        r.run();
                                    }
                                }
                            }
                        });
                    } else {
                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                r.run();
                            }
                        });
                    }
                }
            });

            // Stream for mp3 is offered only while no local copy is recorded; with a local copy
            // the Open branch plays the file instead.
            if (handoutUrl.toLowerCase().contains("mp3")) {
                buttonTitles.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
                buttonActions.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                try {
                                    UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                                    Intent t = new Intent();
                                    t.setAction(Intent.ACTION_VIEW);
                                    t.setDataAndType(Uri.parse(handoutUrl), "audio/*");
                                    ctx.startActivity(t);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }

        // The Email entry appears only while emailProductHandouts is enabled; its subject and body
        // are built as in handleProductHandout.
        if (SyncEngine.isFeatureEnabled(ctx, "emailProductHandouts", true)) {
            buttonTitles.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(handoutUrl)));
                    ctx.startActivity(intent);
                }
            });
        }

        // Shown for urls containing pdf while handoutsTakeNotes is enabled; the title comes from
        // PDFViewer with this page's caption context.
        if (handoutUrl.toLowerCase().contains("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
            buttonTitles.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product", CAPTION_CONTEXT));
            buttonActions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PDFViewer.handlePDFAction(ctx, handoutId, "product");
                }
            });
        }

        Ui.showHandoutMenu(ctx, buttonTitles, buttonActions);
    }

    // Builds the page HTML off the main thread: onPreExecute shows the loading dialog,
    // doInBackground loads the product and fills the sidebar and template, and onPostExecute loads
    // the returned HTML and starts the follow-up updates. doInBackground also sets the product,
    // sidebar and detailInterface fields the rest of the fragment relies on.
    private class InitializeProductDetailTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        public void onPostExecute(String html) {

            if (webView != null) {
                // A null base URL loads the HTML as given; when the product failed to load the
                // string is empty and a blank page is shown.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
            // An unknown product leaves the page empty, with no sidebar, handouts or bookmark to
            // update.
            if (product == null) {
                return;
            }
            if (webView != null) {
                // Sidebar and detail interface are told the template is in the WebView only when a
                // WebView exists.
                sidebar.setTemplateLoaded(activity);
                detailInterface.setTemplateLoaded(activity);
            }

            rebuildActionBarMenuItems();
            // Button states for downloaded items are pushed once now; later changes come through
            // downloadsChanged.
            handleHandouts();

            Handler h = new Handler();
            // Runs one second after the page is handed to the WebView; because updateBookmarkUI
            // also speaks, opening a product announces its bookmark state once.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBookmarkUI();
                }
            }, 1000);

        }

        @Override
        protected String doInBackground(Void... none) {

            // language must be set before any parsing because every getTranslation call passes it.
            setActionBarTitle(SyncEngine.localizeString(activity, "Product"));
            language = SyncEngine.getLanguage(activity);
            handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "product");

            Bundle bundle = getArguments();

            try {
                // If the load throws, or returns null so that reading serverId throws, the
                // exception is reported and an empty string is returned. Nothing else is built,
                // and onPostExecute then shows a blank page.
                product = CoreAppsDatabase.getInstance(activity).load(Product.class, "serverId = ?", new String[]{bundle.getString("id")});
                setTimedId(product.serverId);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                return "";
            }


            // Get survey ID
            QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'product' AND name = ? AND value IS NOT NULL AND deleted <> 1", new String[]{product.serverId, "survey_id"});
            if (results.moveToFirst()) {
                surveyId = results.getString(0);
            } else {
                surveyId = "";
            }

            JSONArray customSections = null;

            // Which booths is this product located at?
            try {
                boothArrayList = CoreAppsDatabase.getInstance(activity).rawQuery(Booth.class, "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId INNER JOIN places ON places.serverId = booths.placeId WHERE boothAssignments.assignedId = ? ORDER BY places.name, booths.number COLLATE NOCASE", new String[]{product.serverId});
                // Take booth with largest bounds area
                if (boothArrayList.size() > 0) {
                    Booth selBooth = null;
                    double largestArea = 0;
                    // Area is height times width. The strict comparison starting from 0 keeps the
                    // first booth among equal areas and never picks a booth of zero area. For
                    // areas 0, 12 and 12 the second booth is chosen; if all are 0, no booth is
                    // chosen and the directions button stays hidden.
                    for (Booth booth : boothArrayList) {
                        double boothArea = booth.boundsHeight * booth.boundsWidth;
                        if (boothArea > largestArea) {
                            selBooth = booth;
                            largestArea = boothArea;
                        }
                    }
                    if (selBooth != null) {
                        largestBoothServerId = selBooth.serverId;
                        largestBoothPlaceServerId = selBooth.serverId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Created against the current webView before the HTML exists; onPostExecute marks it
            // loaded once the HTML is handed over.
            detailInterface = new DetailInterface(activity, webView);
            // The template is fetched for this product under the page's caption context, then
            // no_bg is assigned to the body, html and html-body class variables and DETAILTYPE is
            // set to product.
            Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, product.serverId);
            template.assign("TMPLBODYCLASS", "no_bg");
            template.assign("TMPLHTMLCLASS", "no_bg");
            template.assign("TMPLHTMLBODYCLASS", "no_bg");
            template.assign("DETAILTYPE", "product");
            try {
                sidebar = new TemplateSidebar(activity, template, "product", webView);

                sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
                sidebar.setUrlVariable("SERVERID", product.serverId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

                // The bookmarked look is written into the HTML through title and class overrides,
                // so the button is already toggled at first render, before the delayed
                // updateBookmarkUI runs.
                if (UserDatabase.isProductBookmarked(activity, product.serverId)) {
                    sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
                    sidebar.addClassOverride("add_favorite", "toggled");
                }

                if (surveyId == null || surveyId.isEmpty()) {
                    surveyId = SyncEngine.getShowRecord(activity).optString("product_survey_id", "");
                }
                // With a survey, the rate button links to the survey URL pattern, whose
                // placeholders match the URL variables set here and URLSCHEME; with none it is
                // hidden.
                if (surveyId != null && !surveyId.isEmpty()) {
                    sidebar.setUrlVariable("SURVEYID", surveyId);
                    sidebar.setUrlVariable("OTHERID", product.serverId);
                    sidebar.setUrlOverride("product_rate", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
                } else {
                    sidebar.setVisible("product_rate", false);
                }

                // Directions need both a chosen booth and the mapRouting feature; the booth id
                // fills BOOTHID in the locate link.
                if (largestBoothServerId != null && SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) {
                    sidebar.setUrlVariable("BOOTHID", largestBoothServerId);
                    sidebar.setUrlOverride("get_directions", "{URLSCHEME}://locate?destinationBooth={BOOTHID}");
                } else {
                    sidebar.setVisible("get_directions", false);
                }

                // One booth links straight to the map, several use the selectbooth link that
                // overrideUrl turns into a chooser, and none hides the button.
                if (boothArrayList.size() == 1) {
                    Booth booth = boothArrayList.get(0);
                    sidebar.setUrlOverride("see_booth", SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&product=" + product.serverId);
                } else if (boothArrayList.size() > 1) {
                    sidebar.setUrlOverride("see_booth", "selectbooth://");
                } else {
                    sidebar.setVisible("see_booth", false);
                }

                // Any exception in the sidebar steps is reported, and page building continues
                // without the remaining sidebar setup.
                sidebar.parse(CAPTION_CONTEXT);

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Check to see if we should use custom elements sections
            QueryResults customResults = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[]{product.serverId, language});
            if (customResults.moveToFirst()) {

                try {
                    String rawCustomSections = customResults.getString(0);
                    if (rawCustomSections != null) {
                        // Text that is not a JSON array is only printed, leaving customSections
                        // null so the default layout is used.
                        customSections = new JSONArray(rawCustomSections);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (customSections != null) {
                parseCustomDetail(template, customSections);
            } else {
                parseDefaultDetail(template);
            }

            try {
                // Parsed once, after every section has been appended.
                template.parse("main.content");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // Returns the HTML that onPostExecute loads into the WebView.
            return finishParsingTemplate(template);

        }

        /**
         * Renders sections in array order, each chosen by its name: Heading, Description,
         * Categories, Resources or Custom; any other name adds nothing. After each entry the
         * section variables are reset to empty, so classes, tab name and id set by one custom
         * section do not carry into the next. For a Heading entry followed by a Custom entry, the
         * header is followed by one raw HTML section.
         */
        private void parseCustomDetail(Template template, JSONArray sections) {
            for (int i = 0; i < sections.length(); ++i) {
                JSONObject section = sections.optJSONObject(i);
                String type = section.optString("name");
                try {
                    if (type.equals("Heading")) {
                        parseHeader(template);
                    } else if (type.equals("Description")) {
                        parseDescription(template);
                    } else if (type.equals("Categories")) {
                        parseCategories(template);
                    } else if (type.equals("Resources")) {
                        parseResources(template);
                    } else if (type.equals("Custom")) {
                        parseCustomSection(template, section);
                    }
                    template.assign("SECTIONCLASS", "");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.assign("TABNAME", "");
                    template.assign("SECTIONID", "");
                    template.assign("BTNCLASS", "");
                    template.assign("LISTCLASS", "");
                    template.assign("ITEMCLASS", "");
                } catch (Exception e) {
                    // An exception in one section is printed and the loop moves on to the next
                    // entry.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Fixed section order used when no custom layout exists.
         */
        private void parseDefaultDetail(Template template) {
            parseHeader(template);
            parseDescription(template);
            parseCategories(template);
            parseResources(template);
        }

        /**
         * Appends the header section. Each piece follows the template's nesting: a leaf block is
         * parsed, then main.content.section.item appends it as an item, and finally
         * main.content.section closes the whole section. Image, exhibitor, website and location
         * items are added only when their values are present; the name item is unconditional.
         */
        private void parseHeader(Template template) {
            try {
                // Image
                if (product.imageUrl != null && product.imageUrl.trim().length() > 0) {
                    // A cached local copy is used when present; otherwise the remote url is used
                    // now and caching is started for later loads.
                    Uri uri = ImageCaching.localURLForURL(activity, product.imageUrl, false);
                    if (uri == null) {
                        ImageCaching.cacheURL(activity, product.imageUrl, null);
                        template.assign("IMAGEURL", product.imageUrl);
                    } else {
                        template.assign("IMAGEURL", uri.toString());
                    }
                    template.parse("main.content.section.item.image");
                    template.parse("main.content.section.item");
                }

                // Name
                template.assign("TEXT", getTranslation("name", product.name));
                template.parse("main.content.section.item.title");
                template.parse("main.content.section.item");

                // Exhibitor
                if (product.exhibitorId != null && product.exhibitorId.trim().length() > 0) {
                    // The exhibitor link is added only when the id resolves to a row with a name.
                    // Its exhibitor scheme does not match the app scheme, so overrideUrl passes
                    // such clicks to the base class.
                    QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{product.exhibitorId});
                    String name = null;
                    if (results.moveToFirst()) {
                        name = results.getString(0);
                    }
                    if (name != null) {
                        template.assign("BTNCLASS", "disclosed");
                        template.assign("BTNURL", "exhibitor://" + product.exhibitorId);
                        template.assign("BTNTEXT", Translation.getTranslation(activity, "name", name, language, product.exhibitorId));
                        template.parse("main.content.section.item.link");
                        template.parse("main.content.section.item");
                    }
                }

                // Links
                if (product.website != null && product.website.trim().length() > 0) {
                    if (!product.website.contains("://")) {
                        product.website = "http://" + product.website;
                    }
                    template.assign("NAME", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
                    template.assign("BTNURL", product.website);
                    template.assign("VALUE", product.website);
                    template.parse("main.content.section.item.table.link_table_row");
                    template.parse("main.content.section.item.table");
                    template.parse("main.content.section.item");
                }

                // Booths
                try {
                    // Booth links here come from their own query sorted by number only, unlike
                    // boothArrayList, which is sorted by place first.
                    List<Booth> booths = CoreAppsDatabase.getInstance(activity).rawQuery(Booth.class, "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId WHERE boothAssignments.assignedId = ? ORDER BY booths.number COLLATE NOCASE", new String[]{product.serverId});
                    if (booths.size() > 0) {
                        String caption = SyncEngine.localizeString(activity, "Locations", "Locations", CAPTION_CONTEXT);
                        for (Booth booth : booths) {
                            template.assign("TEXT", booth.number);
                            template.assign("URL", SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&product=" + product.serverId);
                            template.parse("main.content.section.item.locations.locationlink");
                        }
                        template.assign("TEXT", caption);
                        template.parse("main.content.section.item.locations");
                        template.parse("main.content.section.item");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                // Marks this as the header section; the other sections clear SECTIONHEADERCLASS
                // again.
                template.assign("SECTIONCLASS", "section-header");
                template.assign("SECTIONHEADERCLASS", "header");
                template.parse("main.content.section");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * The translated text replaces product.description, and the section appears only when that
         * text is not blank.
         */
        private void parseDescription(Template template) {
            try {
                product.description = getTranslation("description", product.description);
                if (product.description != null && product.description.trim().length() > 0) {
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");
                    template.assign("TEXT", Html.convertPlainTextToHtml(activity, product.description, 2));
                    template.parse("main.content.section.item.paragraph");
                    template.parse("main.content.section.item");
                    template.assign("SECTIONCLASS", "section-about");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Lists the product's non-deleted categories, each as a link to the product list filtered
         * by up to three category levels. A third level is read only when a second exists. For
         * Tools, Saws and an empty third level the link query is category1=Tools&category2=Saws
         * and the line reads Tools > Saws.
         */
        private void parseCategories(Template template) {
            List<ProductCategory> cats = null;
            try {
                cats = CoreAppsDatabase.getInstance(activity).query(ProductCategory.class, "productId = ? AND deleted <> 1", new String[]{product.serverId}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                if (cats != null && cats.size() > 0) {
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");

                    for (ProductCategory item : cats) {
                        StringBuilder url = new StringBuilder(SyncEngine.urlscheme(activity) + "://products?category1=" + item.category1);
                        StringBuilder lineOne = new StringBuilder(item.category1);
                        if (item.category2 != null && item.category2.trim().length() > 0) {
                            url.append("&category2=" + item.category2);
                            lineOne.append(" > " + item.category2);
                            if (item.category3 != null && item.category3.length() > 0) {
                                url.append("&category3=" + item.category3);
                                lineOne.append(" > " + item.category3);
                            }
                        }
                        template.assign("ITEMURL", url.toString());
                        template.assign("LINEONE", lineOne.toString());
                        template.parse("main.content.section.item.list.list_item.lineone");
                        template.parse("main.content.section.item.list.list_item");
                    }

                    template.parse("main.content.section.item.list");
                    template.parse("main.content.section.item");
                    template.assign("SECTIONCLASS", "section-categories");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Appends one Resources section with up to three accordion lists, videos, handouts and
         * pictures, each present only when it has items; with none of the three, nothing is added.
         * Video and handout rows get BTNCLASS disclosed when the matching download has completed
         * equal to 1 and download otherwise. Their ITEMID values are what handleHandouts later
         * targets.
         */
        private void parseResources(Template template) {
            try {// Videos, Handouts, Photos...
                CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(activity);

                List<Video> videos = null;
                try {
                    videos = cadb.rawQuery(Video.class, "SELECT videos.serverId, videos.title, videos.thumbnail, vf.url as sourceUrl FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? AND assignedType = 'product' ORDER BY sortText", new String[]{product.serverId});
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                List<Handout> handouts = cadb.query(Handout.class, "assignedId = ? AND assignedType = 'product'", new String[]{product.serverId}, null, "sortText");
                // Pictures sort by sortText, with higher main values first among equal sortText.
                List<ProductPicture> pictures = cadb.query(ProductPicture.class, "productId = ?", new String[]{product.serverId}, null, "sortText, main DESC");

                if (videos.size() > 0 || handouts.size() > 0 || pictures.size() > 0) {
                    template.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                    template.parse("main.content.section.item.heading");
                    template.parse("main.content.section.item");

                    if (videos.size() > 0) {
                        String caption = SyncEngine.localizeString(activity, "Videos", "Videos", CAPTION_CONTEXT);
                        template.assign("ACCRDBTNTITLE", caption);
                        template.parse("main.content.section.item.list_accordion_button");
                        template.parse("main.content.section.item");
                        // LISTCLASS applies to the list parsed after the items, giving it the
                        // accordion style.
                        template.assign("LISTCLASS", "btn_list-accordion");

                        for (Video item : videos) {
                            boolean fileExists = false;
                            Cursor cursor = null;
                            try {
                                // Uses the same owner, url and file-name match as handleHandouts,
                                // so the first-render state agrees with later updates.
                                cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, item.sourceUrl, item.sourceUrl.substring(item.sourceUrl.lastIndexOf("/") + 1)});// To determine if there is a local copy.
                                if (cursor.moveToFirst()) {
                                    if (cursor.getInt(0) == 1) {
                                        fileExists = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            if (fileExists) {
                                template.assign("BTNCLASS", "disclosed");
                            } else {
                                template.assign("BTNCLASS", "download");
                            }

                            // This link is parsed by overrideUrl, whose video branch reads
                            // video_id; the encoded url and productId are carried along.
                            template.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://video?type=product&url=" + Uri.encode(item.sourceUrl) + "&video_id=" + item.serverId + "&productId=" + product.serverId);
                            try {
                                Uri uri = ImageCaching.localURLForURL(activity, item.thumbnail, false);
                                if (uri != null) {
                                    template.assign("THUMBURL", uri.toString());
                                } else {
                                    ImageCaching.cacheURL(activity, item.thumbnail, null);
                                    template.assign("THUMBURL", item.thumbnail);
                                }
                                template.parse("main.content.section.item.list.list_item.thumbnail");
                            } catch (Exception e) {
                                // If the cache lookup throws, the remote thumbnail is used and
                                // caching is requested, as when no local copy exists.
                                FMApplication.handleSilentException(e);
                                e.printStackTrace();
                                ImageCaching.cacheURL(activity, item.thumbnail, null);
                                template.assign("THUMBURL", item.thumbnail);
                            }
                            // The same video_ prefix handleHandouts uses to find this button.
                            template.assign("ITEMID", "video_" + item.serverId);

                            template.assign("LINEONE", item.title);
                            template.parse("main.content.section.item.list.list_item.lineone");
                            if (item.caption != null) {
                                template.assign("LINETWO", Html.convertPlainTextToHtml(activity, item.caption, 2));
                                template.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            template.parse("main.content.section.item.list.list_item");
                        }

                        template.parse("main.content.section.item.list");
                        template.parse("main.content.section.item");
                    }

                    if (handouts.size() > 0) {
                        String caption = SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT);
                        template.assign("ACCRDBTNTITLE", caption);
                        template.parse("main.content.section.item.list_accordion_button");
                        template.parse("main.content.section.item");
                        template.assign("LISTCLASS", "btn_list-accordion");

                        for (Handout item : handouts) {
                            // overrideUrl's handout branch reads handoutId from this link.
                            template.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://handout?type=product&url=" + Uri.encode(item.url) + "&handoutId=" + item.serverId + "&productId=" + product.serverId);

                            boolean fileExists = false;
                            Cursor cursor = null;
                            try {
                                cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, item.url, item.url.substring(item.url.lastIndexOf("/") + 1)});// To determine if there is a local copy.
                                if (cursor.moveToFirst()) {
                                    if (cursor.getInt(0) == 1) {
                                        fileExists = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            if (fileExists) {
                                template.assign("BTNCLASS", "disclosed");
                            } else {
                                template.assign("BTNCLASS", "download");
                            }

                            template.assign("ITEMID", "handout_" + item.serverId);
                            template.assign("LINEONE", item.title);
                            template.parse("main.content.section.item.list.list_item.lineone");
                            if (item.description != null) {
                                template.assign("LINETWO", Html.convertPlainTextToHtml(activity, item.description, 2));
                                template.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            // Only ids present when the page was built get the notes adornment
                            // here; later ones are added by the broadcast receiver.
                            if (handoutsWithNotes.contains(item.serverId)) {
                                template.parse("main.content.section.item.list.list_item.adornments.notes");
                                template.parse("main.content.section.item.list.list_item.adornments");
                            }
                            template.parse("main.content.section.item.list.list_item");
                        }

                        template.parse("main.content.section.item.list");
                        template.parse("main.content.section.item");
                    }

                    if (pictures.size() > 0) {
                        String caption = SyncEngine.localizeString(activity, "Pictures", "Pictures", CAPTION_CONTEXT);
                        template.assign("ACCRDBTNTITLE", caption);
                        template.parse("main.content.section.item.list_accordion_button");
                        template.parse("main.content.section.item");
                        template.assign("LISTCLASS", "btn_list-accordion");

                        for (ProductPicture item : pictures) {

                            // A failed cache lookup is reported and treated like a missing copy,
                            // so the remote url is used and caching is requested.
                            Uri localUri = null;
                            try {
                                localUri = ImageCaching.localURLForURL(activity, item.url, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            }
                            String url;
                            if (localUri != null) {
                                url = localUri.toString();
                            } else {
                                url = item.url;
                                ImageCaching.cacheURL(activity, item.url, null);
                            }

                            template.assign("BTNCLASS", "disclosed");
                            // overrideUrl's picture branch reads only picture_id from this link,
                            // and handleProductPicture reloads the url from the database.
                            template.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://picture?url=" + url + "&picture_id=" + item.serverId);

                            // With a thumbnail URL set, the thumbnail is shown. Without one, the
                            // display url is reused as the thumbnail.
                            if (item.thumbnailUrl != null && item.thumbnailUrl.length() > 0) {
                                Uri uri = null;
                                try {
                                    uri = ImageCaching.localURLForURL(activity, item.thumbnailUrl, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FMApplication.handleSilentException(e);
                                }
                                if (uri != null) {
                                    template.assign("THUMBURL", uri.toString());
                                } else {
                                    template.assign("THUMBURL", item.thumbnailUrl);
                                    ImageCaching.cacheURL(activity, item.thumbnailUrl, null);
                                }
                            } else if (url != null && url.length() > 0) {
                                template.assign("THUMBURL", url);
                            }
                            template.assign("LINEONE", item.title);
                            template.parse("main.content.section.item.list.list_item.lineone");
                            if (item.caption != null) {
                                template.assign("LINETWO", Html.convertPlainTextToHtml(activity, item.caption, 2));
                                template.parse("main.content.section.item.list.list_item.linetwo");
                            }
                            template.parse("main.content.section.item.list.list_item");
                        }

                        template.parse("main.content.section.item.list");
                        template.parse("main.content.section.item");
                    }

                    // Closes the Resources section; it is reached only when at least one of the
                    // three lists had items.
                    template.assign("SECTIONCLASS", "section-resources");
                    template.assign("SECTIONHEADERCLASS", "");
                    template.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        /**
         * Appends one raw HTML section from a custom layout entry. The contents are localized with
         * this page's caption context, then resource references and variables are replaced, before
         * being assigned as HTML. Missing sectionClass, sectionHeaderClass, tabName or sectionId
         * keys become empty strings through optString, and parseCustomDetail clears them again
         * afterwards. A null section adds nothing.
         */
        private void parseCustomSection(Template template, JSONObject section) {
            if (section == null) {
                return;
            }
            String html = section.optString("contents");
            html = SyncEngine.localizeTemplate(activity, html, CAPTION_CONTEXT);
            html = FMTemplateTheme.replaceResourceAndVariables(activity, html, null);

            template.assign("HTML", html);
            template.assign("SECTIONCLASS", section.optString("sectionClass"));
            template.assign("SECTIONHEADERCLASS", section.optString("sectionHeaderClass"));
            template.assign("TABNAME", section.optString("tabName"));
            template.assign("SECTIONID", section.optString("sectionId"));
            template.parse("main.content.section.item.raw");
            template.parse("main.content.section.item");
            template.parse("main.content.section");
        }
    }
}
