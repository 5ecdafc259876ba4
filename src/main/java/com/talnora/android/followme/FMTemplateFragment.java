/*
 * Sets up a WebView for subclasses to load template pages into: JavaScript and file access are on,
 * the background is transparent, and a JavaScript bridge is exposed to the page. The inner client
 * ends loading on both finish and error, and after a finish it restores the scroll position saved
 * in onPause. Help and share links are handled here, and other links open in the panes. A helper
 * runs the runtime permission flow, keeping the caller's callback in a field until
 * onRequestPermissionsResult reports back.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.ieee_photonics.R;

/**
 * A screen whose page is an HTML template, built off the UI thread. Links in the page come back
 * here: to the URL listener when one is set, else to shouldOverrideUrlLoading.
 */
public class FMTemplateFragment extends TimedFragment
{
	/**
	 * Set to null in onDestroyView, so code that runs later must check it.
	 */
	protected WebView webView;
	/**
	 * Saved in onPause and applied again when the next page finishes loading.
	 */
	protected int scrollPosition;
	/**
	 * Set on both success and error; nothing here sets it back to false.
	 */
	protected boolean fullyLoaded = false;
	protected HelpManager helpManager;
	private URLListener urlListener;

	public interface URLListener
	{
		boolean overrideUrl(WebView webView, String url);
	}

	public class HTMLViewWebViewClient extends WebViewClient
	{
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true tells the WebView the link was handled and stops it from loading.
			return urlListener != null ? urlListener.overrideUrl(view, url) : FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The newer callback passes through the String version, so both API paths route links
			// the same way.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// The subclass hook runs first, then the dialog closes, and then the page scrolls to
			// where the user left it.
			onLoadFinished(view, url);
			dismissProgressDialog();
			fullyLoaded = true;
			view.scrollTo(0, scrollPosition);
			if (useCustomBackground)
			{
				Theming.applyBackgroundWebView(activity, parentView);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// A failed load also closes the dialog, so it does not stay on screen.
			fullyLoaded = true;
			dismissProgressDialog();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResID)
	{
		parentView = super.onCreateView(inflater, container, savedInstanceState, layoutResID);
		// The layout must contain a WebView with the id webview.
		webView = (WebView) parentView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		// Page scripts reach GenericJavascriptInterface as the global object Android.
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		Device.enableWebviewDebugging(activity, webView);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		helpManager = new HelpManager(activity);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (webView != null)
		{
			// Kept so the page can be scrolled back to this position after it reloads.
			scrollPosition = webView.getScrollY();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Closes the dialog before the view goes away, and clears webView so onPause skips it.
		dismissProgressDialog();
		webView = null;
		super.onDestroyView();
	}

	/**
	 * Called once the page has loaded
	 */
	protected void onLoadFinished(WebView view, String url)
	{
	}

	/**
	 * A link tapped in the page: help and share are handled here, anything else opens through
	 * PanesURILauncher. The page itself never navigates away.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Uri uri = Uri.parse(url);
		if ("help".equals(uri.getHost()))
		{
			helpManager.show(uri.getQueryParameter("key"));
		} else if ("share".equals(uri.getHost()))
		{
			// Shares the screen's current title as plain text.
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, defaultBar.getTitle());
			startActivity(Intent.createChooser(share, SyncEngine.localizeString(activity, "Share")));
		} else
		{
			PanesURILauncher.launchUri(activity, uri, this);
		}
		// Always true, so the page itself never navigates.
		return true;
	}

	/**
	 * Renders the whole page
	 */
	protected String finishParsingTemplate(Template tpl)
	{
		// Only the "main" block is parsed before the output is taken.
		tpl.parse("main");
		return tpl.out();
	}

	public void setURLListener(URLListener listener)
	{
		urlListener = listener;
	}

	/**
	 * Calls super only, which makes the protected method public.
	 */
	@Override
	public void showProgressDialog()
	{
		super.showProgressDialog();
	}

	@Override
	public void dismissProgressDialog()
	{
		super.dismissProgressDialog();
	}

	/**
	 * Identifies this fragment's requests when results arrive.
	 */
	private static final int PERMISSIONS_REQUEST = 7301;
	private PermissionHandler.PermissionCallback permissionCallback;

	/**
	 * Asks for the permissions that are not granted yet, after showing the rationale when
	 * showRationale is set; the callback hears whether all of them are granted
	 */
	protected void requestPermissions(String rationale, final String[] permissions, PermissionHandler.PermissionCallback callback, boolean showRationale)
	{
		boolean granted = true;
		for (String permission : permissions)
		{
			// An empty permission array leaves granted true, so the callback fires at once.
			granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted)
		{
			callback.onPermissionGranted();
			return;
		}
		// Kept until onRequestPermissionsResult reports back.
		permissionCallback = callback;
		if (!showRationale)
		{
			// Fragment's own request method, whose answer arrives in onRequestPermissionsResult.
			requestPermissions(permissions, PERMISSIONS_REQUEST);
			return;
		}
		new AlertDialog.Builder(activity).setMessage(rationale).setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				requestPermissions(permissions, PERMISSIONS_REQUEST);
			}
		}).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other request codes, or arriving with no callback pending, are ignored.
		if (requestCode != PERMISSIONS_REQUEST || permissionCallback == null)
		{
			return;
		}
		// An empty result array, as when the request is cancelled, counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
		{
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted)
		{
			permissionCallback.onPermissionGranted();
		} else
		{
			permissionCallback.onPermissionDenied();
		}
		// Cleared so a later result cannot call the same callback a second time.
		permissionCallback = null;
	}

	/**
	 * The screen in front of the panes
	 */
	public Fragment getCurrentFragment()
	{
		// Outside a PanesActivity this fragment itself is returned.
		return activity instanceof PanesActivity ? ((PanesActivity) activity).getTopFragment() : this;
	}

	protected void hideKeyboard()
	{
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (keyboard != null && parentView != null)
		{
			keyboard.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		}
	}

	/**
	 * Coming back from another app shows no splash screen
	 */
	public void disableSplashScreen()
	{
		// commit writes the preference before returning.
		ShellUtils.getSharedPreferences(activity, "Prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
	}
}
