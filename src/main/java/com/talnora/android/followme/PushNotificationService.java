package com.talnora.android.followme;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push notifications of the open show, through Firebase Cloud Messaging topics.
 */
public class PushNotificationService
{
	public static boolean hasGooglePlayServices(Context context)
	{
		// Only SUCCESS counts. Missing, outdated or disabled Play services all give false.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Subscribes this device to the show's push topic (the abbreviation in underscore form)
	 */
	public static void subscribe(String topic)
	{
		// The subscription completes in the background. Its result is not awaited, so a failure
		// goes unnoticed here.
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}
}
