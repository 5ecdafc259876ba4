package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ieee_photonics.R;

import java.util.List;

/**
 * A screen of the panes activity: its root view, title bar and progress dialog
 */
public class GenericFragment extends Fragment
{
	protected Activity activity;
	protected View parentView;
	/**
	 * The runtime class, so each subclass is tagged with its own name.
	 */
	protected String fragmentTag = getClass().getSimpleName();
	/** Whether the screen may stand in the left (list) pane */
	protected boolean leftPaneFragment = true;
	protected boolean useCustomBackground = true;
	protected TitleBar defaultBar = new TitleBar();
	protected ProgressDialog progressDialog;

	/**
	 * The screen's title and action items: in the layout's bar when it has one, else the
	 * activity's title
	 */
	public class TitleBar
	{
		private String title;
		private TextView titleView;
		private LinearLayout menuView;

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
			if (titleView != null)
			{
				titleView.setText(title);
			} else if (activity != null && title != null)
			{
				activity.setTitle(title);
			}
		}

		public void setMenuItems(List<View> items)
		{
			// A layout without a menu area drops the items.
			if (menuView == null)
			{
				return;
			}
			menuView.removeAllViews();
			for (View item : items)
			{
				menuView.addView(item);
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host must be an Activity, or this cast fails.
		activity = (Activity) context;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResID)
	{
		parentView = inflater.inflate(layoutResID, container, false);
		// Layouts without a bar give null views here, and setTitle then falls back to the activity
		// title.
		defaultBar.titleView = (TextView) parentView.findViewById(R.id.bar_title);
		defaultBar.menuView = (LinearLayout) parentView.findViewById(R.id.bar_menu_items);
		// Applies a title that was set before the view existed.
		defaultBar.setTitle(defaultBar.title);
		return parentView;
	}

	public View findViewById(int id)
	{
		return parentView == null ? null : parentView.findViewById(id);
	}

	protected void showProgressDialog()
	{
		// At most one dialog is shown at a time. It is indeterminate and can be cancelled with
		// Back.
		if (progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = ProgressDialog.show(activity, null, SyncEngine.localizeString(activity, "Loading..."), true, true);
		}
	}

	protected void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Sets the title from any thread
	 */
	protected void setActionBarTitle(final String title)
	{
		// runOnUiThread runs at once when already on the UI thread, otherwise it posts.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				defaultBar.setTitle(title);
			}
		});
	}

	/**
	 * Opens the screen in the pane after this one
	 */
	public void addFragment(Fragment fragment)
	{
		((PanesActivity) activity).addFragment(this, fragment);
	}

	/**
	 * Closes this screen
	 */
	public void popLastFragment()
	{
		((PanesActivity) activity).popFragment();
	}
}
