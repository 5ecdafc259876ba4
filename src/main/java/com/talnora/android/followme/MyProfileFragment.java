/*
 * Builds an in-code form for the user's profile fields plus a publish box and fills it from the
 * saved JSON. On Save it writes a fresh JSON object to two files, logs the action, starts a
 * background user-information update and closes the screen. Static readers let other code check
 * the saved profile: whether it has a name, whether it is published, and an AttendeeData holding
 * just the name.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The user's own attendee profile: filled out and published, others see it in the feed. It is
 * kept for the show and as the profile new shows start from, and uploaded to the show server.
 */
public class MyProfileFragment extends GenericFragment
{
	/**
	 * Parallel to CAPTIONS and to fields: index i is the JSON key, the localized hint and the edit
	 * box of one field, in form order.
	 */
	private static final String[] FIELDS = {"name", "title", "company", "email"};
	private static final String[] CAPTIONS = {"Name", "Title", "Company", "Email"};

	private final EditText[] fields = new EditText[FIELDS.length];
	private CheckBox published;

	public MyProfileFragment()
	{
		leftPaneFragment = false;
	}

	private static File file(Context context)
	{
		return new File(ShellUtils.getFilesDir(context), "profile.json");
	}

	/**
	 * The saved profile; empty when the user has none
	 */
	static JSONObject getProfile(Context context)
	{
		File file = file(context);
		// A missing file yields an empty object, so every reader below sees no name and published
		// false.
		return file.exists() ? ShellUtils.readShowRecord(file) : new JSONObject();
	}

	public static AttendeeData getAttendeeData(Context context)
	{
		JSONObject profile = getProfile(context);
		if (profile.optString("name").length() == 0)
		{
			return null;
		}
		AttendeeData data = new AttendeeData();
		data.name = profile.optString("name");
		return data;
	}

	public static boolean profileFilledOut(Context context)
	{
		// Trimmed, so a name of only spaces counts as not filled out.
		return getProfile(context).optString("name").trim().length() > 0;
	}

	public static boolean isProfilePublished(Context context)
	{
		return getProfile(context).optBoolean("published", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		JSONObject profile = getProfile(activity);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < FIELDS.length; i++)
		{
			fields[i] = new EditText(activity);
			fields[i].setHint(SyncEngine.localizeString(activity, CAPTIONS[i]));
			fields[i].setText(profile.optString(FIELDS[i]));
			form.addView(fields[i]);
		}
		published = new CheckBox(activity);
		published.setText(SyncEngine.localizeString(activity, "Publish my profile"));
		published.setChecked(profile.optBoolean("published", false));
		form.addView(published);
		Button save = new Button(activity);
		save.setText(SyncEngine.localizeString(activity, "Save"));
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
		form.addView(save);
		parentView = form;
		return form;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		defaultBar.setTitle(SyncEngine.localizeString(activity, "My Profile"));
	}

	private void save()
	{
		try
		{
			// A new object is built from the form, so keys in the saved file other than published
			// and the four fields are dropped.
			JSONObject profile = new JSONObject().put("published", published.isChecked());
			for (int i = 0; i < FIELDS.length; i++)
			{
				profile.put(FIELDS[i], fields[i].getText().toString().trim());
			}
			byte[] data = profile.toString().getBytes("UTF-8");
			// The same bytes go to the file getProfile reads and to profile.json in the app's
			// files folder; mkdirs covers a missing parent folder.
			for (File file : new File[]{file(activity), new File(activity.getFilesDir(), "profile.json")})
			{
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			// Runs only after both files are written; on any failure the exception is reported
			// silently and the screen stays open with its edits.
			UserDatabase.logAction(activity, "Profile Saved", null);
			SyncEngine.backgroundUpdateUserInformation(activity, null);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Profile saved"), Toast.LENGTH_SHORT).show();
			popLastFragment();
		} catch (Exception e)
		{
			FMApplication.handleSilentException(e);
		}
	}
}
