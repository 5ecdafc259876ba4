/*
 * Shows an HTML string from the fragment arguments in a transparent WebView, with an optional
 * action bar title. onCreateView builds and configures the WebView, and onActivityCreated then
 * fills it, so the view exists before the arguments are read. The progress dialog hooks keep at
 * most one dialog on screen.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.ieee_photonics.R;

public class SimpleWebTextFragment extends TimedFragment {
    public static final String TAG = "SimpleWebTextFragment";

    protected WebView webView;
    protected int scrollPosition;

    public SimpleWebTextFragment() {
        this.fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);

        useCustomBackground = false;
        webView = (WebView) parentView.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Scripts in the page reach GenericJavascriptInterface as the global object Android, which
        // needs the JavaScript setting below to be on before any content loads.
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        Device.enableWebviewDebugging(activity, webView);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = this.getArguments();

        if (args != null) {
            if (args.containsKey("title")) {
                defaultBar.setTitle(args.getString("title"));
            }
            if (args.containsKey("text")) {
                // With a null base URL the page gets the default about:blank origin, so relative
                // paths in the HTML do not resolve against any server; the string is read as UTF-8
                // HTML.
                webView.loadDataWithBaseURL(null, args.getString("text"), "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    protected void showProgressDialog() {
        // A second call while a dialog is showing returns here, so dialogs never stack.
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
        // The null check covers a dismiss that arrives before any dialog was shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
