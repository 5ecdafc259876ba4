/*
 * Registers, refreshes and removes the app's stored geofences, and reacts when the device enters
 * or leaves one. From API level M (Marshmallow) onward it registers fences with the Play services
 * GeofencingClient, or schedules GeofenceJobService when Play services are unavailable or have
 * failed before. Below that level it starts and updates GeofenceService instead. Fence data comes
 * from encrypted rows in the "geofences" table, which are decrypted into FMGeofence objects. On
 * entry, the alerts linked to the fence are loaded and triggered on a background AsyncTask. The
 * two static fields are shared by every call in the process: one cached PendingIntent and one flag
 * that records a Play services failure.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {

    /**
     * Built once by getGeofenceIntent and reused, so the same intent passed to addGeofences is
     * later passed to removeGeofences to clear that registration.
     */
    private static PendingIntent geofencePendingIntent;

    /**
     * Set only by the addGeofences failure listener and never reset here. Once it is true,
     * initGeofenceService and updateGeofences take the job path for the rest of the process even
     * if Play services report success.
     */
    private static boolean googleServicesFailed;

    public static void initGeofenceService(Context ctx) {
        // Picks one of three mechanisms. API M and up uses Play services or the job scheduler, and
        // lower levels use the long-running GeofenceService.
        if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
            // add geofences and setup locationclient
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS && !GeofenceManager.googleServicesFailed) {
                // The Play path removes and re-adds every fence, so calling it again does not
                // register duplicates.
                initGooglePlayGeofenceService(ctx);
            } else {
                // setup job service
                GeofenceJobService.scheduleJob(ctx);
            }
        } else {
            // geofence service
            if (!GeofenceService.serviceRunning) {
                // The service is started only when its own static flag says it is not running, so
                // repeated init calls do not restart it.
                Intent intent = new Intent(ctx, GeofenceService.class);
                ctx.startService(intent);
            }
        }
    }

    /**
     * Same branching as initGeofenceService, except that a GeofenceService that is already running
     * is refreshed in place rather than left alone.
     */
    public static void updateGeofences(Context ctx) {
        if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS && !GeofenceManager.googleServicesFailed) {
                initGooglePlayGeofenceService(ctx);
            } else {
                // setup job service
                GeofenceJobService.scheduleJob(ctx);
            }
        } else {
            // geofence service
            if (!GeofenceService.serviceRunning) {
                Intent intent = new Intent(ctx, GeofenceService.class);
                ctx.startService(intent);
            } else {
                // update the geofences
                GeofenceService.updateSettings(ctx);
                // Settings are reloaded before the fences are set, so the new fences are placed
                // with the current settings.
                GeofenceService.setGeofences(ctx);
            }
        }
    }

    /**
     * Unlike init and update, this branch ignores googleServicesFailed and chooses only by whether
     * Play services are available.
     */
    public static void removeGeofences(Context ctx) {
        if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS) {
                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(ctx);
                geofencingClient.removeGeofences(getGeofenceIntent(ctx));
                // A job scheduled after an earlier failed Play add is stopped too.
                ctx.getSystemService(JobScheduler.class).cancel(GeofenceJobService.JOB_ID);
            } else {
                // stop the job
                JobScheduler jobScheduler = ctx.getSystemService(JobScheduler.class);
                jobScheduler.cancel(GeofenceJobService.JOB_ID);
            }
        } else {
            try {
                // Location updates are stopped before the service fences are removed, and any
                // exception in either step is only printed.
                MapsLocationProvider locationProvider = MapsLocationProvider.getInstance(ctx);
                if (locationProvider != null) {
                    locationProvider.stopUpdatingLocation();
                }
                GeofenceService.removeGeofences(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs fine or coarse location permission, a non-empty SyncEngine abbreviation and an
     * existing "geofences" table. If any is missing, nothing is removed or added. If the table
     * exists but has no live fences, the old registration is still removed, so all fences end up
     * cleared.
     */
    public static void initGooglePlayGeofenceService(final Context ctx) {

        try {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(ctx);
            if (PermissionHandler.hasAnyPermission(ctx, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION })
                    && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
                if (FMDatabase.hasTable(ctx, "geofences")) {
                    // Clearing first makes the registered set mirror the table, so fences deleted
                    // from the table stop firing.
                    geofencingClient.removeGeofences(getGeofenceIntent(ctx));
                    List<FMGeofence> geoFences = getAllGeofences(ctx, false);
                    if (geoFences.size() > 0) {
                        List<Geofence> fences = new ArrayList<Geofence>();
                        for (FMGeofence gf : geoFences) {
                            // The request id is the row's serverId, which is the id that
                            // onEnterGeofence and onExitGeofence receive. An expiration of -1 is
                            // Geofence.NEVER_EXPIRE, so the fences stay until they are removed.
                            Geofence geofence = new Geofence.Builder().setRequestId(gf.getFenceId()).setCircularRegion(gf.getLatitude(),
                                    gf.getLongitude(),
                                    (float)gf.getRadius())
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .setExpirationDuration(-1).build();
                            fences.add(geofence);
                        }
                        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                        // With INITIAL_TRIGGER_ENTER, a device already inside a fence when it is
                        // added gets an enter event at once.
                        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                        builder.addGeofences(fences);
                        GeofencingRequest request = builder.build();
                        try {
                            // addGeofences can throw SecurityException if location permission was
                            // revoked between the check above and this call.
                            geofencingClient.addGeofences(request, getGeofenceIntent(ctx))
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("Geofence", "Added geofence(s)");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d("Geofence", "unable to add geofence(s)");
                                            e.printStackTrace();
                                            // The flag is set before the retry call, so
                                            // initGeofenceService takes the job branch instead of
                                            // calling back into this Play path.
                                            GeofenceManager.googleServicesFailed = true;
                                            GeofenceManager.initGeofenceService(ctx);
                                        }
                                    });
                        } catch (SecurityException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A broadcast PendingIntent addressed to GeofenceTransitionsService, with request code 0.
     * FLAG_UPDATE_CURRENT reuses any matching pending intent the system already holds, replacing
     * its extras.
     */
    public static PendingIntent getGeofenceIntent(Context ctx) {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(ctx, GeofenceTransitionsService.class);
        geofencePendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * Returns an empty list, never null, when the database is invalid or a query fails. Rows with
     * a null serverId, key or payload are skipped. For example, with three rows where one has a
     * null key and one decrypts with "deleted": true, a call with includeDeleted false returns one
     * fence.
     */
    public static ArrayList<FMGeofence> getAllGeofences(Context ctx, boolean includeDeleted) {
        ArrayList<FMGeofence> result = new ArrayList<>();

        if (!FMDatabase.isValidDatabase(ctx)) {
            return result;
        }

        try {
            ShowDatabase db = FMDatabase.getDatabase(ctx);

            if (db != null) {
                QueryResults res = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences", null);

                FMGeofence geofence;

                while (res.moveToNext()) {
                    if (!res.isNull(0) && !res.isNull(1) && !res.isNull(2)) {

                        JSONObject geoFenceJson = Crypt.decryptServerJson(ctx, res.getString(0), res.getString(1), res.getString(2));
                        // Rows that do not decrypt are skipped, and so are deleted fences unless the
                        // caller asks for them; registration passes false, so a deleted fence is
                        // never re-added.
                        if (geoFenceJson == null || (!includeDeleted && geoFenceJson.optBoolean("deleted", false))) {
                            // Lets not add this to our list
                            continue;
                        }
                        geofence = new FMGeofence(geoFenceJson);
                        // The fence id is taken from the serverId column, not from the decrypted
                        // JSON, so it always matches the row key used as the request id.
                        geofence.setFenceId(res.getString(0));
                        result.add(geofence);
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return result;
    }

    /**
     * Returns null when no row has this serverId or when any step throws, so callers must check
     * for null.
     */
    public static FMGeofence getGeofenceById(Context ctx, String id) {
        FMGeofence geofence = null;

        try {
            ShowDatabase db = FMDatabase.getDatabase(ctx);
            QueryResults res = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences WHERE serverId = ?",
                    new String[] { id });
            if (res.moveToFirst()) {
                JSONObject geofenceJson = Crypt.decryptServerJson(ctx, res.getString(0), res.getString(1), res.getString(2));
                geofence = new FMGeofence(geofenceJson);
                geofence.setFenceId(res.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return geofence;
    }

    /**
     * Looks up BeaconAlert rows linked to the fence, decrypts each one and converts it through
     * IBeaconManger.getBeaconAlert. It returns an empty list on error.
     */
    public static List<GeofenceAlert> getGeofenceAlertsById(Context ctx, String geofenceId) {


        List<GeofenceAlert> geofenceAlerts = new ArrayList<>();

        try {
            CoreAppsDatabase fmDatabase = CoreAppsDatabase.getInstance(ctx);
            List<BeaconAlert> results = fmDatabase.query(BeaconAlert.class, "geofenceId = ?",
                    new String[]{geofenceId}, null, null);

            for (BeaconAlert ba : results) {
                JSONObject baJson = Crypt.decryptServerJson(ctx, ba.serverId, ba.decryptKey, ba.encryptedAsJson);
                // Convert database object to iBeaconAlert
                IBeaconAlert alert = IBeaconManger.getBeaconAlert(ba.serverId, baJson);
                // Rows that do not convert to an alert are dropped.
                if (alert != null) {

                    GeofenceAlert fmAlert = new GeofenceAlert(alert);
                    if (!fmAlert.deleted) {
                        // Skip alerts that have been marked deleted
                        fmAlert.data = ba;
                        // The raw database row is kept on the alert as data, alongside the
                        // decrypted fields.
                        geofenceAlerts.add(fmAlert);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return geofenceAlerts;
    }

    /**
     * Only the logging runs on the calling thread. Decrypting and triggering alerts happen in the
     * AsyncTask, away from the main thread.
     */
    public static void onEnterGeofence(final Context ctx, final String geofenceId) {
        // log it
        UserDatabase.logAction(ctx, "Geofence Entered", geofenceId);
        Log.d("Geofence", "Geofence Entered: " + geofenceId);
        // see what is tied to it
        (new HandleGeofenceEntryTask(ctx, geofenceId)).execute();
    }

    /**
     * An exit is only logged, and no alerts are triggered.
     */
    public static void onExitGeofence(final Context ctx, final String geofenceId) {
        UserDatabase.logAction(ctx, "Geofence Exited", geofenceId);
        Log.d("Geofence", "Geofence Exited: " + geofenceId);
    }

    /**
     * Holds the Context it was given for as long as the task runs.
     */
    private static class HandleGeofenceEntryTask extends AsyncTask<Void, Void, Void> {

        private Context ctx;
        private String geofenceId;

        public HandleGeofenceEntryTask(Context ctx, String geofenceId) {
            this.ctx = ctx;
            this.geofenceId = geofenceId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no abbreviation set, no alerts are looked up or triggered, and only a log line
            // is written.
            if (SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() >= 1) {

                List<GeofenceAlert> geofenceAlerts = GeofenceManager.getGeofenceAlertsById(ctx, geofenceId);

                if (geofenceAlerts != null && geofenceAlerts.size() > 0) {
                    Log.e("Geofence", "Geofence alerts found, triggering.");
                    for (GeofenceAlert alert : geofenceAlerts) {
                        if (alert != null) {
                            // Each alert is triggered in list order with the same arguments. A
                            // failure inside triggerAlert is not caught here.
                            alert.triggerAlert(ctx, false, "geofencedAlert");
                        }
                    }
                } else {
                    Log.e("Geofence", "No geofence alerts were found.");
                }
            } else {
                Log.e("Geofence", "No show with geofence alerts installed.");
            }
            return null;
        }
    }
}
