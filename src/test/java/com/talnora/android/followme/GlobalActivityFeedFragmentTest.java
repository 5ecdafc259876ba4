/*
 * Drives the global activity feed through the app's URI links and dialog buttons. It checks the
 * JavaScript calls the fragment sends to the page and the rows it leaves in the user database.
 * Posting and liking need a published profile, which makeProfile() builds on the My Profile screen
 * reached from the Post dialog. pollTimes() advances the looper clock one second at a time and
 * records when each feed refresh completes, so the polling test can measure the gaps between
 * refreshes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalActivityFeedFragmentTest extends AppTest
{
	@Before
	public void setUp() throws Exception
	{
		app.launch("ieee-photonics://globalActivityFeed");
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);
	}

	private void makeProfile() throws Exception
	{
		// Tapping Post with no profile leads to My Profile, where a name is typed, then published
		// and saved. Afterwards both profile checks hold and the feed is back on top.
		app.tap("button:Post");
		app.tap("button:My Profile");
		assertTrue(app.topFragment() instanceof MyProfileFragment);
		app.tap("type:Pat Lee");
		app.tap("button:Publish my profile");
		app.tap("button:Save");
		assertTrue(MyProfileFragment.profileFilledOut(context) && MyProfileFragment.isProfilePublished(context));
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);
	}

	@Test
	public void theFeedShowsThePostsAndLoadsMore() throws Exception
	{
		String scripts = scripts();
		// GA4's item reaches the page before GA1's, and the load-more link is hidden.
		assertTrue(scripts.indexOf("\"ga_id\":\"GA4\"") < scripts.indexOf("\"ga_id\":\"GA1\""));
		assertTrue(scripts.contains("\"author_name\":\"Maya Lindqvist\"") && scripts.contains("ActivityFeed.hideLoadMore()"));
		assertTrue(app.pageHtml().contains("href=\"globalactivityfeed://loadMore\"") && app.pageHtml().contains("'ieee-photonics://'"));
		// Clearing the recorded scripts leaves only the calls made for the load-more request.
		app.pageScripts().clear();
		app.tap("globalactivityfeed://loadMore");
		// The regex strips each addItem call and its JSON argument, however many items came back.
		// What remains is overlay shown, load-more hidden, overlay hidden, in that order.
		assertEquals("[ActivityFeed.showOverlay(), ActivityFeed.hideLoadMore(), ActivityFeed.hideOverlay()]", scripts().replaceAll(", ActivityFeed.addItem.*?\\}\\)", ""));
	}

	@Test
	public void postingNeedsAProfileAndTheCommentComesBack() throws Exception
	{
		app.tap("button:Post");
		// Posting without a profile opens a dialog, which is cancelled here.
		assertNotNull(Start.dialog());
		app.tap("button:Cancel");
		makeProfile();
		app.tap("button:Post");
		app.tap("button:Comment");
		// A comment posted with no text queues nothing.
		app.tap("button:Post");
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userFeedQueue", null).moveToFirst());
		app.tap("button:Post");
		app.tap("button:Comment");
		app.tap("type:Hello from #photonics");
		app.tap("button:Post");
		// The typed comment is confirmed by a toast and appears in the page under the profile's
		// author name. The queue is empty again afterwards.
		assertEquals("Your post will appear in the feed shortly.", ShadowToast.getTextOfLatestToast());
		assertTrue(scripts().contains("\"message\":\"Hello from #photonics\",\"date\""));
		assertTrue(scripts().contains("\"author_name\":\"Pat Lee\""));
		assertFalse(UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userFeedQueue", null).moveToFirst());
	}

	@Test
	public void aPictureIsPostedWithItsCaption() throws Exception
	{
		makeProfile();
		app.tap("button:Post");
		app.tap("button:Choose Picture...");
		app.tap("pick:stubs/data/files/product1.png");
		// The user leaves the caption with back, then picks the picture again
		Start.dialog().cancel();
		app.follow();
		app.tap("button:Post");
		app.tap("button:Choose Picture...");
		app.tap("pick:stubs/data/files/product1.png");
		app.tap("type:Our chip");
		app.tap("button:Upload");
		// The caption and the uploaded image's URL, ending in upload-0.jpg, must appear in one
		// posted item. The scripts serve as the failure message.
		assertTrue(scripts(), scripts().matches(".*\"message\":\"Our chip\".*\"image_url\":\"http:.*upload-0.jpg\".*"));
	}

	@Test
	public void likingNeedsALoginAndOpensTheLikesList() throws Exception
	{
		// A first like without a login offers the online profile login. After logging in, a like
		// still needs a profile and brings up a dialog until one exists.
		app.tap("ieee-photonics://likeFeedItem?ga_id=GA3&action=like");
		app.tap("button:Online Profile Login");
		assertTrue(SyncEngine.isLoggedInToOpl(context));
		app.tap("ieee-photonics://likeFeedItem?ga_id=GA3&action=like");
		assertNotNull(Start.dialog());
		app.tap("button:Cancel");
		makeProfile();
		app.tap("ieee-photonics://likeFeedItem?ga_id=GA3&action=like");
		// Once liked, the page is told to toggle GA3's like, and GA3's likes list shows the
		// profile just made.
		assertTrue(scripts().contains("ActivityFeed.toggleLike(\"GA3\")"));
		app.tap("ieee-photonics://likesList?ga_id=GA3");
		assertTrue(app.topFragment() instanceof PeopleListFragment);
		assertTrue(app.pageHtml().contains("<div class=\"lineone\">Pat Lee</div>"));
	}

	@Test
	public void flaggingRemovesThePostAndSearchFiltersTheFeed() throws Exception
	{
		// Confirming the flag with Yes removes GA4 from the page.
		app.tap("ieee-photonics://flagMessage?cm_id=GA4");
		app.tap("button:Yes");
		assertTrue(scripts().contains("ActivityFeed.removeConversationElement(\"GA4\")"));

		// The hashtag search opens a feed that keeps GA2 and drops GA1.
		app.tap("ieee-photonics://hashtagGASearch?query=fiberlasers");
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);
		assertTrue(scripts().contains("\"ga_id\":\"GA2\"") && !scripts().contains("\"ga_id\":\"GA1\""));
	}

	@Test
	public void aPostIsSharedAndItsAuthorOpened() throws Exception
	{
		app.tap("ieee-photonics://shareFeedItem?ga_id=GA1");
		assertTrue(app.topFragment() instanceof ShareFriendsListFragment);
		assertTrue(app.pageHtml().contains("href=\"share://M2\""));
		// Sharing to M2 is confirmed by a toast and returns to the feed.
		app.tap("share://M2");
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);

		// The author link opens that attendee's detail page.
		app.tap("ieee-photonics://attendee?attendee=M4");
		assertTrue(app.topFragment() instanceof PersonDetailFragment);
		assertTrue(app.pageHtml().contains("<h1>Omar Haddad</h1>") && app.pageHtml().contains("<h2>Coherent Fiber Co</h2>"));
	}

	/**
	 * The seconds at which the feed is polled next, up to the given count of polls: the clock moves
	 * on a second at a time, each poll left to finish, and a poll is counted when it ends in the page
	 */
	private List<Long> pollTimes(GlobalActivityFeedFragment feed, int count) throws Exception
	{
		List<Long> times = new java.util.ArrayList<Long>();
		while (times.size() < count)
		{
			// The number of completed refreshes before this step. A refresh is recorded only if it
			// ends during this step.
			int ended = java.util.Collections.frequency(app.pageScripts(), "ActivityFeed.hideOverlay()");
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			// The loop waits for a running refresh while still idling the looper, so the clock
			// does not advance until the refresh is done.
			while (feed.feedRefreshRunning)
			{
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			if (java.util.Collections.frequency(app.pageScripts(), "ActivityFeed.hideOverlay()") > ended)
			{
				// Recorded in whole seconds of the looper clock.
				times.add(android.os.SystemClock.uptimeMillis() / 1000);
			}
		}
		return times;
	}

	@Test
	public void theFeedIsPolledEveryMinuteAndEveryFewSecondsAfterAPost() throws Exception
	{
		GlobalActivityFeedFragment feed = (GlobalActivityFeedFragment) app.topFragment();
		makeProfile();
		app.tap("button:Post");
		app.tap("button:Comment");
		app.tap("type:Polling");
		// Before any post, two consecutive refreshes come 60 seconds apart.
		List<Long> polls = pollTimes(feed, 2);
		assertEquals(60, polls.get(1) - polls.get(0));
		app.tapOnce("button:Post");
		// The post is stored, then polling speeds up and the app says so
		while (!"Your post will appear in the feed shortly.".equals(ShadowToast.getTextOfLatestToast()))
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The post time is read once the toast has appeared. The next six refreshes then come in
		// 5-second steps, 5 to 30 seconds after it.
		long posted = android.os.SystemClock.uptimeMillis() / 1000;
		assertEquals(java.util.Arrays.asList(posted + 5, posted + 10, posted + 15, posted + 20, posted + 25, posted + 30), pollTimes(feed, 6));
	}

	@Test
	public void aFeedThatCannotLoadShowsTheErrorAndCloses() throws Exception
	{
		// With the server stopped, the queried feed cannot load and an error dialog appears.
		server.stop();
		PanesURILauncher.launchUri(app.current, android.net.Uri.parse("ieee-photonics://globalActivityFeed?query=x"), app.topFragment());
		app.follow();
		assertNotNull(Start.dialog());
		app.tap("button:OK");
		// After OK the failed feed is closed, leaving the feed from setUp, which has no query
		// argument.
		assertTrue(app.topFragment() instanceof GlobalActivityFeedFragment);
		assertNull(((GlobalActivityFeedFragment) app.topFragment()).getArguments().getString("query"));
	}
}
