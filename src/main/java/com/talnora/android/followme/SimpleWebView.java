/*
 * Loads the page named by the "url" argument in a WebView, shows a progress dialog while each page
 * loads, and routes link taps by their target. HTMLViewWebViewClient drives the flow:
 * onPageStarted opens the dialog, onPageFinished or onReceivedError closes it and sets
 * fullyLoaded, and handleOverride decides where each link goes. Text is scaled up to the system
 * font size, and caching is off, so each load goes to the network.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.ieee_photonics.R;

public class SimpleWebView extends TimedFragment {

    protected WebView webView;
    protected int scrollPosition;
    /**
     * Set true once a load ends, whether it finished or failed; nothing in this class sets it back
     * to false when a new page starts.
     */
    protected boolean fullyLoaded = false;
    protected ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);

        webView = (WebView) parentView.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        // The client is set before onActivityCreated calls loadUrl, so the first page's start and
        // finish events already show and hide the dialog.
        webView.setWebViewClient(new HTMLViewWebViewClient());

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Device.enableWebviewDebugging(activity, webView);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
            // Support scaling text size based on user-chosen system
            // Font Size.
            float fontScale = getResources().getConfiguration().fontScale;
            // Assumption: if 1.0, user has not scaled up the text.
            if (fontScale > 1.0) {
                // Example: with the default text zoom of 100 and a fontScale of 1.3, the zoom
                // becomes Math.round(130.0) = 130 percent; a scale of 1.0 or less leaves the zoom
                // as it is.
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * fontScale));
            }
        }
       
        Bundle args = this.getArguments();

        if (args != null) {
            if (args.containsKey("title")) {
                defaultBar.setTitle(args.getString("title"));
            }
            if (args.containsKey("url")) {
                webView.loadUrl(args.getString("url"));
            }
        }
    }

    @Override
    protected void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // set cancelable and onCancelListener
        progressDialog = ProgressDialog.show(
                activity,
                ShellUtils.localizeString(activity, "Syncing"),
                ShellUtils.localizeString(activity, "Please Wait"),
                true,
                true,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        progressDialog.setCancelable(true);
    }

    @Override
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public class HTMLViewWebViewClient extends WebViewClient {

        /**
         * On N and later this older overload returns true without handling the link, and all
         * handling goes through the WebResourceRequest overload below; before N this is the one
         * the WebView calls.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }

        protected boolean handleOverride(WebView view, String url) {
            if (url.startsWith(SyncEngine.urlscheme(view.getContext()))) {
                PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
            } else if (Uri.parse(url).getHost() != null && view.getUrl() != null && Uri.parse(url).getHost().equals(Uri.parse(view.getUrl()).getHost())) {
                view.loadUrl(url);
            } else {
                // A link to another site opens in the browser, away from this page's script
                // bridge and file access.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the URL, the failure is only logged and the tap has
                    // no effect.
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including same-host links; the guard in
            // showProgressDialog stops a second dialog from opening.
            showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();

            if (view.getTitle() != null && view.getTitle().length() > 0) {
                // Once loading finishes, a non-empty page title replaces the title taken from the
                // arguments.
                setActionBarTitle(view.getTitle());
            }

            fullyLoaded = true;

            // Restores the vertical offset held in scrollPosition, which is 0 unless it has been
            // set.
            webView.scrollTo(0, scrollPosition);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Treating an error as the end of loading keeps the dialog from staying up for a page
            // that never finishes.
            fullyLoaded = true;
            dismissProgressDialog();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
