package com.talnora.android.followme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Finds out off the UI thread whether the device is online, and answers on the UI thread
 */
public class ConnectivityCheck
{
	public interface ConnectivityDeterminedListener
	{
		void onConnectionEstablished();
	}

	public interface ConnectivityDeterminedListener2
	{
		void onConnectionDetermined(boolean connected, boolean promptUser);
	}

	/**
	 * Calls the listener only when online; offline, the user is told so
	 */
	public static void isConnected(final Context context, final ConnectivityDeterminedListener listener)
	{
		// This runs on the main thread, which Toast needs.
		check(context, new ConnectivityDeterminedListener2()
		{
			@Override
			public void onConnectionDetermined(boolean connected, boolean promptUser)
			{
				if (connected)
				{
					listener.onConnectionEstablished();
				} else
				{
					Toast.makeText(context, SyncEngine.localizeString(context, "noConnection", "No internet connection is available."), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Always tells the listener whether the device is online
	 */
	public static void isConnected(Context context, ConnectivityDeterminedListener2 listener)
	{
		check(context, listener);
	}

	private static void check(final Context context, final ConnectivityDeterminedListener2 listener)
	{
		// Bound to the main looper here, so the answer reaches the UI thread whichever thread made
		// the call.
		final Handler ui = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// With no active network the result is null, which counts as offline.
				NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				final boolean connected = network != null && network.isConnected();
				ui.post(new Runnable()
				{
					@Override
					public void run()
					{
						// promptUser is always the opposite of connected.
						listener.onConnectionDetermined(connected, !connected);
					}
				});
			}
		});
	}
}
