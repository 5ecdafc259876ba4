package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.Utils.FileSys;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Shell helpers: the shows known to the app, where each show keeps its files and databases, and
 * the shared preferences.
 */
public class ShellUtils
{
	/** Prefs keys of the show and the app's settings, kept when the user's data is deleted */
	private static final String[] SHOW_KEYS = {"fm_abbreviation", "locked", "multiPane", "serverUrl"};

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode)
	{
		return context.getApplicationContext().getSharedPreferences(name, mode);
	}

	/**
	 * The file of a database of the open show
	 */
	public static File getDatabasePath(Context context, String fileName)
	{
		String abbreviation = SyncEngine.abbreviation(context);
		// Without an abbreviation the slug names the folder.
		return getDatabasePath(context, fileName, abbreviation != null ? abbreviation : SyncEngine.slug(context));
	}

	/**
	 * The file of a database of the given show (hyphen form); its folder is created
	 */
	public static File getDatabasePath(Context context, String fileName, String abbreviation)
	{
		// The show's folder sits inside the app's databases folder, e.g. "ab-cd" gives
		// databases/ab-cd/<fileName>. The folder is created on every call.
		File dir = new File(context.getDatabasePath(fileName).getParentFile(), abbreviation);
		dir.mkdirs();
		return new File(dir, fileName);
	}

	/**
	 * The files folder of the open show
	 */
	public static File getFilesDir(Context context)
	{
		String abbreviation = SyncEngine.abbreviation(context);
		// Unlike getDatabasePath, this does not create the folder.
		return new File(context.getFilesDir(), abbreviation != null ? abbreviation : SyncEngine.slug(context));
	}

	public static void resetDatabases(Context context)
	{
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		AdEngine.resetDatabase();
	}

	public static boolean isShowInstalled(Context context, FMShow show)
	{
		// Records keep underscores, while folders and files use hyphens: "ab_cd" becomes "ab-cd".
		String abbreviation = show.abbreviation.replace("_", "-");
		// Installed in the current layout, in its own folder, or in the older one, directly in the
		// databases folder.
		return getDatabasePath(context, abbreviation + "_db.sqlite3", abbreviation).exists()
				|| isAbbrMSAUpgrade(context, abbreviation);
	}

	/**
	 * True when shows were installed in the older layout, with every database in the app's own
	 * database folder
	 */
	public static boolean isMSAUpgrade(Context context)
	{
		for (FMShow show : getAllShows(context))
		{
			if (isAbbrMSAUpgrade(context, show.abbreviation.replace("_", "-")))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isAbbrMSAUpgrade(Context context, String abbreviation)
	{
		return context.getDatabasePath(abbreviation + "_db.sqlite3").exists();
	}

	/**
	 * Copies the profile shared by all shows into the given show's files
	 */
	public static void copySharedProfileData(Context context, String abbreviation)
	{
		File shared = new File(context.getFilesDir(), "profile.json");
		// With no shared profile there is nothing to copy.
		if (!shared.exists())
		{
			return;
		}
		File dir = new File(context.getFilesDir(), abbreviation.replace("_", "-"));
		dir.mkdirs();
		try
		{
			FileSys.copyDirectory(shared, new File(dir, "profile.json"));
		} catch (IOException e)
		{
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Builds the show from its record and saves the record, so the app knows the show from now on
	 */
	public static FMShow getShow(Context context, String abbreviation, JSONObject json)
	{
		try
		{
			// Overwrites any abbreviation in the record and changes the caller's object.
			json.put("abbreviation", abbreviation);
			File file = showRecordFile(context, abbreviation);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			} finally
			{
				out.close();
			}
		} catch (Exception e)
		{
			// A failed write is only logged: the show is still returned, but getAllShows will not
			// list it.
			FMApplication.handleSilentException(e);
		}
		SyncEngine.resetThemeObjects();
		return new FMShow(json);
	}

	public static List<FMShow> getAllShows(Context context)
	{
		List<FMShow> shows = new ArrayList<FMShow>();
		// Every file in "shows" is read as a record. A missing folder gives an empty list.
		File[] files = new File(context.getFilesDir(), "shows").listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				JSONObject record = readShowRecord(file);
				// Unreadable or malformed records are skipped.
				if (record != null)
				{
					shows.add(new FMShow(record));
				}
			}
		}
		return shows;
	}

	public static void deleteAllUserPreferences(Context context)
	{
		SharedPreferences prefs = getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Every key but SHOW_KEYS is removed.
		for (String key : prefs.getAll().keySet())
		{
			if (!java.util.Arrays.asList(SHOW_KEYS).contains(key))
			{
				ed.remove(key);
			}
		}
		ed.commit();
		// Every PermLockPrefs entry is wiped.
		getSharedPreferences(context, "PermLockPrefs", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Localizes a string of the shell; with no open show, the key itself
	 */
	public static String localizeString(Context context, String key)
	{
		return SyncEngine.localizeString(context, key);
	}

	static File showRecordFile(Context context, String abbreviation)
	{
		// "ab_cd" is kept as files/shows/ab-cd.json.
		return new File(new File(context.getFilesDir(), "shows"), abbreviation.replace("_", "-") + ".json");
	}

	static JSONObject readShowRecord(File file)
	{
		try
		{
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try
			{
				// Reads the whole file in one go.
				byte[] data = new byte[(int) in.length()];
				in.readFully(data);
				return new JSONObject(new String(data, "UTF-8"));
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			// Any failure, missing file or bad JSON, gives null.
			return null;
		}
	}
}
