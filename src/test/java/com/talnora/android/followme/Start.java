package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import showserver.ShowServer;

/**
 * The host's part of running the app: starts the stand-in show server, launches LaunchScreen with
 * the deep link -Duri, follows the activities it starts, replays -Dtaps (a|b|c: a link URL,
 * button:Label, type:text, or pick:file for a picker the app opened; %SERVER% in either stands for the stand-in server's
 * address) and prints the screen. Run: mvn -q test -Dtest=Start -Duri=...
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class Start
{
	/**
	 * The activity opened last, which taps and printing act on
	 */
	Activity current;
	/**
	 * In start order; close walks it backwards
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Intents for components outside the app, printed at the end instead of opened
	 */
	final List<String> external = new ArrayList<String>();
	/**
	 * Compared by identity, so each page is finished only once
	 */
	private Object loadedPage;

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShowServer server = new ShowServer(0, new File("stubs/data"));
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url()).commit();
		// %SERVER% in a link stands for the stand-in server's address, as in its data
		launch(System.getProperty("uri", "").replace("%SERVER%", server.url()));
		// "|" is escaped for split's regex; empty parts, as from no taps or "a||b", are skipped
		for (String tap : System.getProperty("taps", "").replace("%SERVER%", server.url()).split("\\|"))
		{
			if (tap.length() > 0)
			{
				System.out.println("> tap " + tap);
				tap(tap);
			}
		}
		print();
		server.stop();
	}

	/** Starts the app from LaunchScreen with the deep link (none when empty) */
	void launch(String uri) throws Exception
	{
		// The user allows what the app asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
		// Each test has its own files folder: the file provider must not keep an earlier one's
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class);
		if (uri.length() > 0)
		{
			launch.setData(Uri.parse(uri));
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(LaunchScreen.class, launch).setup();
		controllers.add(controller);
		current = controller.get();
		follow();
	}

	/** Closes every screen the app opened, as leaving the app does */
	void close()
	{
		for (int i = controllers.size() - 1; i >= 0; i--)
		{
			Activity activity = controllers.get(i).get();
			if (!activity.isDestroyed())
			{
				controllers.get(i).pause().stop().destroy();
			}
		}
	}

	/** Lets the app's work finish, then opens each activity it started */
	void follow() throws Exception
	{
		// Takes the application's started intents one by one until none is left
		while (true)
		{
			settle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null)
			{
				return;
			}
			// Intents with no component, or for another package, are recorded, with the intent
			// they wrap, and not opened
			if (next.getComponent() == null || !next.getComponent().getClassName().startsWith("com.talnora"))
			{
				Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
				external.add(next.toUri(0) + (inner != null ? " for " + inner.toUri(0) : ""));
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
			controllers.add(controller);
			current = controller.get();
		}
	}

	/**
	 * Runs the main looper until the app is quiet, moving its clock on only while no work is under
	 * way; a page given to the web view finishes loading
	 */
	private void settle() throws Exception
	{
		// Ends only after 4 rounds in a row where nothing was waited on and no new page came; each
		// of those rounds moves the clock 2 seconds
		for (int quiet = 0; quiet < 4; )
		{
			quiet = awaitIdle() ? 0 : quiet + 1;
			WebView webView = webView();
			Object page = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
			// The page finishes rendering once the app's background work is done
			if (page != null && page != loadedPage)
			{
				loadedPage = page;
				if (shadowOf(webView).getWebViewClient() != null)
				{
					// The client hears the page finished, so code waiting on onPageFinished runs
					shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
				}
				// A new page may start more work, so counting starts over
				quiet = 0;
				continue;
			}
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			Thread.sleep(25);
		}
	}

	/**
	 * Waits, however long the machine takes, until the app's background tasks are done and its main
	 * looper has nothing due; tells whether there was anything to wait for
	 */
	static boolean awaitIdle() throws InterruptedException
	{
		boolean waited = false;
		// No time limit: a task that never ends makes this wait forever
		while (!shadowOf(Looper.getMainLooper()).isIdle() || tasksRunning())
		{
			waited = true;
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return waited;
	}

	/** Whether a background task runs or is handed to a pool thread that has not yet taken it up */
	private static boolean tasksRunning()
	{
		// The queue and active count can miss a task just taken by a thread, so threads are
		// checked too
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
		{
			return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			Thread.State state = thread.getState();
			// Pool threads are named "AsyncTask #n"; an idle one waits, so only running or blocked
			// ones count
			if (thread.getName().startsWith("AsyncTask #") && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED))
			{
				return true;
			}
		}
		return false;
	}

	Fragment topFragment()
	{
		// Null for any activity that is not a PanesActivity
		return current instanceof PanesActivity ? ((PanesActivity) current).getTopFragment() : null;
	}

	static Dialog dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may have been dismissed; only a showing one counts
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static <T extends View> List<T> views(View root, Class<T> type, List<T> found)
	{
		// isShown is false also under a hidden parent, so hidden branches add nothing
		if (type.isInstance(root) && root.isShown())
		{
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				views(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private View screenRoot()
	{
		// An open dialog covers the screen, so it is searched first
		Dialog dialog = dialog();
		if (dialog != null)
		{
			return dialog.getWindow().getDecorView();
		}
		Fragment fragment = topFragment();
		return fragment != null && fragment.getView() != null ? fragment.getView() : current.getWindow().getDecorView();
	}

	/** Replays one tap, then lets the app act on it */
	void tap(String tap) throws Exception
	{
		tapOnce(tap);
		follow();
	}

	void tapOnce(String tap)
	{
		if (tap.startsWith("button:"))
		{
			// Skips "button:" (7 characters)
			String label = tap.substring(7);
			List<TextView> found = new ArrayList<TextView>();
			for (TextView view : views(screenRoot(), TextView.class, new ArrayList<TextView>()))
			{
				if (label.contentEquals(view.getText()))
				{
					// Buttons go to the front, the last match first; other views keep their order
					// after them
					found.add(view instanceof Button ? 0 : found.size(), view);
				}
			}
			for (TextView view : found)
			{
				ViewGroup parent = (ViewGroup) view.getParent();
				// A view that cannot be clicked may be a list row, or the text inside one, and is
				// clicked as its item
				if (view instanceof Button || view.isClickable())
				{
					view.performClick();
					return;
				} else if (parent instanceof ListView || parent.getParent() instanceof ListView)
				{
					View item = parent instanceof ListView ? view : parent;
					ListView list = (ListView) item.getParent();
					int position = list.getPositionForView(item);
					list.performItemClick(item, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			// A missing button is reported, not failed, so the rest of the taps still run
			System.out.println("  (no button " + label + ")");
		} else if (tap.startsWith("pick:"))
		{
			// The picker the app opened returns the file the user picked
			Intent picker = shadowOf(current).getNextStartedActivityForResult().intent;
			// Skips "pick:" (5 characters); the path is made absolute for a file URI
			shadowOf(current).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tap.substring(5)).getAbsoluteFile())));
		} else if (tap.startsWith("type:"))
		{
			List<EditText> fields = views(screenRoot(), EditText.class, new ArrayList<EditText>());
			if (fields.isEmpty())
			{
				System.out.println("  (no text field)");
			} else
			{
				// Skips "type:" (5 characters); only the first shown field gets the text
				fields.get(0).setText(tap.substring(5));
			}
		} else
		{
			final Uri url = Uri.parse(tap);
			WebView webView = webView();
			if (webView == null)
			{
				System.out.println("  (no page to tap)");
				return;
			}
			if (shadowOf(webView).getWebViewClient() == null)
			{
				// A page with no client of its own follows the link itself
				webView.loadUrl(tap);
				return;
			}
			// Given as a tap by the user on the main frame, as GET with no headers
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest()
			{
				public Uri getUrl() { return url; }
				public boolean isForMainFrame() { return true; }
				public boolean isRedirect() { return false; }
				public boolean hasGesture() { return true; }
				public String getMethod() { return "GET"; }
				public Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
			});
		}
	}

	WebView webView()
	{
		Fragment fragment = topFragment();
		if (fragment == null || fragment.getView() == null)
		{
			return null;
		}
		List<WebView> found = views(fragment.getView(), WebView.class, new ArrayList<WebView>());
		// The first shown web view, depth first
		return found.isEmpty() ? null : found.get(0);
	}

	/** The scripts the app ran in the top screen's page since it was loaded */
	List<String> pageScripts()
	{
		// The cast holds only when RecordingWebView is the shadow in use for WebView
		return ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(webView())).scripts;
	}

	/** The HTML last given to the top screen's web view; null when it loaded a URL */
	String pageHtml()
	{
		ShadowWebView shadow = shadowOf(webView());
		// HTML loaded with a base URL wins over plain loadData
		return shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
				: shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
	}

	/** A screen with no page is drawn as a picture */
	private static void picture(View view) throws Exception
	{
		// Measured and laid out at its present bounds, so the picture matches the screen
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(picture));
		// Overwritten each run; target/ is relative to the working folder
		FileOutputStream out = new FileOutputStream("target/screen.png");
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}

	private void print() throws Exception
	{
		System.out.println("== Screen: " + current.getClass().getSimpleName());
		Fragment fragment = topFragment();
		if (!(current instanceof PanesActivity))
		{
			System.out.println("Title: " + current.getTitle());
			for (TextView view : views(current.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			{
				System.out.println((view instanceof Button ? "  [button] " : view instanceof EditText ? "  [field] " : "  ") + view.getText());
			}
			picture(current.getWindow().getDecorView());
		}
		if (fragment != null)
		{
			System.out.println("Fragment: " + fragment.getClass().getSimpleName());
			if (fragment instanceof GenericFragment)
			{
				System.out.println("Title: " + ((GenericFragment) fragment).defaultBar.getTitle());
			}
			WebView webView = webView();
			if (webView == null && fragment.getView() != null && fragment.getView().getWidth() > 0)
			{
				picture(fragment.getView());
			}
			if (webView != null)
			{
				ShadowWebView shadow = shadowOf(webView);
				String html = pageHtml();
				if (html != null)
				{
					System.out.println("Page HTML:\n" + html);
					// The page as it stands: its HTML, then the scripts the app ran in it
					StringBuilder scripts = new StringBuilder();
					for (String script : pageScripts())
					{
						System.out.println("Page script: " + script);
						scripts.append(script).append(";\n");
					}
					FileOutputStream out = new FileOutputStream("target/screen.html");
					// Asset URLs point at src/main/assets so the file opens in a browser; the
					// scripts go before </body> and are left out when there is none; an error
					// shows as the page title
					out.write(html.replace("file:///android_asset/", new File("src/main/assets").getAbsoluteFile().toURI().toString()).replace("</body>", "<script>\ntry {\n" + scripts + "} catch (e) { document.title = e; }\n</script>\n</body>").getBytes("UTF-8"));
					out.close();
				}
				if (shadow.getLastLoadedUrl() != null)
				{
					System.out.println("Last page call: " + shadow.getLastLoadedUrl());
				}
			}
		}
		Dialog dialog = dialog();
		if (dialog != null)
		{
			System.out.println("Dialog: " + dialog.getClass().getSimpleName());
			for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			{
				System.out.println((view instanceof Button ? "  [button] " : view instanceof EditText ? "  [field] " : "  ") + view.getText());
			}
		}
		// Only the latest toast is printed
		if (!shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().isEmpty())
		{
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (String intent : external)
		{
			System.out.println("Started: " + intent);
		}
	}
}
