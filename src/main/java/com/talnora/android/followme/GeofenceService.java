/*
 * Keeps its own list of circular geofences, checks location fixes against them, and broadcasts
 * entered and exited actions limited to this app's package. Commands arrive as package-limited
 * broadcasts caught by one receiver, which hands each one to a task on a two-thread executor.
 * These tasks edit the fence list and the set of fences the device is inside, both guarded by one
 * lock. A Handler alternates a listen phase, which requests location updates when fences exist,
 * with a sleep phase, which removes them. The phase lengths come from the preferences written by
 * updateSettings.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

/**
 Geofence service driven by LocationManager updates
 */
public class GeofenceService extends Service {
    /**
     * Removes one fence by id on the executor. No location check follows, so removing a fence the
     * device is inside sends no exited broadcast.
     */
    protected class RemoveSingleGeofenceTask implements Runnable {
        String id;
        public RemoveSingleGeofenceTask(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            removeSingleGeofence(id);
        }
    }

    /**
     * Re-checks the last known fix right after adding, so a fence that already contains the device
     * sends its entered broadcast without waiting for the next location update.
     */
    protected class AddSingleGeofenceTask implements Runnable {
        Geofence geofence;
        public AddSingleGeofenceTask(Geofence geofence) {
            this.geofence = geofence;
        }
        @Override
        public void run() {
            addSingleGeofence(geofence);
            handleLocationUpdate(currentLocation);
        }
    }

    protected class GeofenceRemoveTask implements Runnable {
        @Override
        public void run() {
            removeGeofences();
        }
    }

    /**
     * Replaces the whole fence list, then re-checks the last fix against the new list, as the add
     * task does.
     */
    protected class GeofenceUpdateTask implements Runnable {
        List<FMGeofence> geofences;

        public GeofenceUpdateTask(List<FMGeofence> fences) {
            geofences = fences;
        }

        @Override
        public void run() {
            updateGeofences(geofences);
            handleLocationUpdate(currentLocation);
        }
    }

    //broadcast actions
    public static final String ENTERED_GEOFENCE = "com.talnora.android.followme.ENTERED_GEOFENCE";
    /**
     * ENTERED_GEOFENCE and EXITED_GEOFENCE are outputs, sent by onGeofenceEntered and
     * onGeofenceExited with the fence id in the "id" extra.
     */
    public static final String EXITED_GEOFENCE = "com.talnora.android.followme.EXITED_GEOFENCE";
    /**
     * These four actions are commands for this service's own receiver; the single add and remove
     * actions are ignored unless they carry an "id" extra.
     */
    public static final String UPDATE_GEOFENCES = "com.talnora.android.followme.UPDATE_GEOFENCES";
    public static final String ADD_SINGLE_GEOFENCE = "com.talnora.android.followme.ADD_GEOFENCE";
    public static final String REMOVE_GEOFENCES = "com.talnora.android.followme.REMOVE_GEOFENCES";
    public static final String REMOVE_SINGLE_GEOFENCE = "com.talnora.android.followme.REMOVE_GEOFENCE";

    //sleep and time values
    public static final String GEOFENCE_PREFS = "geofence_prefs";
    /**
     * Intervals are in seconds; getIntervalValue multiplies by 1000, so a scan interval of 60
     * becomes a 60000 ms delay. The update distance is in metres.
     */
    public static final float DEFAULT_SCAN_INTERVAL = 60; // 1 minute
    public static final float DEFAULT_SLEEP_INTERVAL = 1800; // 30 minutes
    public static final float DEFAULT_UPDATE_INTERVAL = 10; // 10 seconds
    public static final float DEFAULT_UPDATE_DISTANCE = 5; // in meters
    /**
     * Each key serves both as the name looked up through SyncEngine.positiveFloatNamed and as the
     * key stored in the geofence_prefs file.
     */
    public static final String SCAN_INTERVAL = "geofenceScanInterval";
    public static final String SLEEP_INTERVAL = "geofenceSleepInterval";
    public static final String UPDATE_INTERVAL = "geofenceUpdateInterval";
    public static final String UPDATE_DISTANCE = "geofenceUpdateDistance";

    //executor service used to manage location updates and geofence checks
    protected static final int SERVICE_THREADS = 2;
    /**
     * Guards geofenceList and currentFences, because two executor threads can run tasks that touch
     * them at the same time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    ScheduledThreadPoolExecutor geofenceTaskExecutor;
    //handler and timers used to manage sleeping and listening
    Handler handler;
    /**
     * These two runnables post each other in turn on the handler, forming the listen and sleep
     * cycle.
     */
    Runnable sleepTimer;
    Runnable listenTimer;
    /**
     * Set when a start command arrives and cleared in onDestroy, so other code can check it
     * without binding.
     */
    public static boolean serviceRunning;
    //define reusable location manager
    protected LocationManager locationManager;
    //database reference
    protected SQLiteDatabase database;
    //threads used to handle location updates and geofence checks
    int threadCount;
    /**
     * updateGeofences can replace this reference outright, so readers copy the list while holding
     * the lock and never iterate it unlocked.
     */
    protected List<Geofence> geofenceList; //current geofence data
    /**
     * Holds fences from geofenceList that the device was inside at the last check. Matching is by
     * id, through Geofence.equals.
     */
    protected List<Geofence> currentFences; //inside geofences currently
    /**
     * Last fix from the listener. The add and update tasks reuse it to check new fences right
     * away.
     */
    protected Location currentLocation;

    /**
     * Sends the stored fences as a parcelable list under "geofences". The receiver turns this into
     * a GeofenceUpdateTask, which replaces the whole list instead of merging.
     */
    public static void setGeofences(Context context) {
        Intent intent = new Intent();
        intent.setAction(UPDATE_GEOFENCES);
        intent.setPackage(context.getPackageName());
        ArrayList<FMGeofence> geofences = GeofenceManager.getAllGeofences(context, false);
        intent.putParcelableArrayListExtra("geofences", geofences);
        context.sendBroadcast(intent);
    }

    public static void removeGeofences(Context context) {
        Intent intent = new Intent();
        intent.setAction(REMOVE_GEOFENCES);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Loads synced values when SyncEngine.abbreviation is non-empty, and writes the defaults
     * otherwise. commit writes at once, but timers already posted keep their old delays. The new
     * values apply from the next postDelayed or location request.
     */
    public static void updateSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE).edit();
        if (SyncEngine.abbreviation(context) != null && SyncEngine.abbreviation(context).length() > 0) {
            editor.putFloat(SCAN_INTERVAL, SyncEngine.positiveFloatNamed(context, SCAN_INTERVAL,
                    DEFAULT_SCAN_INTERVAL));
            editor.putFloat(SLEEP_INTERVAL, SyncEngine.positiveFloatNamed(context, SLEEP_INTERVAL,
                    DEFAULT_SLEEP_INTERVAL));
            editor.putFloat(UPDATE_INTERVAL, SyncEngine.positiveFloatNamed(context, UPDATE_INTERVAL,
                    DEFAULT_UPDATE_INTERVAL));
            editor.putFloat(UPDATE_DISTANCE, SyncEngine.positiveFloatNamed(context, UPDATE_DISTANCE,
                    DEFAULT_UPDATE_DISTANCE));
        } else {
            editor.putFloat(SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL);
            editor.putFloat(SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL);
            editor.putFloat(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
            editor.putFloat(UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
        }
        editor.commit();
    }

    @Override
    public void onCreate() {
        // Builds the executor, timers and empty lists before registering the receivers. A
        // broadcast that arrives right after registration then finds the executor and lists in
        // place.
        super.onCreate();
        threadCount = SERVICE_THREADS;
        geofenceTaskExecutor = new ScheduledThreadPoolExecutor(threadCount);
        handler = new Handler();
        listenTimer = new UpdateListenTimer();
        sleepTimer = new UpdateSleepTimer();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geofenceList = new ArrayList<>();
        currentFences = new ArrayList<>();
        // One receiver instance is registered once for each of the four command actions; onReceive
        // tells them apart by action.
        registerGeofenceReceiver(new IntentFilter(UPDATE_GEOFENCES));
        registerGeofenceReceiver(new IntentFilter(REMOVE_GEOFENCES));
        registerGeofenceReceiver(new IntentFilter(ADD_SINGLE_GEOFENCE));
        registerGeofenceReceiver(new IntentFilter(REMOVE_SINGLE_GEOFENCE));

    }

    private void registerGeofenceReceiver(IntentFilter filter) {
        // From API 33, a dynamic receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
        // keeps these command actions to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGeofenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGeofenceReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        serviceRunning = true;
        // Loads fences on the calling thread, without the executor. This only happens when sync
        // data exists and the geofences table is present.
        if (SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0) {
            if (FMDatabase.hasTable(this, "geofences")) {
                updateGeofences(GeofenceManager.getAllGeofences(this, false));
            }
        }
        if (listenTimer != null) {
            // A later start replaces the running sleep and listen chain instead of adding one.
            handler.removeCallbacks(listenTimer);
            handler.removeCallbacks(sleepTimer);
            // Runs the listen phase at once on this thread. That phase then posts the sleep timer,
            // which restarts the cycle.
            listenTimer.run();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onReceive runs on the main thread and only queues work. Any action not matched, or an add or
     * remove without "id", is dropped.
     */
    private BroadcastReceiver mGeofenceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_GEOFENCES.equals(intent.getAction())) {
                List<FMGeofence> geofences = intent.getParcelableArrayListExtra("geofences");
                geofenceTaskExecutor.execute(new GeofenceUpdateTask(geofences));
            } else if (REMOVE_GEOFENCES.equals(intent.getAction())) {
                geofenceTaskExecutor.execute(new GeofenceRemoveTask());
            } else if (ADD_SINGLE_GEOFENCE.equals(intent.getAction()) && intent.hasExtra("id")) {
                Geofence geofence = new Geofence();
                geofence.id = intent.getStringExtra("id");
                // The fence id is used as the Location's provider label. Missing coordinates
                // default to 0, and a missing radius defaults to 1 metre.
                geofence.location = new Location(geofence.id);
                geofence.location.setLatitude(intent.getDoubleExtra("latitude", 0));
                geofence.location.setLongitude(intent.getDoubleExtra("longitude", 0));
                geofence.radius = intent.getDoubleExtra("radius", 1);
                geofenceTaskExecutor.execute(new AddSingleGeofenceTask(geofence));
            } else if (REMOVE_SINGLE_GEOFENCE.equals(intent.getAction()) && intent.hasExtra("id")) {
                geofenceTaskExecutor.execute(new RemoveSingleGeofenceTask(intent.getStringExtra("id")));
            }
        }
    };

    @Override
    public void onDestroy() {
        if (geofenceTaskExecutor != null) {
            // shutdownNow interrupts running tasks and drops queued ones, so pending fence edits
            // or checks are discarded.
            geofenceTaskExecutor.shutdownNow();
        }
        serviceRunning = false;
        // In the listen phase only the sleep timer can be pending. Otherwise either timer may be
        // pending, so both are removed.
        if (listening) {
            listening = false;
            handler.removeCallbacks(sleepTimer);
        } else {
            handler.removeCallbacks(listenTimer);
            handler.removeCallbacks(sleepTimer);
        }
        // The receiver was registered in onCreate, whichever phase the service is in.
        unregisterReceiver(mGeofenceReceiver);
        if(locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    String defaultProvider = LocationManager.NETWORK_PROVIDER;
    String currentProvider;
    /**
     * Picks the best enabled provider with fine accuracy. If there is none, it falls back to the
     * network provider, or to the first listed provider when network does not exist. Updates are
     * requested only during the listen phase.
     */
    protected void updateLocationProvider() {
        if (locationManager == null || locationManager.getAllProviders() == null ||
                locationManager.getAllProviders().size() < 1) {
            return;
        }
        //grab default provider if possible
        if(!locationManager.getAllProviders().contains(defaultProvider)) {
            defaultProvider = locationManager.getAllProviders().get(0);
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        currentProvider = locationManager.getBestProvider(criteria, true);
        if(currentProvider == null) {
            currentProvider = defaultProvider;
        }
        //restart listener if we've already been listening
        if (listening && currentProvider != null) {
            // The distance is in metres and minTime in milliseconds; the default update interval
            // of 10 gives 10000 ms.
            float distance = getFloatValue(this, UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
            long minTime = getIntervalValue(this, UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
            // The permission check comes first, and SecurityException is still caught, since a
            // permission can be revoked between the check and the request.
            if(PermissionHandler.hasAnyPermission(this, new String [] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION})) {
                try {
                    locationManager.requestLocationUpdates(currentProvider, minTime, distance, locationListener);
                } catch(SecurityException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Sends the entered action on the application context from executor threads;
     * GeofenceTransitionsService handles it.
     */
    protected void onGeofenceEntered(Context context, String identifier) {
        Intent intent = new Intent();
        intent.setAction(ENTERED_GEOFENCE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", identifier);
        context.sendBroadcast(intent);
    }

    protected void onGeofenceExited(Context context, String identifier) {
        Intent intent = new Intent();
        intent.setAction(EXITED_GEOFENCE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", identifier);
        context.sendBroadcast(intent);
    }

    /**
     * Copies both lists under the lock and runs the distance checks and broadcasts without it. It
     * then takes the lock again to write the inside set back.
     */
    protected void handleLocationUpdate(Location location) {
        //check for current regions we care about
        List<Geofence> toCheck = new ArrayList<>();
        List<Geofence> currentTemp = new ArrayList<>();
        lock.lock();
        try {
            toCheck.addAll(geofenceList);
            currentTemp.addAll(currentFences);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
        for(Geofence geofence : toCheck) {
            // distanceTo returns metres and the boundary counts as inside. For radius 100, a
            // distance of exactly 100 sends entered, and 100.1 sends exited if the fence was
            // inside.
            if(location.distanceTo(geofence.location) <= geofence.radius) { //inside!
                if(!currentTemp.contains(geofence)) { //NEW entry...
                    onGeofenceEntered(getApplicationContext(), geofence.id);
                    currentTemp.add(geofence);
                }
            } else if(location.distanceTo(geofence.location) > geofence.radius) { //outside
                if(currentTemp.contains(geofence)) {
                    onGeofenceExited(getApplicationContext(), geofence.id);
                    currentTemp.remove(geofence);
                }
            }
        }

        lock.lock();
        try {
            //double check we're not out of sync
            Iterator<Geofence> iterator = currentTemp.iterator();
            // Rebuilds currentFences only from checked fences whose id is still in geofenceList. A
            // fence removed by another task while the check ran is therefore not put back.
            currentFences.clear();
            while(iterator.hasNext()) {
                Geofence next = iterator.next();
                if(!geofenceList.contains(next)) {
                    iterator.remove();
                } else {
                    currentFences.add(next);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }

    }

    /**
     * A fence whose id is already listed is ignored, so the stored entry keeps its old location
     * and radius.
     */
    protected void addSingleGeofence(Geofence geofence) {
        lock.lock();
        try {
            if(!geofenceList.contains(geofence)) {
                geofenceList.add(geofence);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Removes the first fence with this id from both lists. Ids are compared with equals, so a
     * fence whose id is null would throw here and be caught below.
     */
    protected void removeSingleGeofence(String id) {
        lock.lock();
        try {
            Iterator<Geofence> iterator = geofenceList.iterator();
            while(iterator.hasNext()) {
                Geofence next = iterator.next();
                if(next.id.equals(id)) {
                    iterator.remove();
                    Iterator<Geofence> currentIterator = currentFences.iterator();
                    while(currentIterator.hasNext()) {
                        Geofence current = currentIterator.next();
                        if(current.id.equals(id)) {
                            currentIterator.remove();
                            break;
                        }
                    }

                    break;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Builds the new list outside the lock, then swaps it in under the lock. Inside fences whose
     * ids survive stay inside, so they do not send entered again. Those with new coordinates are
     * judged again at the next check.
     */
    protected void updateGeofences(List<FMGeofence> geofenceData) {
        if(geofenceData == null || geofenceData.size() < 0) {
            return;
        }

        List<Geofence> translation = new ArrayList<>();
        for(FMGeofence fenceInfo : geofenceData) {
            Geofence tempFence = new Geofence();
            tempFence.id = fenceInfo.getFenceId();
            tempFence.location = new Location(fenceInfo.getName());
            tempFence.location.setLatitude(fenceInfo.getLatitude());
            tempFence.location.setLongitude(fenceInfo.getLongitude());
            tempFence.radius = fenceInfo.getRadius();
            translation.add(tempFence);
        }
        lock.lock();
        try {
            geofenceList = translation;
            Iterator<Geofence> iterator = currentFences.iterator();
            while(iterator.hasNext()) {
                Geofence next = iterator.next();
                if(!geofenceList.contains(next)) {
                    iterator.remove();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Clears both lists without any exited broadcasts. The next listen phase then finds no fences
     * and requests no updates.
     */
    protected void removeGeofences() {
        lock.lock();
        try {
            geofenceList.clear();
            currentFences.clear();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
    }

    //single geofence entry, compared by id
    public static class Geofence {
        /**
         * Equality uses only the id, so contains and remove match a fence with the same id even
         * when its location or radius differ.
         */
        public String id;
        public Location location;
        public double radius;

        @Override
        public boolean equals(Object o) {
            if (o instanceof Geofence && this.id.equals(((Geofence)o).id)) {
                return true;
            }
            return false;
        }
    }

    //listener for location updates
    boolean listening = false;
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if(location == null) {
                return;
            }
            //grab new update information
            currentLocation = location;

            geofenceTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleLocationUpdate(currentLocation);
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Switches only when the newly enabled provider is now the best enabled fine-accuracy
            // one. Updates are removed before they are requested again on it.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String preferredProvider = locationManager.getBestProvider(criteria, true);
            //update location provider if we get a better one
            if(provider.equals(preferredProvider)) {
                currentProvider = provider;
                if(listening) {
                    locationManager.removeUpdates(locationListener);
                    float distance = getFloatValue(GeofenceService.this, UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
                    long minTime = getIntervalValue(GeofenceService.this, UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
                    if(PermissionHandler.hasAnyPermission(GeofenceService.this,
                            new String [] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION})) {
                        try {
                            locationManager.requestLocationUpdates(currentProvider, minTime, distance, locationListener);
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            //set to a default provider if current goes down
            if(provider.equals(currentProvider)) {
                updateLocationProvider();
            }
        }
    };

    /**
     * The listen phase starts updates only when fences exist, but it always schedules the sleep
     * phase. With the defaults, that is 60 s of listening and then 1800 s of sleep.
     */
    class UpdateListenTimer implements Runnable {

        @Override
        public void run() {
            if(geofenceList != null && geofenceList.size() > 0) {
                listening = true;
                updateLocationProvider();
            }
            handler.postDelayed(sleepTimer, getIntervalValue(GeofenceService.this, SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL));
        }
    }

    /**
     * Stops updates only if the listen phase had started them, then schedules the next listen
     * phase after the sleep interval.
     */
    class UpdateSleepTimer implements Runnable {

        @Override
        public void run() {
            if(listening) {
                listening = false;
                locationManager.removeUpdates(locationListener);
            }
            handler.postDelayed(listenTimer, getIntervalValue(GeofenceService.this, SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL));
        }
    }

    /**
     * Turns stored seconds into milliseconds and cuts off the fraction: 0.5 becomes 500, and
     * 0.0004 becomes 0.
     */
    public static long getIntervalValue(Context context, String key, float defaultValue) {
        return (long)(context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE).
                getFloat(key, defaultValue) * 1000);
    }

    /**
     * Returns the stored value unscaled; this is used for the update distance in metres.
     */
    public static float getFloatValue(Context context, String key, float defaultValue) {
        return context.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE).getFloat(key, defaultValue);
    }
}
