/*
 * Gates bookmarking behind an online-profile login when a config flag asks for it.
 * requireLoginToBookmark reports whether that gate applies. displayLoginRequiredDialog shows a
 * cancelable alert whose positive button starts the login flow, and it logs both the display and
 * the login choice against the caller's stat id.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public class BookmarkManager {

  /**
   * True only when the config key is enabled and the user is not logged in; the false argument
   * makes an unset key count as off.
   */
  public static boolean requireLoginToBookmark(Context context, String requiresLoginConfigKey){
    // Saved item require login if enabled in config and user is not logged in
    return SyncEngine.isFeatureEnabled(context, requiresLoginConfigKey, false) &&
        !SyncEngine.isLoggedInToOpl(context);
  }


  public static void displayLoginRequiredDialog(
      final Activity activity, final Fragment fragment, final String statId) {
    // Logged before the dialog is built, so each display counts even if the user then cancels.
    UserDatabase.logAction(activity, "LoginToBookmarkAlertDisplayed", statId);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    String title = SyncEngine.localizeString(activity, "LoginToBookmarkAlertTitle"
        , "Login Required");
    builder.setTitle(title);
    String message = SyncEngine.localizeString(activity, "LoginToBookmarkAlertMessage"
        , "You must log in to bookmark this item.");
    builder.setMessage(message);

    String loginButtonText = SyncEngine.localizeString(activity, "LoginToBookmarkAlertLogin", "Log In");
    String cancelButtonText = SyncEngine.localizeString(activity, "LoginToBookmarkAlertCancel", "Cancel");
    builder.setPositiveButton(loginButtonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        UserDatabase.logAction(activity, "LoginToBookmarkAlertLoginSelected", statId);
        OPLFragment.onlineProfileLogin(activity, fragment);
      }
    });

    builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
}
