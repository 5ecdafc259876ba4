package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation of a show on this device: its FollowMe id (fmid) and the secure id paired with
 * it, kept in Prefs under the show's abbreviation and cached for the open show.
 */
public class Installation
{
	/**
	 * These are cached for the open show. resetInstall must run when another show opens, or the
	 * old show's ids stay in use.
	 */
	private static String fmid = null;
	private static String secureId = null;

	/**
	 * Drops the cached ids, so that they are read again for the next show
	 */
	public static void resetInstall()
	{
		fmid = null;
		secureId = null;
	}

	/**
	 * Creates the ids of a show installed for the first time; existing ids are kept
	 */
	public static void createInstallation(Context context, String abbreviation)
	{
		String key = abbreviation.replace("_", "-");
		SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
		// Both ids are written together, so fmid alone shows whether the show was set up. Opening
		// it again keeps the first ids.
		if (!prefs.contains("fmid-" + key))
		{
			prefs.edit().putString("fmid-" + key, UUID.randomUUID().toString())
					.putString("secure_id-" + key, UUID.randomUUID().toString()).commit();
		}
	}

	static synchronized String getFmid(Context context)
	{
		// With no show open this stays null and is not cached, so the next call reads again.
		if (fmid == null)
		{
			fmid = read(context, "fmid-");
		}
		return fmid;
	}

	static synchronized String getSecureId(Context context)
	{
		if (secureId == null)
		{
			secureId = read(context, "secure_id-");
		}
		return secureId;
	}

	private static String read(Context context, String prefix)
	{
		String abbreviation = SyncEngine.abbreviation(context);
		if (abbreviation == null)
		{
			return null;
		}
		// Runs first so that a show never set up gets its ids before they are read.
		createInstallation(context, abbreviation);
		return ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString(prefix + abbreviation, null);
	}
}
