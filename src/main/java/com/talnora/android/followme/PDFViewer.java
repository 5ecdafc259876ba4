/*
 * Serves handout notes in two parts. Static helpers give other screens the notes button text and
 * the owning name, and handlePDFAction opens a handout whose download is complete, else downloads
 * it (after an unlock if its type is locked) and opens it when the download ends. The activity
 * takes the handout id, type, url and path from its intent, counts the pages and shows one page at
 * a time. Each page's note and bookmark live in userHandoutNotes, keyed by handout id, type and
 * zero-based page number, and are saved before moving on and on pause.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A downloaded handout, page by page, with the user's note and bookmark for each page
 */
public class PDFViewer extends Activity
{
	/**
	 * Counts page objects in raw PDF text; the negative lookahead skips page-tree nodes, so "/Type
	 * /Page" counts and "/Type/Pages" does not.
	 */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

	/**
	 * Plain holder filled by callers; getHandoutOwningName reads only its handoutId and type.
	 */
	public static class HandoutWrapper
	{
		public String handoutId;
		public String type;
		public String name;
		public String owningName;
		public List<HandoutPage> handoutPages = new ArrayList<HandoutPage>();
	}

	public static class HandoutPage
	{
		/** From 0 */
		public int pageNumber;
		public boolean bookmarked;
		/** null when the page has no note */
		public String noteText;
		public String url;
	}

	private String handoutId;
	private String type;
	private String name;
	private String url;
	private File file;
	private int pageCount;
	private int page = 0;
	private TextView pageLabel;
	private ImageView pageImage;
	private EditText note;
	private CheckBox bookmark;

	private static boolean hasNotes(Context context, String handoutId, String type)
	{
		// A row counts only with a non-empty note or a bookmark, since savePage can keep a row
		// whose note is null and bookmark 0.
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT 1 FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND ((notes IS NOT NULL AND notes <> '') OR bookmarked = 1)",
				new String[]{handoutId, type});
		try
		{
			return c.moveToFirst();
		} finally
		{
			c.close();
		}
	}

	public static String getHandoutButtonText(Context context, String handoutId, String type)
	{
		return getHandoutButtonText(context, handoutId, type, null);
	}

	/**
	 * "View Notes" once the handout has notes or bookmarks, else "Take Notes"
	 */
	public static String getHandoutButtonText(Context context, String handoutId, String type, String captionContext)
	{
		String text = hasNotes(context, handoutId, type) ? "View Notes" : "Take Notes";
		return SyncEngine.localizeString(context, text, text, captionContext);
	}

	/**
	 * The name of the product, exhibitor or event the handout belongs to; null when unknown
	 */
	public static String getHandoutOwningName(Context context, HandoutWrapper wrapper)
	{
		// Picks the join by type: products and exhibitors give their name, events their title, and
		// any other type gives null without a query.
		String sql = "product".equals(wrapper.type) ? "SELECT products.name FROM handouts INNER JOIN products ON products.serverId = handouts.assignedId WHERE handouts.serverId = ?"
				: "exhibitor".equals(wrapper.type) ? "SELECT exhibitors.name FROM handouts INNER JOIN exhibitors ON exhibitors.serverId = handouts.assignedId WHERE handouts.serverId = ?"
				: "event".equals(wrapper.type) ? "SELECT events.title FROM handouts INNER JOIN events ON events.serverId = handouts.assignedId WHERE handouts.serverId = ?" : null;
		QueryResults r = sql == null ? null : FMDatabase.getDatabase(context).rawQuery(sql, new String[]{wrapper.handoutId});
		return r != null && r.moveToFirst() ? r.getString(0) : null;
	}

	/**
	 * Opens the handout for notes; one not yet downloaded is downloaded first, after the unlock
	 * when its type's handouts are locked, and opens when it arrives
	 */
	public static void handlePDFAction(final Context context, final String handoutId, final String type)
	{
		final QueryResults handout = FMDatabase.getDatabase(context).rawQuery("SELECT url, title, assignedId FROM handouts WHERE serverId = ?", new String[]{handoutId});
		if (!handout.moveToFirst())
		{
			return;
		}
		final String url = handout.getString(0);
		// A completed download opens at once and nothing is fetched.
		if (open(context, handoutId, type, url))
		{
			return;
		}
		// The lock key is the type plus "Handouts", e.g. "product" gives "productHandouts".
		final String lock = type + "Handouts";
		if (SyncEngine.isFeatureLocked(context, lock, false))
		{
			// Here context must be an Activity. The download starts only if the unlock reports
			// this lock among its features; otherwise nothing happens.
			SyncEngine.handleUnlock((Activity) context, lock, new SyncEngine.UnlockDelegate()
			{
				@Override
				public void unlockFinished(Context unlocked, Boolean success, String[] features)
				{
					if (features != null && Arrays.asList(features).contains(lock))
					{
						download(context, handoutId, type, url, handout);
					}
				}
			});
			return;
		}
		download(context, handoutId, type, url, handout);
	}

	private static void download(final Context context, final String handoutId, final String type, final String url, QueryResults handout)
	{
		// Added before the download is queued so no change is missed. When the manager reports a
		// negative progress for this url, the listener removes itself and calls open, which starts
		// the viewer only if a completed download row exists.
		DownloadsManager.addListener(new DownloadsManager.DownloadListener()
		{
			@Override
			public void downloadsChanged()
			{
				if (DownloadsManager.getProgress(url) < 0)
				{
					DownloadsManager.removeListener(this);
					open(context, handoutId, type, url);
				}
			}
		});
		Toast.makeText(context, SyncEngine.localizeString(context, "handoutDownloading", "The handout opens once it is downloaded."), Toast.LENGTH_SHORT).show();
		// The download is tagged with the type plus "Handout", the handout's assigned id and its
		// title, from columns 2 and 1 of the handout row.
		DownloadsManager.addDownload(context, type + "Handout", handout.getString(2), null, handoutId, handout.getString(1), url);
	}

	private static boolean open(Context context, String handoutId, String type, String url)
	{
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed = 1", new String[]{url});
		try
		{
			if (!c.moveToFirst())
			{
				return false;
			}
			// NEW_TASK lets this start from a context that is not an Activity, which Android
			// otherwise refuses.
			context.startActivity(new Intent(context, PDFViewer.class).putExtra("handoutId", handoutId).putExtra("type", type)
					.putExtra("url", url).putExtra("path", c.getString(0)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} finally
		{
			c.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handoutId = getIntent().getStringExtra("handoutId");
		type = getIntent().getStringExtra("type");
		url = getIntent().getStringExtra("url");
		file = new File(getIntent().getStringExtra("path"));
		QueryResults title = FMDatabase.getDatabase(this).rawQuery("SELECT title FROM handouts WHERE serverId = ?", new String[]{handoutId});
		name = title.moveToFirst() ? title.getString(0) : file.getName();
		setTitle(name);
		// Counted before any page is shown, since the label and the Previous and Next clamping use
		// it.
		pageCount = countPages();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pageLabel = new TextView(this);
		pageImage = new ImageView(this);
		pageImage.setAdjustViewBounds(true);
		bookmark = new CheckBox(this);
		bookmark.setText(SyncEngine.localizeString(this, "Bookmark"));
		note = new EditText(this);
		note.setHint(SyncEngine.localizeString(this, "Notes"));
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(button("Previous", -1));
		buttons.addView(button("Next", 1));
		layout.addView(pageLabel);
		layout.addView(buttons);
		layout.addView(bookmark);
		layout.addView(note);
		// Zero height with weight 1 gives the page image all the height the other views leave.
		layout.addView(pageImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		showPage(0);
	}

	private Button button(String caption, final int step)
	{
		Button button = new Button(this);
		button.setText(SyncEngine.localizeString(this, caption));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Saved first so the note stays with the page it was typed on; the target is
				// clamped, so on the last of 5 pages Next gives min(4, 5) = 4 and shows it again.
				savePage();
				showPage(Math.max(0, Math.min(pageCount - 1, page + step)));
			}
		});
		return button;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePage();
	}

	/**
	 * The page count from the PDF renderer, else from the page objects in the file
	 */
	private int countPages()
	{
		// Throwable is caught so that a renderer that is unavailable or cannot read the file falls
		// back to scanning the bytes.
		try
		{
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			try
			{
				return renderer.getPageCount();
			} finally
			{
				renderer.close();
			}
		} catch (Throwable e)
		{
			try
			{
				RandomAccessFile in = new RandomAccessFile(file, "r");
				byte[] data = new byte[(int) in.length()];
				in.readFully(data);
				in.close();
				// ISO-8859-1 maps each byte to one char, so the pattern sees the raw bytes; the
				// whole file is held in memory.
				Matcher m = PAGE.matcher(new String(data, "ISO-8859-1"));
				int pages = 0;
				while (m.find())
				{
					pages++;
				}
				// The fallback gives at least 1, and 1 when even reading fails.
				return Math.max(1, pages);
			} catch (Exception io)
			{
				return 1;
			}
		}
	}

	private void showPage(int number)
	{
		page = number;
		pageLabel.setText(SyncEngine.localizeString(this, "Page") + " " + (page + 1) + " / " + pageCount);
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT notes, bookmarked FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND pageNumber = ?",
				new String[]{handoutId, type, Integer.toString(page)});
		note.setText(c.moveToFirst() ? c.getString(0) : "");
		// getCount guards the read of column 1 when the page has no row; such a page shows an
		// empty note and no bookmark.
		bookmark.setChecked(c.getCount() > 0 && c.getInt(1) == 1);
		c.close();
		try
		{
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			PdfRenderer.Page pdfPage = renderer.openPage(page);
			// A fresh renderer opens for each page. The bitmap takes the page's size and is
			// painted white first, as rendering leaves uncovered areas transparent; any failure,
			// such as a page past the renderer's count, shows no image.
			Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pdfPage.close();
			renderer.close();
			pageImage.setImageBitmap(bitmap);
		} catch (Throwable e)
		{
			pageImage.setImageBitmap(null);
		}
	}

	/**
	 * Keeps the page's note and bookmark; a new note is announced to the open product screens
	 */
	private void savePage()
	{
		String text = note.getText().toString().trim();
		String[] key = {handoutId, type, Integer.toString(page)};
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT notes, bookmarked FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND pageNumber = ?", key);
		boolean exists = c.moveToFirst();
		// With no row, the short-circuit skips reading the cursor. A stored null note compares as
		// the empty string, so an empty trimmed note matches it.
		boolean changed = !exists || !text.equals(c.getString(0) == null ? "" : c.getString(0)) || (c.getInt(1) == 1) != bookmark.isChecked();
		c.close();
		// Skips an unchanged page, and a page with no row, no text and no bookmark, so merely
		// paging through adds no rows.
		if (!changed || (!exists && text.length() == 0 && !bookmark.isChecked()))
		{
			return;
		}
		ContentValues values = new ContentValues();
		// An empty note is stored as null, so clearing a note keeps the row and its bookmark.
		values.put("notes", text.length() > 0 ? text : null);
		values.put("bookmarked", bookmark.isChecked() ? 1 : 0);
		values.put("name", name);
		values.put("url", url);
		if (UserDatabase.getDatabase(this).update("userHandoutNotes", values, "handoutId = ? AND type = ? AND pageNumber = ?", key) == 0)
		{
			values.put("handoutId", handoutId);
			values.put("type", type);
			values.put("pageNumber", page);
			UserDatabase.getDatabase(this).insert("userHandoutNotes", null, values);
		}
		UserDatabase.logAction(this, "Handout Page Noted", handoutId, Integer.toString(page));
		// Sent on every saved change, with the handout id, for listeners of HANDOUT_NOTES_UPDATED.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ProductDetailFragment.HANDOUT_NOTES_UPDATED).putExtra("id", handoutId));
	}
}
