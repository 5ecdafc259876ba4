package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * STAND-IN for Firebase Cloud Messaging, which no registry serves. It has only the members the app
 * calls and keeps the subscribed topics in memory; no message is ever delivered.
 */
public class FirebaseMessaging
{
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance()
	{
		return instance;
	}

	/**
	 * Firebase sends the subscription to its servers and returns a Task; this only records the
	 * topic.
	 */
	public void subscribeToTopic(String topic)
	{
		topics.add(topic);
	}
}
