package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import showserver.ShowServer;

import java.util.concurrent.CountDownLatch;

/**
 * Test helper: each test starts the stand-in show server and runs the app through Start; every
 * screen it opened is closed after the test
 */
public abstract class AppTest
{
	protected Context context;
	protected ShowServer server;
	protected final Start app = new Start();

	@Before
	public void startServer() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Databases and theme objects are static, so they are reset to keep one test's data out of
		// the next.
		ShellUtils.resetDatabases(context);
		SyncEngine.resetThemeObjects();
		server = ShowFixture.startServer(context);
	}

	@After
	public void closeApp()
	{
		app.close();
		server.stop();
	}

	/**
	 * Opens the link behind a task that holds the serial task queue, so that the screen's own load
	 * has not begun when meanwhile runs; then lets the screen load
	 */
	protected void openWhileLoading(String link, Runnable meanwhile) throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		// This task holds the serial executor until release, so every task queued after it waits.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				release.await();
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag that the catch cleared.
				Thread.currentThread().interrupt();
			}
		});
		try
		{
			PanesURILauncher.launchUri(app.current, android.net.Uri.parse(link), app.topFragment());
			ShadowLooper.idleMainLooper();
			meanwhile.run();
			ShadowLooper.idleMainLooper();
		} finally
		{
			// The release happens in finally, so a throwing meanwhile never leaves the serial
			// queue blocked for later tests.
			release.countDown();
		}
		// Only after the release can the screen's load run; follow() waits for it.
		app.follow();
	}

	/** The last call the app made to the top screen's page */
	protected String lastCall()
	{
		return shadowOf(app.webView()).getLastLoadedUrl();
	}

	/** The scripts the app ran in the top screen's page since it loaded */
	protected String scripts()
	{
		return app.pageScripts().toString();
	}
}
