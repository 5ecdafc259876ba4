/*
 * Robolectric tests of a conversation's message feed, opened from the global activity feed for
 * GA1. The tests read the scripts the screen ran to see which messages it showed. They load
 * further pages, post comments after the login and profile steps, flag messages, follow hashtags
 * and show a load error.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationMessageFeedFragmentTest extends AppTest
{
	@Before
	public void setUp() throws Exception
	{
		// Every test begins inside GA1's conversation, opened by a tap from the global feed.
		app.launch("ieee-photonics://globalActivityFeed");
		app.tap("ieee-photonics://conversation?ga_id=GA1");
		assertTrue(app.topFragment() instanceof ConversationMessageFeedFragment);
	}

	/**
	 * The first Post tap leads to login and the second to the profile form; after the name is
	 * typed, published and saved, the app returns to the conversation.
	 */
	private void signInWithProfile() throws Exception
	{
		app.tap("button:Post");
		app.tap("button:Online Profile Login");
		app.tap("button:Post");
		app.tap("button:My Profile");
		app.tap("type:Pat Lee");
		app.tap("button:Publish my profile");
		app.tap("button:Save");
		assertTrue(app.topFragment() instanceof ConversationMessageFeedFragment);
	}

	@Test
	public void theConversationShowsItsMessagesAndLoadsMore() throws Exception
	{
		String scripts = scripts();
		// Only the first page's messages, CM1 and CM2, are pushed at first.
		assertTrue(scripts.contains("\"mds_id\":\"CM1\"") && scripts.contains("\"mds_id\":\"CM2\"") && !scripts.contains("CM3"));
		assertTrue(scripts.contains("\"author_name\":\"Kenji Arai\""));
		app.pageScripts().clear();
		app.tap("conversationmessagefeed://loadMore");
		// The next page adds no message scripts; the screen only shows its overlay, hides load
		// more and hides the overlay again.
		assertEquals("[ActivityFeed.showOverlay(), ActivityFeed.hideLoadMore(), ActivityFeed.hideOverlay()]", scripts());

		// A tap while offline asks for nothing, so the next one asks for the page after page 2
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.tap("conversationmessagefeed://loadMore");
		shadowOf(connectivity).setActiveNetworkInfo(online);
		app.tap("conversationmessagefeed://loadMore");
		// ShowFixture.requests records each server call; the last one must be a conversation
		// request for page 3.
		String last = ShowFixture.requests.get(ShowFixture.requests.size() - 1);
		assertTrue(last, last.startsWith("conversation ") && last.contains("page=3"));
	}

	@Test
	public void aCommentNeedsLoginAndProfileAndComesBackAsTheUsersOwn() throws Exception
	{
		signInWithProfile();
		app.tap("button:Post");
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userFeedQueue", null).moveToFirst());
		app.tap("type:Streamed on channel 2");
		app.tap("button:Post");
		assertEquals("Your comment will appear in the feed shortly.", ShadowToast.getTextOfLatestToast());
		String mine = SyncEngine.getMdsId(context);
		assertNotNull(mine);
		// The posted message is added to the page at once, with the user's MDS id as author and
		// the profile name.
		assertTrue(scripts().contains("\"author_id\":\"" + mine + "\",\"ga_id\":\"GA1\",\"message\":\"Streamed on channel 2\""));
		assertTrue(scripts(), scripts().contains("\"author_name\":\"Pat Lee\"}, \"" + mine + "\")"));
	}

	@Test
	public void offlineTheCommentWaitsAndTheUserIsTold() throws Exception
	{
		signInWithProfile();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.tap("type:Later");
		app.tap("button:Post");
		assertEquals("Your comment will be sent as soon as you reconnect to the internet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flaggingRemovesTheMessageAndAHashtagOpensTheFeed() throws Exception
	{
		app.tap("ieee-photonics://flagMessage?mds_id=CM2");
		// Confirming with Yes removes CM2 from the page.
		app.tap("button:Yes");
		assertTrue(scripts().contains("ActivityFeed.removeConversationElement(\"CM2\")"));
		app.tap("ieee-photonics://hashtagGASearch?query=fiberlasers");
		// The hashtag opens the global feed with the tag as its query argument.
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);
		assertEquals("fiberlasers", app.topFragment().getArguments().getString("query"));
	}

	@Test
	public void aConversationThatCannotLoadShowsTheErrorAndCloses() throws Exception
	{
		// With the server stopped, the new conversation fails to load, and dismissing the error
		// leaves GA1's screen on top.
		server.stop();
		app.tap("ieee-photonics://conversation?ga_id=GA2");
		assertNotNull(Start.dialog());
		app.tap("button:OK");
		assertEquals("GA1", app.topFragment().getArguments().getString("ga_id"));
	}
}
