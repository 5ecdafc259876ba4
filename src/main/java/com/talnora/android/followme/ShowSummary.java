/*
 * Builds an HTML show summary from the user's saved notes, bookmarks, visits, meetings and
 * downloads, and hands it to an e-mail app, optionally with JPEG slide images as attachments. Each
 * parse method reads the user and show databases, fills named template blocks by calling assign
 * and then parse, and emits a "main.group" section only when it found rows. parseShowSummary calls
 * the sections in a fixed order and then parses "main". The two AsyncTasks build the text on a
 * background thread behind a cancellable progress dialog, share an attachments list with
 * parseNotes, and start the e-mail intent in onPostExecute. canEmailSummary gates both public
 * entry points.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.library.R;

/**
 * Stateless holder of static helpers. Every parse method writes into the Template it is given,
 * always parsing an inner block before the block that encloses it, so callers must pass one
 * template through the whole sequence.
 */
public class ShowSummary {

	/**
	 * Returns true when at least one activity resolves the ACTION_SEND intent for the text/html
	 * type. With displayError set and no such activity, it also shows a cancelable alert, but the
	 * result is returned either way.
	 */
	public static boolean canEmailSummary(Context context, boolean displayError) {
		// An app that takes the HTML e-mail the summary sends
		boolean emailSettingsFound = !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/html"), 0).isEmpty();
		if (displayError && !emailSettingsFound){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(SyncEngine.localizeString(context, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(context, "You need an email account configured on your device to email your show summary."));
			// The OK button has nothing to do beyond letting the dialog close.
			builder.setPositiveButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {				}
			});
			builder.setCancelable(true);
			builder.show();
		}
		return emailSettingsFound;
	}
	
	/**
	 * Passed as the last argument to localizeString for the Document and Handout section captions
	 * in parseNotes.
	 */
	static final String NOTES_CAPTION_CONTEXT = "Notes";
	
	/**
	 * Emits the "Show Notes" group from four sources, in this order: plain user notes, map notes
	 * grouped by place, handouts or documents with bookmarks or page notes, and presentation slide
	 * notes. Slide images that carry annotations, notes or a favorite flag are saved as JPEGs and
	 * added to attachments. The page argument is the word placed between the handout name and its
	 * page number in link text. Any exception is printed and swallowed, and both top-level cursors
	 * are closed in finally.
	 */
	static void parseNotes(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl, String page, List<File> attachments){
		Cursor results = null;
		Cursor mapPlaceResults = null;
		try{
			results = userDb.rawQuery("SELECT linkedName, notes, noteType, linkedId FROM userNotes", null);
			// GROUP BY yields one row per place, however many map notes that place has.
			mapPlaceResults = userDb.rawQuery("SELECT userMapNotes.placeId From userMapNotes GROUP BY userMapNotes.placeId", null);
			List<PDFViewer.HandoutWrapper> handoutsWithBookmarksOrNotes = 
				UserDatabase.getHandoutsWithBookmarksOrNotes(context, userDb);
			Map<String, UserDatabase.PresentationNote> presentationNotes = UserDatabase.getAllPresentationNotes(context);
			// The group header appears if any single source has content; for example, no user
			// notes but one bookmarked handout still produces the section.
			if (results.getCount() > 0 || mapPlaceResults.getCount() > 0 || 
				!handoutsWithBookmarksOrNotes.isEmpty() || !presentationNotes.isEmpty()){
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "Show Notes"));
				tmpl.parse("main.group.header");
				// Declared outside the loop so the finally block of each meeting note can close
				// whichever of the two queries it currently holds.
				Cursor meetingQuery = null;
				while (results.moveToNext()){
					String title = null;					
					if (!results.isNull(0)){
						title = results.getString(0);
					}
					String text = results.getString(1);
					// The caption is the noteType with its first letter upper-cased before
					// localization, so "meeting" is looked up as "Meeting".
					String caption = SyncEngine.localizeString(context, results.getString(2).substring(0, 1).toUpperCase() + results.getString(2).substring(1));
					// Notes whose text is null or empty produce no output at all.
					if (results.getString(1) != null && results.getString(1).length() > 0){

						// Meeting notes are shown only if the linked id matches a meeting that is
						// not hidden, or failing that a user-created meeting object. A note
						// matching neither is dropped.
						if (results.getString(2).equals("meeting")){
							try {
								meetingQuery = userDb.rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[] {results.getString(3)});
								if (meetingQuery.moveToFirst()){
									//If the meeting is hidden or deleted, just don't display notes for it
									if (meetingQuery.getInt(0) == 1){
										// The continue still runs the finally block below, so the
										// cursor is closed before the next note.
										continue;
									}
									else {
										tmpl.assign("NOTETITLE", title);
										tmpl.parse("main.group.note.note_regular.header");
										tmpl.assign("NOTESUBTITLE", caption);
										tmpl.parse("main.group.note.note_regular.subtitle");
										// Newlines become <br> because the template output is
										// HTML.
										tmpl.assign("TEXT", text.replaceAll("\\n", "<br>"));
										tmpl.parse("main.group.note.note_regular");
										tmpl.parse("main.group.note");
									}
								} else{
									// The first cursor is closed before the variable is reused,
									// since finally only closes the one held last.
									meetingQuery.close();
									meetingQuery = userDb.rawQuery("SELECT rowid FROM userMeetingObjects WHERE serverId = ? OR clientId = ? LIMIT 1",
											new String[] {results.getString(3), results.getString(3)});
									if (meetingQuery.moveToFirst()){
										tmpl.assign("NOTETITLE", title);
										tmpl.parse("main.group.note.note_regular.header");
										tmpl.assign("NOTESUBTITLE", caption);
										tmpl.parse("main.group.note.note_regular.subtitle");
										tmpl.assign("TEXT", text.replaceAll("\\n", "<br>"));
										tmpl.parse("main.group.note.note_regular");
										tmpl.parse("main.group.note");
									}
								}
							}catch(Exception e) {
								e.printStackTrace();
								FMApplication.handleSilentException(e);
							}
							finally {
								if ((meetingQuery != null) && (!meetingQuery.isClosed())) {
									meetingQuery.close();
								}
							}
							// We're only showing valid meetings:
						}
						else{
							// Non-meeting notes print the title header only when linkedName was
							// not NULL.
							if (title != null)
							{
								tmpl.assign("NOTETITLE", title);
								tmpl.parse("main.group.note.note_regular.header");
							}
							if (caption != null){
								tmpl.assign("NOTESUBTITLE", caption);
								tmpl.parse("main.group.note.note_regular.subtitle");
							}
							tmpl.assign("TEXT", text.replaceAll("\\n", "<br>"));
							tmpl.parse("main.group.note.note_regular");
							tmpl.parse("main.group.note");
						}
					}
				}

				// Iterates by count and advances the cursor once per pass, reading one place id
				// per iteration.
				for(int i = 0 ; i < mapPlaceResults.getCount() ; i++)
				{
					mapPlaceResults.moveToNext();
					// Resolves the place by server id, then loads its notes; a place with no notes
					// left adds no section, and its cursor is still closed.
					Place place = PlaceConveniences.getPlaceMatching(context, "serverId = ?", new String[] {mapPlaceResults.getString(0)});
					Cursor notes = PlaceConveniences.getMapNotesCursor(context, place);
					
					if(notes.getCount() > 0)
					{
						tmpl.assign("SECTIONHEADER", place.name);
						tmpl.parse("main.group.note.note_section.header");
						tmpl.assign("SECTIONSUBTITLE", SyncEngine.localizeString(context, "Map", "Map", "Notes"));
						tmpl.parse("main.group.note.note_section.subtitle");

						for(int x = 0 ; x < notes.getCount() ; x++)
						{
							notes.moveToNext();
							tmpl.assign("TEXT", notes.getString(0).replaceAll("\\n", "<br>"));
							tmpl.parse("main.group.note.note_section.pages.note_page");
						}
						tmpl.parse("main.group.note.note_section.pages");
						tmpl.parse("main.group.note.note_section");
						tmpl.parse("main.group.note");
					}
					notes.close();
				}

				// Each wrapper is filled in before rendering: name from the show database, falling
				// back to the name stored with the notes, then its pages and owning name.
				for (PDFViewer.HandoutWrapper wrapper: handoutsWithBookmarksOrNotes){
					wrapper.name = UserDatabase.getHandoutName(context, wrapper.handoutId, wrapper.type, db);
					if (wrapper.name == null){
						wrapper.name = UserDatabase.getHandoutNameFromNotes(context, wrapper.handoutId, wrapper.type);
					}
					wrapper.handoutPages = UserDatabase.getHandoutPages(wrapper, userDb);
					wrapper.owningName = PDFViewer.getHandoutOwningName(context, wrapper);

					tmpl.assign("SECTIONHEADER", wrapper.name);
					tmpl.parse("main.group.note.note_section.header");
					String sectionType = null;
					if (wrapper.type.equals("document")){
						sectionType = SyncEngine.localizeString(context, "Document", "Document", NOTES_CAPTION_CONTEXT);
					} else {
						sectionType = SyncEngine.localizeString(context, "Handout", "Handout", NOTES_CAPTION_CONTEXT);
					}
					tmpl.assign("TITLE", wrapper.name);
					// With an owning name the subtitle reads "owner - Handout" or "owner -
					// Document"; without one it is just the type.
					if (wrapper.owningName !=  null){
						tmpl.assign("SECTIONSUBTITLE", wrapper.owningName + " - " + sectionType);
						tmpl.parse("main.group.note.note_section.subtitle");
					} else {
						tmpl.assign("SECTIONSUBTITLE", sectionType);
						tmpl.parse("main.group.note.note_section.subtitle");
					}
					// Only pages that are bookmarked or carry note text are listed.
					for (int i = 0 ; i < wrapper.handoutPages.size() ; i++)	{
						PDFViewer.HandoutPage handoutPage = wrapper.handoutPages.get(i);
						boolean isBookmark = handoutPage.bookmarked;
						boolean isNote = handoutPage.noteText != null;
						if(isBookmark || isNote)
						{
							tmpl.assign("IMAGEURL", handoutPage.url);
							// pageNumber is zero-based, so page 0 of "Guide" is labelled "Guide
							// page 1".
							tmpl.assign("IMAGELINKTEXT", wrapper.name + " " + page + " " + (handoutPage.pageNumber + 1));
							tmpl.parse("main.group.note.note_section.pages.note_page.imagelink");
							if(isNote) {
								tmpl.assign("TEXT", handoutPage.noteText.replaceAll("\\n", "<br>"));
							}
							else {
								// A bookmark without a note still gets a page entry with its image
								// link and empty text.
								tmpl.assign("TEXT", "");
							}
							tmpl.parse("main.group.note.note_section.pages.note_page");
						}
					}
					tmpl.parse("main.group.note.note_section.pages");
					tmpl.parse("main.group.note.note_section");
					tmpl.parse("main.group.note");
				}
				
				// Presentation notes are keyed by slide server id. The slides query orders by
				// presentation and slide number, and LinkedHashMaps keep that order, so slides of
				// one presentation arrive consecutively; the section-switching loop below depends
				// on that.
				if (!presentationNotes.isEmpty()){
					List<String> notesKeys = new ArrayList<String>(presentationNotes.keySet());
					// One placeholder per key, so three noted slides give three bind placeholders
					// matching the three ids in the argument array.
					String placeholders = QueryBuilder.createQueryPlaceholders(notesKeys.size());
					List<PresentationSlide> slides = CoreAppsDatabase.getInstance(context).
							rawQuery(PresentationSlide.class, 
							"SELECT * FROM presentationSlides WHERE serverId IN (" +
							placeholders + ") " +
							"ORDER BY " +
							"presentationId, slideNumber", notesKeys.toArray(new String[0]));
					
					List<String> presentationIds = new ArrayList<String>();
					Map<String, PresentationSlide> slidesMap = new LinkedHashMap<String, PresentationSlide>();
					for (PresentationSlide slide : slides){
						slidesMap.put(slide.serverId, slide);
						// Presentation ids are collected once each, in first-seen order, for the
						// next IN query.
						if (!presentationIds.contains(slide.presentationId)){
							presentationIds.add(slide.presentationId);
						}
					}
					placeholders = QueryBuilder.createQueryPlaceholders(presentationIds.size());
					Map<String, Presentation> presentationsMap = new LinkedHashMap<String, Presentation>();
					List<Presentation> presentations = CoreAppsDatabase.getInstance(context).rawQuery(Presentation.class, "SELECT * FROM presentations " +
						"WHERE serverId IN (" + placeholders + ")", presentationIds.toArray(new String[0]));
					List<String> eventIds = new ArrayList<String>();
					for (Presentation presentation : presentations){
						presentationsMap.put(presentation.serverId, presentation);
						// Presentations without an event id contribute nothing to the events
						// lookup.
						if ((presentation.eventId != null) && (!eventIds.contains(presentation.eventId))){
							eventIds.add(presentation.eventId);
						}
					}
					placeholders = QueryBuilder.createQueryPlaceholders(eventIds.size());
					List<Event> events = CoreAppsDatabase.getInstance(context).rawQuery(Event.class, "SELECT * FROM events " +
							"WHERE serverId IN (" + placeholders + ")", eventIds.toArray(new String[0]));
					Map<String,Event> eventsMap = new LinkedHashMap<String,Event>();
					for (Event event : events){
						eventsMap.put(event.serverId, event);
					}
					String currentPresentationId = null;
					// Stroke widths are converted from dp to pixels for the current screen; the
					// highlighter uses 8 dp, other tools 1 dp.
					float lineWidth = Graphics.dpToPx(context, 1.0f);
					float highlightWidth = Graphics.dpToPx(context, 8.0f);
					// Sections are closed lazily: a new presentation first closes the previous
					// section, and the last open section is closed after the loop. The first
					// presentation has no prior section to close because currentPresentationId
					// starts as null.
					for (String key : slidesMap.keySet()){
						UserDatabase.PresentationNote presentationNote = presentationNotes.get(key);
						// Slides are iterated from slidesMap, so a note whose slide did not come
						// back from the query is never rendered.
						if (presentationNote != null){
							PresentationSlide slide = slidesMap.get(key);
							Presentation presentation = presentationsMap.get(slide.presentationId);

							if (!presentation.serverId.equals(currentPresentationId)){
								if (currentPresentationId != null){
									tmpl.parse("main.group.note.note_section.pages");
									tmpl.parse("main.group.note.note_section");
									tmpl.parse("main.group.note");
								}
								Event presentationEvent = null;
								if (presentation.eventId != null){
									presentationEvent = eventsMap.get(presentation.eventId);
								}
								tmpl.assign("SECTIONHEADER", presentation.title);
								tmpl.parse("main.group.note.note_section.header");
								tmpl.assign("SECTIONSUBTITLE", "");
								tmpl.parse("main.group.note.note_section.subtitle");
								currentPresentationId = presentation.serverId;
							}
							String imageUrl = null;
							// The three branches are exclusive: a server URL takes priority, then
							// local annotations, then the plain slide.
							if (presentationNote.serverUrl != null){
								imageUrl = presentationNote.serverUrl;
							}
							else if (presentationNote.annotations != null){
								List<AnnotatedImageView.Annotation> annotations = new ArrayList<AnnotatedImageView.Annotation>();
								for (SlideAnnotation slideAnnotation : presentationNote.annotations){
									// the highlighter is drawn with the wider stroke
									annotations.add(PresentationViewer.convertAnnotation(slideAnnotation, 
											slideAnnotation.toolType == SlideAnnotation.HIGHLIGHTER ? highlightWidth : lineWidth));
								}
								// The cached slide image is fetched; if it cannot be loaded, no
								// attachment is made but the note text is still listed.
								Bitmap img = ImageCaching.imageForURL(context, slide.image, true);
								if (img != null){
									Bitmap annotatedImage = AnnotatedImageView.renderAnnotations(img, annotations);
									// The source bitmap is recycled as soon as the annotated copy
									// exists, and the copy right after it is saved, to keep at
									// most two large bitmaps alive.
									img.recycle();
									// Annotated files are named from the presentation id and the
									// note's slide id, so each slide yields at most one file per
									// presentation.
									attachments.add(Image.saveBitmapAsJpeg(annotatedImage, presentation.serverId + "_" + presentationNote.slideId + ".jpeg"));
									annotatedImage.recycle();
								}
							}
							else {
								String noteImageUrl = slide.image;
								// Without annotations, a slide is attached only when it is marked
								// favorite or has non-empty notes.
								if ((presentationNote.favorite || (presentationNote.notes != null && presentationNote.notes.length() > 0))){
									Bitmap img = ImageCaching.imageForURL(context, slide.image, true);
									if (img != null){
										attachments.add(Image.saveBitmapAsJpeg(img, presentation.serverId + "_" + slide.serverId + ".jpeg"));
										img.recycle();
										System.gc();
									}
								}
							}
							if (presentationNote.notes != null){
								tmpl.assign("TEXT", presentationNote.notes);
							} else {
								tmpl.assign("TEXT", "");
							}
							tmpl.parse("main.group.note.note_section.pages.note_page");
						}
					}
					// Closes the section still open after the last slide, matching the lazy
					// closing inside the loop.
					tmpl.parse("main.group.note.note_section.pages");
					tmpl.parse("main.group.note.note_section");
					tmpl.parse("main.group.note");
				}

				// Closes the whole notes group; it is reached only when the header was emitted.
				tmpl.parse("main.group");
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (results != null){
				results.close();
			}
			if (mapPlaceResults != null){
				mapPlaceResults.close();
			}
		}
	}
	
	/**
	 * Lists exhibitors that are bookmarked or visited and not deleted (isDeleted 0 or NULL). Ids
	 * from both tables are merged without duplicates, loaded in one query sorted by sortText or
	 * else lower-cased name, and shown as "name - status". Translated names, keyed by server id,
	 * replace the stored name when present. Exceptions are printed and swallowed.
	 */
	static void parseExhibitorTags(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl, String lang){
		QueryResults exhibitors = null;
		Cursor visits = null;
		Cursor bookmarks = null;
		try{
			bookmarks = userDb.rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			visits = userDb.rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			if (bookmarks.getCount() >= 1 || visits.getCount() >= 1){
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Exhibitor%% Bookmarks & Visits"));
				tmpl.parse("main.group.header");
				List<String> bookmarkedExhibitorIds = new ArrayList<String>();
				List<String> visitedExhibitorIds = new ArrayList<String>();
				List<String> allExhibitorIds = new ArrayList<String > ();
				while (bookmarks.moveToNext()){
					String exhibitorServerId = bookmarks.getString(0);
					bookmarkedExhibitorIds.add(exhibitorServerId);
					// A list is used rather than a set so the first-seen order is kept while
					// duplicates are skipped.
					if (!allExhibitorIds.contains(exhibitorServerId)){
						allExhibitorIds.add(exhibitorServerId);
					}
				}

				while (visits.moveToNext()){
					String exhibitorServerId = visits.getString(0);
					visitedExhibitorIds.add(exhibitorServerId);
					if (!allExhibitorIds.contains(exhibitorServerId)){
						allExhibitorIds.add(exhibitorServerId);
					}
				}
				
				String[] ids = allExhibitorIds.toArray(new String[0]);
				String placeholders = QueryBuilder.createQueryPlaceholders(ids.length);
				String query = "SELECT name, serverId FROM exhibitors " +
					"WHERE serverId IN (" +
					placeholders + ") ORDER BY " +
					"coalesce(exhibitors.sortText,lower(exhibitors.name))";
				exhibitors = db.rawQuery(query, ids);
				Map<String, String> translations = Translation.getAllTranslationsForField(context, "name", "exhibitor", lang);


				while (exhibitors.moveToNext()){
					String titleString = "";
					String serverId = exhibitors.getString(1);
					// The status is built from both lists: bookmarked only gives "Bookmarked",
					// visited only gives "Visited", both give "Bookmarked, Visited".
					if (bookmarkedExhibitorIds.contains(serverId)){
						titleString = SyncEngine.localizeString(context, "Bookmarked");
					}
					if (visitedExhibitorIds.contains(serverId)){
						titleString = titleString + (titleString.length() < 1 ? SyncEngine.localizeString(context, "Visited") :
							", " + SyncEngine.localizeString(context, "Visited"));
					}
					String name = (translations.containsKey(exhibitors.getString(1)) ? translations.get(exhibitors.getString(1)) : exhibitors.getString(0));
					tmpl.assign("TEXT", name + " - " + titleString);
					tmpl.parse("main.group.note.note_regular");
					tmpl.parse("main.group.note");
				}
				tmpl.parse("main.group");
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (bookmarks != null){
				bookmarks.close();
			}
			if (visits != null){
				visits.close();
			}
		}
	}
	
	/**
	 * Lists bookmarked schedule items plus events linked through eventAbstracts to abstracts the
	 * user tagged, deduplicated, sorted by date and then sort text or lower-cased title. Each line
	 * is the translated title followed by date and time in the show's time zone. The group header
	 * is emitted only when schedule items exist; abstract-derived events alone still produce lines
	 * and a closing group parse.
	 */
	static void parseSessionTags(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl, String lang){
		Cursor scheduleItems = null;
		Cursor abstractTags = null;
		QueryResults events = null;
		try {
			scheduleItems = userDb.rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			List<String> eventIds = new ArrayList<String>();
			if (scheduleItems.getCount() > 0){
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Event%% Bookmarks"));
				tmpl.parse("main.group.header");
				while (scheduleItems.moveToNext()){
					eventIds.add(scheduleItems.getString(0));
				}
			}

			// Rows with deleted equal to 1 are excluded; this table uses a deleted column, unlike
			// the isDeleted column of the others.
			abstractTags = userDb.rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted <> 1", null);
			if (abstractTags.getCount() > 0 ){
				List<String> abstractIds = new ArrayList<String>();
				while (abstractTags.moveToNext()){
					abstractIds.add(abstractTags.getString(0));
				}
				// Closed as soon as its ids are read; finally closes it again only if it is still
				// held.
				abstractTags.close();
				String query = "SELECT events.serverId " +
						"FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId " +
						"WHERE eventAbstracts.abstractId IN (" +
						QueryBuilder.createQueryPlaceholders(abstractIds.size()) + ") ";
				events = db.rawQuery(query, abstractIds.toArray(new String[0]));
				while (events.moveToNext()){
					if (!eventIds.contains(events.getString(0))){
						eventIds.add(events.getString(0));
					}
				}

			}
			if (eventIds.size() >= 1){
				String query = "SELECT title, serverId, date FROM events " +
						"WHERE serverId IN (" +
						QueryBuilder.createQueryPlaceholders(eventIds.size()) + ") ORDER BY " +
						"date, coalesce(sortText, lower(title))";
				events = db.rawQuery(query, eventIds.toArray(new String[0]));
				SimpleDateFormat timeFmt = Temporal.getTimeFormat(context);
				SimpleDateFormat dateFmt = Temporal.getDateFormat(context);

				timeFmt.setTimeZone(FMDatabase.getTimeZone(context));
				dateFmt.setTimeZone(FMDatabase.getTimeZone(context));

				while (events.moveToNext()){
					// The date column holds seconds, so it is multiplied by 1000 for Date; for
					// example, 90 becomes 90000 milliseconds.
					long date = events.getLong(2) * 1000L;
					String title = Translation.getTranslation(context, "title", events.getString(0), lang, events.getString(1));
					Date eventDate = new Date(date);
					tmpl.assign("TEXT", title + " - " + dateFmt.format(eventDate) + " " + timeFmt.format(eventDate));
					tmpl.parse("main.group.note.note_regular");
					tmpl.parse("main.group.note");
				}
				tmpl.parse("main.group");
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (scheduleItems != null){
				scheduleItems.close();
			}
			if (abstractTags != null){
				abstractTags.close();
			}
		}
	}
	
	/**
	 * Lists every meeting object returned by MeetingManager as "subject - date time" followed by
	 * participant names. Formatting uses the show's time zone. Exceptions are printed and
	 * swallowed.
	 */
	static void parseArbitraryMeetingTags(Context context, Template tmpl){
		try {
			List<MeetingObject> addedMeetings = MeetingManager.getAllMeetingObjects(context);
			if (addedMeetings.size() >= 1){
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "Meetings"));
				tmpl.parse("main.group.header");

				SimpleDateFormat timeFmt = Temporal.getTimeFormat(context);
				SimpleDateFormat dateFmt = Temporal.getDateFormat(context);

				timeFmt.setTimeZone(FMDatabase.getTimeZone(context));
				dateFmt.setTimeZone(FMDatabase.getTimeZone(context));

				for (MeetingObject meeting : addedMeetings){
					StringBuilder sb = new StringBuilder(meeting.subject);
					sb.append(" - ");
					sb.append(dateFmt.format(meeting.start));
					sb.append(" " + timeFmt.format(meeting.start));
					if (meeting.participants != null && meeting.participants.size() > 0){
						boolean first = true;
						// Only participants with attendee data are named, and the first flag keeps
						// the comma off the first one: names A and B give " A, B"; a participant
						// without data adds nothing, not even a comma.
						for (MeetingParticipant p : meeting.participants){
							if (p.attendeeData != null){
								if (!first){
									sb.append(",");
								} else {
									first = false;
								}
								sb.append(" ");
								sb.append(p.attendeeData.name);
							}
						}
					}
					tmpl.assign("TEXT", sb.toString());
					tmpl.parse("main.group.note.note_regular");
					tmpl.parse("main.group.note");
				}
				tmpl.parse("main.group");
			}				
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists bookmarked products that are not deleted, ordered by sortText or lower-cased name,
	 * with each name passed through getTranslation by field, default text, language and server id.
	 */
	static void parseProductTags(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl, String lang){
		Cursor bookmarks = null;
		try {
			bookmarks = userDb.rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			if (bookmarks.getCount() >= 1){
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Product%% Bookmarks"));
				tmpl.parse("main.group.header");
				List<String> productIds = new ArrayList<String>();
				while (bookmarks.moveToNext()){
					productIds.add(bookmarks.getString(0));
				}

				QueryResults products = db.rawQuery("SELECT name, serverId FROM products " +
						"WHERE serverId IN (" +
						QueryBuilder.createQueryPlaceholders(productIds.size()) +
						") ORDER BY coalesce(sortText, lower(name))", productIds.toArray(new String[0]));
				while (products.moveToNext()){
					tmpl.assign("TEXT", Translation.getTranslation(context, "name", products.getString(0), lang, products.getString(1)));
					tmpl.parse("main.group.note.note_regular");
					tmpl.parse("main.group.note");
				}
				tmpl.parse("main.group");
			}
		}  catch (Exception e){
			e.printStackTrace();
		} finally {
			if (bookmarks != null){
				bookmarks.close();
			}
		}			
	}
	
	/**
	 * Lists each user download as a titled link. The owner id and URL are tried, in order, against
	 * exhibitor handouts, exhibitor videos, event handouts, product handouts and product videos;
	 * the first match supplies the title, and continue skips the rest. A matching handout with a
	 * non-NULL removeAfter hides the download entirely. If nothing matches, the name and URL
	 * stored with the download are used. Exceptions are printed and swallowed.
	 */
	static void parseDownloads(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl){
		Cursor downloads = null;
		try {
			downloads = userDb.rawQuery("SELECT id, owningServerId, url, name FROM userDownloads ORDER BY name", null);
			if (downloads.getCount() >= 1){
				QueryResults results = null;
				tmpl.assign("TITLE", SyncEngine.localizeString(context, "Downloads"));
				tmpl.parse("main.group.header");
				while (downloads.moveToNext()){
					results = db.rawQuery("SELECT title, url, removeAfter FROM handouts " +
							"WHERE assignedId = ? AND assignedType = 'exhibitor' AND url = ?",
							new String[] {downloads.getString(1), downloads.getString(2)});
					if (results.moveToFirst()){
						if (!results.isNull(2)){
							// This continue also skips the later lookups and the fallback, so the
							// download is not listed at all.
							continue;
						}
						tmpl.assign("NOTETITLE", results.getString(0));
						tmpl.parse("main.group.note.note_regular.header");
						tmpl.assign("TEXT", "<a href=\"" + results.getString(1) +
								"\">" + results.getString(1) + "</a>");
						tmpl.parse("main.group.note.note_regular");
						tmpl.parse("main.group.note");
						continue;
					}
					results = db.rawQuery("SELECT title, sourceUrl FROM videos " +
							"WHERE assignedId = ? AND assignedType = 'exhibitor' AND sourceUrl = ?",
							new String[] {downloads.getString(1), downloads.getString(2)});
					if (results.moveToFirst()){
						tmpl.assign("NOTETITLE", results.getString(0));
						tmpl.parse("main.group.note.note_regular.header");
						tmpl.assign("TEXT", "<a href=\"" + results.getString(1) +
								"\">" + results.getString(1) + "</a>");
						tmpl.parse("main.group.note.note_regular");
						tmpl.parse("main.group.note");
						continue;
					}
					results = db.rawQuery("SELECT title, url, removeAfter FROM handouts " +
							"WHERE assignedId = ? AND assignedType = 'event' AND url = ?",
							new String[] {downloads.getString(1), downloads.getString(2)});
					if (results.moveToFirst()){
						if (!results.isNull(2)){
							continue;
						}
						tmpl.assign("NOTETITLE", results.getString(0));
						tmpl.parse("main.group.note.note_regular.header");
						tmpl.assign("TEXT", "<a href=\"" + results.getString(1) +
								"\">" + results.getString(1) + "</a>");
						tmpl.parse("main.group.note.note_regular");
						tmpl.parse("main.group.note");
						continue;
					}
					results = db.rawQuery("SELECT title, url, removeAfter FROM handouts " +
							"WHERE handouts.assignedId = ? AND assignedType = 'product' AND url = ?",
							new String[] {downloads.getString(1), downloads.getString(2)});
					if (results.moveToFirst()){
						if (!results.isNull(2)){
							continue;
						}
						tmpl.assign("NOTETITLE", results.getString(0));
						tmpl.parse("main.group.note.note_regular.header");
						tmpl.assign("TEXT", "<a href=\"" + results.getString(1) +
								"\">" + results.getString(1) + "</a>");
						tmpl.parse("main.group.note.note_regular");
						tmpl.parse("main.group.note");
						continue;
					}
					results = db.rawQuery("SELECT title, sourceUrl FROM videos WHERE assignedId = ? AND assignedType = 'product' AND sourceUrl = ?",
							new String[] {downloads.getString(1), downloads.getString(2)});
					if (results.moveToFirst()){
						tmpl.assign("NOTETITLE", results.getString(0));
						tmpl.parse("main.group.note.note_regular.header");
						tmpl.assign("TEXT", "<a href=\"" + results.getString(1) +
								"\">" + results.getString(1) + "</a>");
						tmpl.parse("main.group.note.note_regular");
						tmpl.parse("main.group.note");
						continue;
					}
					// Reached only when none of the five lookups found a row.
					tmpl.assign("NOTETITLE", downloads.getString(3));
					tmpl.parse("main.group.note.note_regular.header");
					tmpl.assign("TEXT", "<a href=\"" + downloads.getString(2) +
							"\">" + downloads.getString(2) + "</a>");
					tmpl.parse("main.group.note.note_regular");
					tmpl.parse("main.group.note");
				}
				tmpl.parse("main.group");
			}
		}  catch (Exception e){
			e.printStackTrace();
		} finally {
			if (downloads != null){
				downloads.close();
			}
		}
	}
	
	/**
	 * Writes the show name as the title and "start - end" as the subtitle, both dates formatted as
	 * month, day, year in the time zone of the show given by abbr. The db argument is not read.
	 */
	static void parseHeader(Context context, ShowDatabase db, Template tmpl, 
			String showName, String abbr){
		tmpl.assign("TITLE", showName);
		tmpl.parse("main.title");
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
		format.setTimeZone(FMDatabase.getTimeZone(context, abbr));
		tmpl.assign("SUBTITLE", format.format(FMDatabase.getShowStartDate(context, abbr)) +
				" - " + format.format(FMDatabase.getShowEndDate(context, abbr)));
		tmpl.parse("main.subtitle");
	}
	
	/**
	 * Sections are emitted in a fixed order: notes, exhibitors, sessions, meetings, products,
	 * downloads. Each one skips itself when empty, and parsing "main" last closes the document.
	 * The language is read once and shared by the sections that translate.
	 */
	static void parseShowSummary(Context context, ShowDatabase db, SQLiteDatabase userDb, Template tmpl, 
			String page, List<File> attachments){

		String lang = SyncEngine.getLanguage(context);
		parseNotes(context, db, userDb, tmpl, page, attachments);
		parseExhibitorTags(context, db, userDb, tmpl, lang);
		parseSessionTags(context, db, userDb, tmpl, lang);
		parseArbitraryMeetingTags(context, tmpl);
		parseProductTags(context, db, userDb, tmpl, lang);
		parseDownloads(context, db, userDb, tmpl);
		tmpl.parse("main");
	}
	
	/**
	 * The check shows its own alert when no e-mail app exists, so nothing else happens in that
	 * case.
	 */
	public static void emailMSANotes(Activity activity){
		if (canEmailSummary(activity, true)){
			new EmailMSANotesTask(activity).execute();
		}
	}

	public static void emailShowSummary(Activity activity){
		// The tap is logged before the check, so it is recorded even when no e-mail app is found.
		UserDatabase.logAction(activity, "Tapped Email Show Summary Button");
		if (canEmailSummary(activity, true)){
			new EmailShowSummary(activity).execute();
		}
	}
	
	/**
	 * Builds the full summary for the current show. The attachments field is filled in
	 * doInBackground and read in onPostExecute, which AsyncTask runs only after the background
	 * work has returned.
	 */
	static class EmailShowSummary extends AsyncTask<Void, Void, String>{
		private Activity activity;
		List<File> attachments;
		
		public EmailShowSummary(Activity act){
			this.activity = act;
		}

		@Override
		public void onPreExecute() {
			// Cancelling the progress dialog cancels the task; onCancelled then dismisses the
			// dialog and onPostExecute is not called.
			Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					EmailShowSummary.this.cancel(true);
				}
			});
		}
		
		@Override
		public void onCancelled(){
			Ui.dismissProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Returns at once if the task was cancelled before it started working.
			if (isCancelled()){
				return null;
			}
			attachments = new ArrayList<File>();
			Template tmpl = FMTemplateTheme.getTemplate(activity, null, "group_notes_email", null);
			String page = SyncEngine.localizeString(activity, "page", "Notes");
			ShowDatabase db = FMDatabase.getDatabase(activity);
			SQLiteDatabase userDb = UserDatabase.getDatabase(activity);

			parseHeader(activity, db, tmpl, SyncEngine.getShowName(activity), SyncEngine.abbreviation(activity));
			parseShowSummary(activity, db, userDb, tmpl, page, attachments);

			UserDatabase.logAction(activity, "Email Show Summary");
			// The logged action and the returned HTML come only after every section has been
			// parsed into the template.
			return tmpl.out();
		}
		
		
		@Override
		public void onPostExecute(String out) {
			Ui.dismissProgressDialog();
			// No intent starts when the output is null or the task was cancelled.
			if (out != null && !isCancelled()){
				Email.startEmailIntentWithAttachments(this.activity, null, out, attachments);
			}
		}

	}
	
	/**
	 * Collects notes only, first for the current show, then for every other installed show, into
	 * one template with a header per show. Other shows' databases are opened from their files;
	 * after the loop the shared database holders are reset.
	 */
	static class EmailMSANotesTask extends AsyncTask<Void, Void, String>{
		private Activity activity;
		List<File> attachments;
		public EmailMSANotesTask(Activity act){
			this.activity = act;
		}

		@Override
		public void onPreExecute() {
			Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					EmailMSANotesTask.this.cancel(true);
				}
			});
		}
		
		@Override
		public void onCancelled(){
			Ui.dismissProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			if (isCancelled()){
				return null;
			}
			List<FMShow> shows = ShellUtils.getAllShows(activity);
			attachments = new ArrayList<File>();
			Template tmpl = FMTemplateTheme.getTemplate(activity, "Notes", NotesFragment.getNotesTemplateName(), null);
			String page = SyncEngine.localizeString(activity, "page");
			String abbreviation = SyncEngine.abbreviation(activity);
			// Without a current show the abbreviation becomes an empty string, so the comparison
			// below still works and every installed show is processed.
			if (abbreviation != null){
				ShowDatabase db = FMDatabase.getDatabase(activity);
				parseHeader(activity, db, tmpl, SyncEngine.getShowName(activity), abbreviation);
				SQLiteDatabase userDb = UserDatabase.getDatabase(activity);
				parseNotes(activity, db, userDb, tmpl, page, attachments);
			} else {
				abbreviation = "";
			}
			boolean hadToUpgrade = ShellUtils.isMSAUpgrade(activity);
			for (FMShow s : shows){
				// Show abbreviations are compared with underscores turned into hyphens, so a show
				// listed as "abc_2" matches a current abbreviation of "abc-2" and is not repeated.
				if (!s.abbreviation.replace("_", "-").equals(abbreviation)){
					boolean isInstalled = ShellUtils.isShowInstalled(activity, s);
					if (isInstalled){
						// Cancellation is rechecked before each installed show is opened, since
						// each one means more database reads and images.
						if (isCancelled()){
							return null;
						} else {
							File user = null;
							File show = null;
							String dbAbbr = s.abbreviation.replace("_", "-");
							// After the upgrade check, flagged shows read their files from the
							// app's default database directory; others use the per-show paths from
							// ShellUtils.
							if (hadToUpgrade && ShellUtils.isAbbrMSAUpgrade(activity, dbAbbr)){
								user = activity.getDatabasePath("user.sqlite3");
								show = activity.getDatabasePath(dbAbbr + "_db.sqlite3");
							} else {
								user = ShellUtils.getDatabasePath(activity, "user.sqlite3", dbAbbr);
								show = ShellUtils.getDatabasePath(activity, dbAbbr + "_db.sqlite3", dbAbbr);
							}
							ShowDatabase showDb = FMDatabase.getDatabase(activity, show, true);
							SQLiteDatabase userDb = UserDatabase.getDatabase(activity, user, true);
							parseHeader(activity, showDb, tmpl, s.name, dbAbbr);
							parseNotes(activity, showDb, userDb, tmpl, page, attachments);
						}
					}
				}
			}
			tmpl.parse("main");
			// Both resets run after every show database has been opened through FMDatabase and
			// UserDatabase in this task.
			FMDatabase.resetDatabase();
			UserDatabase.resetDatabase();
			return tmpl.out();
		}
		
		
		@Override
		public void onPostExecute(String out) {
			Ui.dismissProgressDialog();
			if (out != null && !isCancelled()){
				// Same hand-off as EmailShowSummary, except the app_name string is passed where
				// that task passes null.
				Email.startEmailIntentWithAttachments(this.activity, activity.getString(R.string.app_name), out, attachments);
			}
		}

	}

}
