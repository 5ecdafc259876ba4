/*
 * Decides whether an object's notes go to Evernote, and opens or creates the Evernote note behind
 * a local note row. openEvernote does its database and network work in a background AsyncTask and
 * reports through a returned string. A note guid opens that note in the Evernote app,
 * EVERNOTE_UPLOAD_FLAG or EVERNOTE_AUTH_FLAG start Evernote sign-in, an empty string does nothing,
 * and null means an alert was already shown. Map notes live in userMapNotes, keyed by place and
 * x/y position; every other type lives in userNotes, keyed by linkedId and noteType.
 */
package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Ui;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotesConveniences {

    /**
     * The package name is checked for installation, and the two markers are stored in evernoteRef
     * or returned by the task in place of a real note guid.
     */
    public static final String EVERNOTE_PACKAGE_NAME = "com.evernote";
    public static final String EVERNOTE_AUTH_FLAG = "EVERNOTE_PENDING_AUTH";
    public static final String EVERNOTE_UPLOAD_FLAG = "EVERNOTE_PENDING_UPLOAD";

    /**
     * True only when the Evernote app is installed and the takeNotesInEvernote preference in Prefs
     * is set; that preference defaults to false.
     */
    public static boolean useEvernote(Context context){
        return Device.isAppInstalled(context, EVERNOTE_PACKAGE_NAME)
                && ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getBoolean("takeNotesInEvernote", false);
    }

    /**
     * An object whose id is already among the linked ids from UserDatabase stays out of Evernote,
     * whatever the global setting says.
     */
    public static boolean useEvernote(Context context, String objectId){
        if(UserDatabase.fetchAllNoteLinkedIds(context, false).contains(objectId)){
            return false;
        }
        return useEvernote(context);
    }

    /**
     * notesId is the rowid of an existing map note, and notesX and notesY locate a map note; these
     * are only used when type is map. activityContext must be an Activity, and a FragmentActivity
     * for sign-in, because the task casts it. fragment may be null, and then no progress or splash
     * changes are made.
     */
    public static void openEvernote(final Context activityContext, final FMTemplateFragment fragment, final String type, final String objectId, final String name, final String notesId, final String notesX, final String notesY) {
        if(fragment != null) {
            fragment.showProgressDialog();
        }
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Starts as the upload marker, so a signed-out run that finds no existing link
                // ends up asking for sign-in.
                String evernoteRef = EVERNOTE_UPLOAD_FLAG;
                Date date = new Date();
                // Gives ten digits, two each for year, month, day, hour and minute, used as the
                // date column of inserted rows.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");

                // This object's pending-upload rows left by an earlier attempt are removed first,
                // so each call leaves at most one placeholder for it and a retry does not
                // duplicate it; other objects' placeholders stay.
                if (type.equalsIgnoreCase("map")) {
                    UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ? AND placeId = ? AND x = ? AND y = ?",
                            new String[] { EVERNOTE_UPLOAD_FLAG, objectId, notesX, notesY });
                } else {
                    UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userNotes WHERE evernoteRef = ? AND linkedId = ? AND noteType = ?",
                            new String[] { EVERNOTE_UPLOAD_FLAG, objectId, type });
                }

                // Stays null for a map note without notesId, which sends control straight to note
                // creation or a placeholder.
                Cursor cursor = null;
                if (!type.equalsIgnoreCase("map")) {
                    cursor = UserDatabase.getDatabase(activityContext).rawQuery("SELECT evernoteRef from userNotes WHERE linkedId = ? AND noteType = ? AND evernoteRef IS NOT NULL",
                            new String[] { objectId, type });
                } else if(notesId != null) {
                    cursor = UserDatabase.getDatabase(activityContext).rawQuery("SELECT evernoteRef from userMapNotes WHERE rowid = ? AND evernoteRef IS NOT NULL",
                            new String[] { notesId });
                }
                // Only the first matching row's evernoteRef is used; it is the guid checked
                // against Evernote below.
                if(cursor != null && cursor.moveToNext()) {
                    evernoteRef = cursor.getString(0);
                    // Signed out with a known link: the note cannot be checked, so the auth marker
                    // is returned and onPostExecute starts sign-in, leaving the stored row as it
                    // is.
                    if (!EvernoteSession.getInstance().isLoggedIn()) {
                        evernoteRef = EVERNOTE_AUTH_FLAG;
                    } else {
                        boolean pullLocal = false;
                        try {
                            EvernoteNoteStoreClient noteStore = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                            // Asks for the note with every content and resource flag false, only
                            // to learn whether it still exists. A missing or deleted note marks
                            // the local link for removal.
                            Note evernoteNote = noteStore.getNote(evernoteRef, false, false, false, false);
                            if (evernoteNote == null || evernoteNote.isSetDeleted()) {
                                pullLocal = true;
                            }
                        } catch (EDAMUserException e) {
                            // An expired or invalid token turns the result into the auth marker so
                            // the user signs in again. Any other user error keeps the guid, and
                            // the note is opened as is.
                            if (e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || e.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                                evernoteRef = EVERNOTE_AUTH_FLAG;
                            }
                        } catch (EDAMNotFoundException e) {
                            pullLocal = true;
                        } catch (Exception e) {
                            ((Activity) activityContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any other failure shows this alert on the UI thread and
                                    // returns null. onPostExecute then stops after hiding the
                                    // progress dialog, neither opening the note nor refreshing the
                                    // list.
                                    final AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setMessage("There was an error connecting to Evernote.  Please check your network connection and try again later.");
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                            evernoteRef = null;
                        }

                        // evernoteRef still holds the guid here, so both tables lose every row
                        // that points at the missing note before the user is asked whether to
                        // create a new one.
                        if (pullLocal) {
                            UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?",
                                    new String[] { evernoteRef });
                            UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?",
                                    new String[] { evernoteRef });

                            ((Activity) activityContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setMessage("Your note was not found in Evernote.");
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CREATE NEW NOTE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Runs the whole flow again; with the stale rows gone,
                                            // the lookup no longer returns the missing guid.
                                            NotesConveniences.openEvernote(activityContext, fragment, type, objectId, name, notesId, notesX, notesY);
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                            // Null because the dialog handles what happens next, which stops
                            // onPostExecute from opening or refreshing anything now.
                            evernoteRef = null;
                        }
                    }
                } else if (EvernoteSession.getInstance().isLoggedIn()) {
                    // stays empty if the note could not be created
                    evernoteRef = "";
                    // Only the title, taken from name, is set before creation.
                    Note note = new Note();
                    note.setTitle(name);
                    EvernoteNoteStoreClient noteStore = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                    try {
                        // The local row is written only after Evernote returns the new guid. A
                        // create that fails for a reason other than auth leaves no row and returns
                        // the empty string.
                        evernoteRef = noteStore.createNote(note).getGuid();
                        if (type.equalsIgnoreCase("map")) {
                            UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, x, y, evernoteRef) VALUES(?,?,?,?,?)",
                                    new String[] { dateFormat.format(date), objectId, notesX, notesY, evernoteRef });
                            // The position is logged as the two strings joined, so x "12" and y
                            // "34" give "1234".
                            UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", objectId, notesX + notesY);
                        } else {
                            UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)",
                                    new String[] { objectId, type, name, "0", dateFormat.format(date), evernoteRef });
                            UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", objectId);
                        }
                    } catch (EDAMUserException e) {
                        // On expired or invalid auth the note is saved as a pending-upload
                        // placeholder, with the name in the notes column for map notes. The upload
                        // marker is returned so sign-in starts.
                        if (e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || e.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                            if (type.equalsIgnoreCase("map")) {
                                UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)",
                                        new String[]{dateFormat.format(date), objectId, name, notesX, notesY, EVERNOTE_UPLOAD_FLAG});
                                UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", objectId, notesX + notesY);
                            } else {
                                UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)",
                                        new String[]{objectId, type, name, "0", dateFormat.format(date), EVERNOTE_UPLOAD_FLAG});
                                UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", objectId);
                            }
                            evernoteRef = EVERNOTE_UPLOAD_FLAG;
                        } else {
                            // Other failures are reported silently, and the empty result opens
                            // nothing, though the list is still refreshed.
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                } else {
                    // Signed out with no existing link: a pending-upload placeholder is stored,
                    // and evernoteRef keeps its starting upload marker, which leads to sign-in.
                    if (type.equalsIgnoreCase("map")) {
                        UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)",
                                new String[]{dateFormat.format(date), objectId, name, notesX, notesY, EVERNOTE_UPLOAD_FLAG});
                        UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", objectId, notesX + notesY);
                    } else {
                        UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)",
                                new String[]{objectId, type, name, "0", dateFormat.format(date), EVERNOTE_UPLOAD_FLAG });
                        UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", objectId);
                    }
                }

                // The cursor is null when no lookup ran; otherwise it is closed here once its guid
                // has been read.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return evernoteRef;
            }

            // Runs on the UI thread after the background work. The progress dialog is dismissed
            // first, even when the result is null.
            @Override
            protected void onPostExecute(String evernoteRef) {
                if(fragment != null){
                    fragment.dismissProgressDialog();
                }
                if (evernoteRef == null) {
                    return;
                }
                if(fragment != null) {
                    fragment.disableSplashScreen();
                }
                // Anything other than the empty string or a marker is treated as a guid and opened
                // through the Evernote app's view-note action.
                if (!evernoteRef.isEmpty() && !evernoteRef.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) && !evernoteRef.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)) {
                    Intent intent = new Intent();
                    intent.setAction("com.evernote.action.VIEW_NOTE");
                    intent.putExtra("NOTE_GUID", evernoteRef);
                    activityContext.startActivity(intent);
                } else if (evernoteRef.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) || evernoteRef.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)) {
                    // Both markers lead to Evernote sign-in; the cast needs a FragmentActivity.
                    EvernoteSession.getInstance().authenticate((FragmentActivity) activityContext);
                }
                // Reached for a guid, a marker or the empty string alike.
                Ui.invalidateList(activityContext, type);
            }
        }.execute();
    }

}
