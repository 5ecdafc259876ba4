package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.EditText;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Utils.FileSys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The open show's settings, read from its show record and the user's Prefs, and its exchanges with
 * the show server.
 */
public class SyncEngine
{
	/** Set while a show is torn down: running syncs and callbacks stop */
	public static volatile boolean cancelled = false;

	/** Tokens such as %%Exhibitor%% that stand for one of the show's captions */
	private static final Pattern CAPTION_TOKEN = Pattern.compile("%%([^%]+)%%");

	/**
	 * The cached show record and the abbreviation it was read for. Both are guarded by the class
	 * lock of the synchronized methods.
	 */
	private static JSONObject showRecord = null;
	private static String showRecordAbbreviation = null;

	public interface UnlockDelegate
	{
		void unlockFinished(Context context, Boolean success, String[] features);
	}

	private static SharedPreferences prefs(Context context)
	{
		return ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
	}

	/**
	 * The open show's abbreviation in hyphen form, or null when no show is open
	 */
	public static String abbreviation(Context context)
	{
		return prefs(context).getString("fm_abbreviation", null);
	}

	/**
	 * The app's own identifier, used when no show is open
	 */
	public static String slug(Context context)
	{
		String name = context.getPackageName();
		// Keeps the part after the last dot: "com.example.app" gives "app". A name with no dot is
		// kept whole.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * The record of the open show; an empty record when none is open
	 */
	public static synchronized JSONObject getShowRecord(Context context)
	{
		String abbreviation = abbreviation(context);
		if (abbreviation == null)
		{
			return new JSONObject();
		}
		// Reread when a different show has been opened since the cache was filled.
		if (showRecord == null || !abbreviation.equals(showRecordAbbreviation))
		{
			showRecord = ShellUtils.readShowRecord(ShellUtils.showRecordFile(context, abbreviation));
			showRecordAbbreviation = abbreviation;
		}
		// A record that could not be read gives an empty one. The null stays cached, so the next
		// call tries to read it again.
		return showRecord != null ? showRecord : new JSONObject();
	}

	private static JSONObject features(Context context)
	{
		JSONObject features = getShowRecord(context).optJSONObject("features");
		return features != null ? features : new JSONObject();
	}

	public static String urlscheme(Context context)
	{
		return getShowRecord(context).optString("urlscheme", slug(context));
	}

	/**
	 * The device's language when the show offers it, else the show's first language
	 */
	public static String getLanguage(Context context)
	{
		JSONArray languages = getShowRecord(context).optJSONArray("languages");
		String device = Locale.getDefault().getLanguage();
		if (languages == null || languages.length() == 0)
		{
			return device;
		}
		for (int i = 0; i < languages.length(); i++)
		{
			if (device.equals(languages.optString(i)))
			{
				return device;
			}
		}
		// When the device language is not offered, the first language wins: device "fr" with
		// ["en","de"] gives "en".
		return languages.optString(0);
	}

	public static String getShowName(Context context)
	{
		return getShowRecord(context).optString("name");
	}

	public static boolean isFeatureEnabled(Context context, String name, boolean def)
	{
		return features(context).optBoolean(name, def);
	}

	public static int getFeatureIntNamed(Context context, String name, int def)
	{
		return features(context).optInt(name, def);
	}

	public static float positiveFloatNamed(Context context, String name, float def)
	{
		double value = features(context).optDouble(name, def);
		// Zero, negative, NaN and absent values all give def.
		return value > 0 ? (float) value : def;
	}

	/**
	 * True while the show locks the feature and the user has not unlocked it
	 */
	public static boolean isFeatureLocked(Context context, String feature, boolean def)
	{
		JSONObject locks = getShowRecord(context).optJSONObject("locks");
		boolean locked = locks != null ? locks.optBoolean(feature, def) : def;
		// Unlocks are kept per show under "unlockedFeatures-" plus the abbreviation.
		return locked && !prefs(context).getStringSet("unlockedFeatures-" + abbreviation(context), new HashSet<String>()).contains(feature);
	}

	/**
	 * Asks the user for an unlock code and the show server whether it unlocks the feature. The
	 * delegate hears, on the UI thread, whether it did and every feature now unlocked.
	 */
	public static void handleUnlock(final Activity activity, final String feature, final UnlockDelegate delegate)
	{
		final EditText code = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle(localizeString(activity, "Unlock"))
				.setMessage(localizeString(activity, "unlockPrompt", "Enter your unlock code."))
				.setView(code)
				.setPositiveButton(localizeString(activity, "Unlock"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The delegate hears later, from the worker thread in requestUnlock, by
						// way of the UI thread.
						requestUnlock(activity, feature, code.getText().toString(), delegate);
					}
				})
				.setNegativeButton(localizeString(activity, "Cancel"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel counts as a failed unlock with no features.
						delegate.unlockFinished(activity, false, null);
					}
				})
				.show();
	}

	private static void requestUnlock(final Activity activity, final String feature, final String code, final UnlockDelegate delegate)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String[] unlocked = null;
				try
				{
					JSONObject answer = new JSONObject(download(getSyncEndpoint(activity) + "/unlock?feature=" + Uri.encode(feature)
							+ "&code=" + Uri.encode(code) + "&fmid=" + getFmid(activity)));
					JSONArray features = answer.optJSONArray("features");
					// Only a successful answer that carries a feature list counts. Otherwise the
					// delegate hears false and null.
					if (answer.optBoolean("success") && features != null)
					{
						unlocked = new String[features.length()];
						// Copied, because a set returned by SharedPreferences must not be changed
						// in place.
						Set<String> saved = new HashSet<String>(prefs(activity).getStringSet("unlockedFeatures-" + abbreviation(activity), new HashSet<String>()));
						for (int i = 0; i < unlocked.length; i++)
						{
							unlocked[i] = features.getString(i);
							saved.add(unlocked[i]);
						}
						// commit blocks until written, which is acceptable on this worker thread.
						prefs(activity).edit().putStringSet("unlockedFeatures-" + abbreviation(activity), saved).commit();
					}
				} catch (Exception e)
				{
					filterExceptions(e);
				}
				final String[] result = unlocked;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						delegate.unlockFinished(activity, result != null, result);
					}
				});
			}
		}).start();
	}

	public static String localizeString(Context context, String key)
	{
		return localizeString(context, key, key, null);
	}

	public static String localizeString(Context context, String key, String def)
	{
		return localizeString(context, key, def, null);
	}

	/**
	 * The show's caption for key, first in the caption context, then among all captions, else def;
	 * show terms such as %%Exhibitor%% in it are replaced by their captions
	 */
	public static String localizeString(Context context, String key, String def, String captionContext)
	{
		return localizeTemplate(context, caption(context, key, def, captionContext), captionContext);
	}

	/**
	 * Replaces each %%key%% token in the text by its caption
	 */
	public static String localizeTemplate(Context context, String html, String captionContext)
	{
		if (html == null)
		{
			return null;
		}
		Matcher m = CAPTION_TOKEN.matcher(html);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			// quoteReplacement keeps '$' and '\' in a caption literal. A key with no caption
			// renders as its bare name, without the %%.
			m.appendReplacement(out, Matcher.quoteReplacement(caption(context, m.group(1), m.group(1), captionContext)));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String caption(Context context, String key, String def, String captionContext)
	{
		JSONObject captions = getShowRecord(context).optJSONObject("captions");
		if (captions == null)
		{
			return def;
		}
		JSONObject scoped = captionContext != null ? captions.optJSONObject(captionContext) : null;
		// Only string values count, so a nested context object with the same name as the key is
		// passed over.
		if (scoped != null && scoped.opt(key) instanceof String)
		{
			return scoped.optString(key);
		}
		return captions.opt(key) instanceof String ? captions.optString(key) : def;
	}

	public static boolean isLoggedInToOpl(Context context)
	{
		// Login state is kept per show.
		return prefs(context).getBoolean("oplLoggedIn-" + abbreviation(context), false);
	}

	public static String getFmid(Context context)
	{
		return Installation.getFmid(context);
	}

	public static String getSecureId(Context context)
	{
		return Installation.getSecureId(context);
	}

	/**
	 * The user's profile id, once the user has one; null before
	 */
	public static String getMdsId(Context context)
	{
		return prefs(context).getString("mdsId-" + abbreviation(context), null);
	}

	/**
	 * The show server, from the serverUrl setting, with no trailing slash
	 */
	public static String getServerUrl(Context context)
	{
		return prefs(context).getString("serverUrl", "").replaceAll("/+$", "");
	}

	public static String getSyncEndpoint(Context context)
	{
		// With no show open, the abbreviation part reads "null".
		return getServerUrl(context) + "/" + abbreviation(context);
	}

	private static final Object uploadLock = new Object();
	private static boolean uploading = false;
	private static boolean uploadAgain = false;

	/**
	 * Uploads, off the UI thread, what the user did that the show server has not had yet: the
	 * profile and the queued posts, likes, flags, comments and shares. Rows stay queued while
	 * offline. A call made while an upload runs makes it run once more; done (may be null) runs
	 * when it ends.
	 */
	public static void backgroundUpdateUserInformation(final Context context, final Runnable done)
	{
		synchronized (uploadLock)
		{
			// Any number of calls during a run cause only one more run, not one each.
			if (uploading)
			{
				uploadAgain = true;
				return;
			}
			uploading = true;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean again = true;
				while (again)
				{
					if (!cancelled)
					{
						// Uses the application context, so the task holds no activity.
						uploadUserInformation(context.getApplicationContext());
					}
					synchronized (uploadLock)
					{
						// uploading is cleared under the same lock that reads uploadAgain. A call
						// that arrives after this starts a new task instead of being lost.
						again = uploadAgain;
						uploadAgain = false;
						uploading = again;
					}
				}
				if (done != null)
				{
					done.run();
				}
			}
		});
	}

	private static void uploadUserInformation(Context context)
	{
		SQLiteDatabase userDb = UserDatabase.getDatabase(context);
		// Stays -1 when the queue is empty, so the delete below matches no rows.
		long last = -1;
		try
		{
			JSONObject upload = new JSONObject().put("fmid", getFmid(context)).put("secure_id", getSecureId(context)).put("mds_id", getMdsId(context));
			JSONObject profile = MyProfileFragment.getProfile(context);
			if (profile.length() > 0)
			{
				upload.put("profile", profile);
			}
			// Ordered by rowid, so last is the highest row sent. Rows queued after this query wait
			// for the next run.
			Cursor queued = userDb.rawQuery("SELECT rowid, action, targetId, text, imagePath FROM userFeedQueue ORDER BY rowid", null);
			try
			{
				while (queued.moveToNext())
				{
					last = queued.getLong(0);
					String action = queued.getString(1);
					JSONObject item = new JSONObject();
					if (action.equals("post"))
					{
						item.put("message", queued.getString(3));
						if (queued.getString(4) != null)
						{
							item.put("image", Base64.encodeToString(FileSys.readAll(new File(queued.getString(4))), Base64.NO_WRAP));
						}
					} else if (action.equals("like"))
					{
						item.put("ga_id", queued.getString(2)).put("action", queued.getString(3));
					} else if (action.equals("flag"))
					{
						item.put("id", queued.getString(2));
					} else if (action.equals("comment"))
					{
						item.put("ga_id", queued.getString(2)).put("comment", queued.getString(3));
					} else
					{
						// Every other action carries a ga_id and an attendee.
						item.put("ga_id", queued.getString(2)).put("attendee", queued.getString(3));
					}
					// The list is named after the action plus "s": post goes to posts, like to
					// likes.
					String list = action + "s";
					if (!upload.has(list))
					{
						upload.put(list, new JSONArray());
					}
					upload.getJSONArray(list).put(item);
				}
			} finally
			{
				queued.close();
			}
			JSONObject answer = new JSONObject(post(getSyncEndpoint(context) + "/user_data", upload.toString()));
			// Reached only after a 200 answer, so a failed post keeps the rows for the next run.
			userDb.delete("userFeedQueue", "rowid <= ?", new String[]{Long.toString(last)});
			// isNull is also true when the key is absent, and then the stored id is kept.
			if (!answer.isNull("mds_id"))
			{
				prefs(context).edit().putString("mdsId-" + abbreviation(context), answer.getString("mds_id")).commit();
			}
		} catch (Exception e)
		{
			filterExceptions(e);
		}
	}

	/**
	 * True for the app that holds several shows
	 */
	public static boolean isMSA(Context context)
	{
		return getShowRecord(context).optBoolean("msa", false);
	}

	public static boolean multiPaneEnabled(Context context)
	{
		// Defaults to two panes when the smallest screen width is at least 600dp.
		return prefs(context).getBoolean("multiPane", context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}

	/**
	 * Drops the cached show record and theme, so the next screen reads the open show's
	 */
	public static synchronized void resetThemeObjects()
	{
		showRecord = null;
		showRecordAbbreviation = null;
	}

	/**
	 * Network failures are expected while offline; any other error is reported
	 */
	public static void filterExceptions(Exception e)
	{
		// IOException includes the non-200 answers thrown by request, so those are not reported
		// either.
		if (!(e instanceof IOException))
		{
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Syncs the open show's content from the show server: its rows go into a new database built
	 * from the schema, which then replaces the show database; the ads follow. When anything fails
	 * the show database stays as it was.
	 *
	 * @return whether the content was replaced
	 */
	static boolean syncShowContent(Context context)
	{
		JSONObject tables;
		try
		{
			// Downloaded before taking the lock, so the lock is never held during the network
			// wait.
			tables = new JSONObject(download(getSyncEndpoint(context) + "/content.json")).getJSONObject("tables");
		} catch (Exception e)
		{
			filterExceptions(e);
			return false;
		}
		// The new database is built beside the live one, under a ".sync" suffix.
		File tmp = new File(FMDatabase.getDatabasePath(context).getPath() + ".sync");
		boolean swapped = false;
		ShowDatabase.lock();
		try
		{
			// Closed at once, since only the schema was needed; the file is reopened by path just
			// below.
			createShowDatabase(context, tmp).close();
			ShowDatabase.freeDatabase();
			CoreAppsDatabase target = new CoreAppsDatabase(context, tmp.getPath());
			SQLiteDatabase db = target.db.getRawDb();
			// All rows go in one transaction: much faster than a commit per insert, and a failing
			// row commits nothing.
			db.beginTransaction();
			try
			{
				Iterator<String> names = tables.keys();
				// A cancel stops between tables. The transaction is then not marked successful, so
				// endTransaction rolls it back.
				while (names.hasNext() && !cancelled)
				{
					String table = names.next();
					JSONArray rows = tables.getJSONArray(table);
					for (int i = 0; i < rows.length(); i++)
					{
						JSONObject row = rows.getJSONObject(i);
						if (table.equals("events"))
						{
							target.insert(new Event(row));
						} else
						{
							target.db.insert(table, null, contentValues(row));
						}
					}
				}
				if (!cancelled)
				{
					db.setTransactionSuccessful();
				}
			} finally
			{
				db.endTransaction();
			}
			// After a cancel nothing is swapped, and the finally block deletes the temporary file.
			if (!cancelled)
			{
				ShowDatabase.swapDatabase(context, tmp);
				swapped = true;
			}
		} catch (Exception e)
		{
			filterExceptions(e);
		} finally
		{
			// After any failure or cancel, the temporary file is dropped and the live database
			// stays as it was.
			if (!swapped)
			{
				ShowDatabase.freeDatabase();
				SQLiteDatabase.deleteDatabase(tmp);
			}
			ShowDatabase.unlock();
		}
		// Ads follow only a completed swap, and are skipped if a cancel came in meanwhile.
		if (swapped && !cancelled)
		{
			AdEngine.synchronize(context);
		}
		return swapped;
	}

	private static ContentValues contentValues(JSONObject row) throws JSONException
	{
		ContentValues values = new ContentValues();
		Iterator<String> keys = row.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = row.get(key);
			// A JSON null arrives as JSONObject.NULL, never as a Java null.
			if (value == JSONObject.NULL)
			{
				values.putNull(key);
			} else if (value instanceof Integer || value instanceof Long)
			{
				// Whole numbers are stored as integers and other numbers as reals; a Boolean true
				// is stored as 1.
				values.put(key, ((Number) value).longValue());
			} else if (value instanceof Number)
			{
				values.put(key, ((Number) value).doubleValue());
			} else if (value instanceof Boolean)
			{
				values.put(key, (Boolean) value ? 1 : 0);
			} else
			{
				// Strings, and nested objects or arrays, are stored as their text.
				values.put(key, value.toString());
			}
		}
		return values;
	}

	/**
	 * A new, empty show database at file, made from the schema in the app's assets
	 */
	static SQLiteDatabase createShowDatabase(Context context, File file) throws IOException
	{
		// Starts from no file, so leftovers of an earlier failed sync are removed.
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		InputStream in = context.getAssets().open("show_schema.sql");
		try
		{
			// Statements are split at every ';', so the schema must not hold one inside a
			// statement.
			Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";");
			while (statements.hasNext())
			{
				// Strips "--" comment lines. A chunk holding only comments becomes empty and is
				// skipped.
				String sql = statements.next().replaceAll("(?m)^--.*$", "").trim();
				if (sql.length() > 0)
				{
					db.execSQL(sql);
				}
			}
		} finally
		{
			in.close();
		}
		return db;
	}

	/**
	 * The body of a GET request; an IOException for any answer but 200
	 */
	public static String download(String url) throws IOException
	{
		return request(url, null);
	}

	/**
	 * The answer to a JSON POST; an IOException for any answer but 200
	 */
	static String post(String url, String json) throws IOException
	{
		return request(url, json);
	}

	private static String request(String url, String json) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 10 seconds to connect and 60 seconds between reads.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		try
		{
			if (json != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.getOutputStream().write(json.getBytes("UTF-8"));
			}
			// Any status but 200, even another 2xx, throws an IOException.
			if (connection.getResponseCode() != 200)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally
		{
			// Always runs, whether the request succeeded or threw.
			connection.disconnect();
		}
	}
}
