package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import showserver.ShowServer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Test helper: opens the bundled show as the app does and builds its show database from the
 * schema, for tests to fill.
 */
public class ShowFixture
{
	/**
	 * Reads the whole asset, since the "\A" delimiter makes the file one token; an empty asset
	 * makes next() throw NoSuchElementException
	 */
	public static Context openBundledShow() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		InputStream in = context.getAssets().open("ieee_photonics.json");
		JSONObject record = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		ShellUtils.resetDatabases(context);
		FMShow show = ShellUtils.getShow(context, record.getString("abbreviation"), record);
		// The stored abbreviation uses hyphens where the show's has underscores, e.g.
		// "ieee_photonics" becomes "ieee-photonics", the scheme of the show's links
		ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit()
				.putString("fm_abbreviation", show.abbreviation.replace("_", "-")).commit();
		return context;
	}

	/** The requests the stand-in server answered since it started, each as its name and query */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the stand-in show server on a free port and points the app's serverUrl at it */
	public static ShowServer startServer(Context context) throws Exception
	{
		// The list is static and shared by every test, so each new server starts it empty
		requests.clear();
		// Port 0 lets the system pick a free port; url() then carries that port, so tests build
		// file URLs from it
		ShowServer server = new ShowServer(0, new File("stubs/data"))
		{
			@Override
			protected synchronized Object answer(String request, Map<String, String> query) throws Exception
			{
				// Recorded before answering, so a request whose answer throws is still listed
				requests.add(request + " " + query);
				return super.answer(request, query);
			}
		};
		ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url()).commit();
		return server;
	}

	/** Syncs the open show's content from the show server, as the start does */
	public static boolean syncShow(Context context)
	{
		return SyncEngine.syncShowContent(context);
	}

	/** Runs each statement on a new show database at the open show's path */
	public static void createShowDatabase(Context context, String... statements) throws Exception
	{
		// Each call starts over on reset databases, so statements never meet an earlier test's
		// rows
		ShellUtils.resetDatabases(context);
		SQLiteDatabase db = SyncEngine.createShowDatabase(context, FMDatabase.getDatabasePath(context));
		for (String sql : statements)
		{
			db.execSQL(sql);
		}
		db.close();
	}
}
