package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.util.Scanner;

/**
 * The application: builds the Evernote session from the show record and reports silent errors.
 */
public class FMApplication extends Application
{
	private static final String TAG = "FMApplication";

	/** The custom data sent along with each error report: the open show */
	private static String reportShow = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, so anything reported during start-up carries the show.
		updateRollbarCustomData(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Before a show is opened, the Evernote settings of the show bundled with the app
		JSONObject record = SyncEngine.getShowRecord(this);
		try
		{
			// An empty record means no show has been opened yet. The bundled asset named after the
			// slug is read whole: "\\A" makes the stream a single token. If that fails the error
			// is reported and the record stays empty.
			if (record.length() == 0)
			{
				record = new JSONObject(new Scanner(getAssets().open(SyncEngine.slug(this) + ".json"), "UTF-8").useDelimiter("\\A").next());
			}
		} catch (Exception e)
		{
			handleSilentException(e);
		}
		JSONObject evernote = record.optJSONObject("evernote");
		// With no Evernote settings, no session is built.
		if (evernote == null)
		{
			return;
		}
		new EvernoteSession.Builder(this)
				.setEvernoteService(evernote.optBoolean("sandbox", false) ? EvernoteSession.EvernoteService.SANDBOX : EvernoteSession.EvernoteService.PRODUCTION)
				.build(evernote.optString("consumerKey"), evernote.optString("consumerSecret"))
				.asSingleton();
	}

	/**
	 * Reports an error that the app recovers from; never throws
	 */
	public static void handleSilentException(Throwable e)
	{
		Log.w(TAG, "Silent exception (show " + reportShow + ")", e);
	}

	public static void updateRollbarCustomData(Context context)
	{
		reportShow = SyncEngine.abbreviation(context);
	}

	/**
	 * Stops watching for the show's alerts: the periodic alert check is cancelled until the next
	 * show starts it again
	 */
	public static void stopMonitoringBeacons(Context context)
	{
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel only finds the alarm if this PendingIntent matches the scheduled one, with the
		// same request code 0 and the same receiver.
		alarms.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, AlertAlarmReceiver.class), 0));
		BootReceiver.installed = false;
	}

	/**
	 * A context that outlives the caller
	 */
	public static Context getSafeContext(Context context)
	{
		return context.getApplicationContext();
	}
}
