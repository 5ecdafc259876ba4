/*
 * Runs as a periodic scheduled job that takes one location fix and fires enter and exit events for
 * stored geofences. scheduleJob registers the job under JOB_ID unless one is already pending.
 * onStartJob loads the fences, then updateLocationProvider chooses a provider and requests
 * updates. The first fix stops updates and reaches handleLocationUpdate, which compares distances
 * with radii against currentFences, reports the transitions, saves the new membership and ends the
 * job. lock guards geofenceList and currentFences, which updateGeofences and handleLocationUpdate
 * both read and replace.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class GeofenceJobService extends JobService {
    /**
     * The same id is used to schedule the job and to find it among pending jobs.
     */
    protected static final int JOB_ID = 0;

    private final ReentrantLock lock = new ReentrantLock();

    protected LocationManager locationManager;
    String currentProvider;
    /**
     * Used only when no enabled provider meets the fine-accuracy criteria; replaced by the first
     * listed provider if the device lacks it.
     */
    String defaultProvider = LocationManager.NETWORK_PROVIDER;

    protected Location currentLocation;
    protected List<GeofenceService.Geofence> geofenceList;
    /**
     * Fences the device was inside at the last handled fix; a fence leaves it on exit or when it
     * is no longer in geofenceList.
     */
    protected List<GeofenceService.Geofence> currentFences = new ArrayList<GeofenceService.Geofence>();

    protected SQLiteDatabase database;
    
    /**
     * Kept so jobFinished can be called later from listener callbacks, after onStartJob has
     * returned.
     */
    JobParameters jobParameters = null;

    LocationListener locationListener = new LocationListener() {

        // Updates are removed on the first non-null fix, so each run handles one location and then
        // ends.
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            currentLocation = location;
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            handleLocationUpdate(currentLocation);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Switches only when the newly enabled provider is the best enabled fine-accuracy one,
        // dropping the old request before asking the new provider.
        public void onProviderEnabled(String provider) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            if (provider.equals(locationManager.getBestProvider(criteria, true))) {
                currentProvider = provider;
                locationManager.removeUpdates(locationListener);

                float updateDistance = GeofenceService.getFloatValue(GeofenceJobService.this, GeofenceService.UPDATE_DISTANCE, GeofenceService.DEFAULT_UPDATE_DISTANCE);
                long updateInterval = GeofenceService.getIntervalValue(GeofenceJobService.this, GeofenceService.UPDATE_INTERVAL, GeofenceService.DEFAULT_UPDATE_INTERVAL);

                if (PermissionHandler.hasAnyPermission(GeofenceJobService.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})){
                	try {
                        locationManager.requestLocationUpdates(currentProvider, updateInterval, updateDistance, locationListener);
                    } catch (SecurityException e) {
                    	e.printStackTrace();
                    }
                }
                
            }
        }

        // Only the disabling of the provider in use triggers a new choice; other providers are
        // ignored.
        public void onProviderDisabled(String provider) {
            if (provider.equals(currentProvider)) {
                updateLocationProvider();
            }
        }
    };
    
    public static boolean isJobServiceOn( Context context ) {
        boolean hasBeenScheduled = false;

        JobScheduler scheduler = context.getSystemService( JobScheduler.class );
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobs) {
            if (jobInfo.getId() == JOB_ID) {
                hasBeenScheduled = true;
                break;
            }
        }

        return hasBeenScheduled;
    }
    
    /**
     * SLEEP_INTERVAL is stored in seconds and multiplied by 1000 because setPeriodic takes
     * milliseconds. A pending job is left untouched, so a changed interval only applies once that
     * job is gone. Failures are printed, not thrown.
     */
    public static void scheduleJob(Context context) {
        
        if (isJobServiceOn(context))
            return;
        
        try {
            SharedPreferences settings = context.getSharedPreferences(GeofenceService.GEOFENCE_PREFS, Context.MODE_PRIVATE);
            float interval = settings.getFloat(GeofenceService.SLEEP_INTERVAL, GeofenceService.DEFAULT_SLEEP_INTERVAL) * 1000;    //default 30 minutes
            long sleepInterval = (long) interval;
    
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, GeofenceJobService.class.getName()));
            builder.setRequiresDeviceIdle(false);
            builder.setPeriodic(sleepInterval);
            // A persisted job stays scheduled across device reboots.
            builder.setPersisted(true);
            JobInfo jobInfo = builder.build();
            context.getSystemService(JobScheduler.class).schedule(jobInfo);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returning true tells the system the work continues after this method returns until
     * jobFinished is called; with no abbreviation or no geofences table there is nothing to check,
     * so false ends the run at once.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        if (SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0 &&
                FMDatabase.hasTable(this, "geofences")) {

            updateGeofences(GeofenceManager.getAllGeofences(this, false)); //load existing geofences
            updateLocationProvider();
            
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Stops location updates so no callback arrives after the system cancels the run; returning
     * true asks the system to retry the job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        return true;
    }

    /**
     * The new list is built outside the lock and swapped in under it, then currentFences is pruned
     * of fences no longer in the list so no exit is reported for them. Each Location carries the
     * fence name as its provider string. A null list leaves everything unchanged.
     */
    protected void updateGeofences(List<FMGeofence> newFences) {

        if (newFences != null && newFences.size() >= 0) {
            List<GeofenceService.Geofence> tmpList = new ArrayList<GeofenceService.Geofence>();
            for (FMGeofence geofenceModel : newFences) {
                GeofenceService.Geofence g = new GeofenceService.Geofence();
                g.id = geofenceModel.getFenceId();
                g.location = new Location(geofenceModel.getName());
                g.location.setLatitude(geofenceModel.getLatitude());
                g.location.setLongitude(geofenceModel.getLongitude());
                g.radius = geofenceModel.getRadius();
                tmpList.add(g);
            }
            lock.lock();
            try {
                geofenceList = tmpList;

                Iterator<GeofenceService.Geofence> iterator = currentFences.iterator();
                while (iterator.hasNext()) {
                    GeofenceService.Geofence g = iterator.next();
                    if (!geofenceList.contains(g)) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Each path that cannot start location updates calls jobFinished with false so the run still
     * ends. The provider is the best enabled fine-accuracy one, else defaultProvider.
     */
    protected void updateLocationProvider() {
        locationManager = ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));

        if (locationManager == null || locationManager.getAllProviders() == null || locationManager.getAllProviders().size() < 1) {
            jobFinished(jobParameters, false);
            return;
        }
        
        if (!locationManager.getAllProviders().contains(defaultProvider)) {
            defaultProvider = locationManager.getAllProviders().get(0);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        currentProvider = locationManager.getBestProvider(criteria, true);
        
        if (currentProvider == null)
            currentProvider = defaultProvider;

        if (currentProvider != null) {
            float updateDistance = GeofenceService.getFloatValue(GeofenceJobService.this, GeofenceService.UPDATE_DISTANCE, GeofenceService.DEFAULT_UPDATE_DISTANCE);
            long updateInterval = GeofenceService.getIntervalValue(GeofenceJobService.this, GeofenceService.UPDATE_INTERVAL, GeofenceService.DEFAULT_UPDATE_INTERVAL);

            if (PermissionHandler.hasAnyPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})){

	            try {
	            	locationManager.requestLocationUpdates(currentProvider, updateInterval, updateDistance, locationListener);
	            } catch (SecurityException e) {
	            	e.printStackTrace();
		            jobFinished(jobParameters, false);
	            }

            } else {
                // Without a location permission no fix comes, so the job ends here.
                jobFinished(jobParameters, false);
            }
        }
        else {
            jobFinished(jobParameters, false);
        }
    }

    /**
     * Copies both lists under the lock and checks them outside it, so enter and exit callbacks run
     * without holding the lock. A fence with radius 100 at distance 80 that was not in priorFences
     * fires enter; at distance 120 while in priorFences it fires exit. A distance equal to the
     * radius counts as inside.
     */
    protected void handleLocationUpdate(Location location) {

        List<GeofenceService.Geofence> tmpGeofenceList = new ArrayList<GeofenceService.Geofence>();
        List<GeofenceService.Geofence> priorFences = new ArrayList<GeofenceService.Geofence>();

        lock.lock();
        try {
            tmpGeofenceList.addAll(geofenceList);
            priorFences.addAll(currentFences);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        for (GeofenceService.Geofence geofence : tmpGeofenceList) {
            if (location.distanceTo(geofence.location) <= geofence.radius
                    && !priorFences.contains(geofence)) {
                GeofenceManager.onEnterGeofence(getApplicationContext(), geofence.id);
                priorFences.add(geofence);
            } else if (location.distanceTo(geofence.location) > geofence.radius
                    && priorFences.contains(geofence)) {
                GeofenceManager.onExitGeofence(getApplicationContext(), geofence.id);
                priorFences.remove(geofence);
            }
        }

        // geofenceList may have been replaced since the copy, so fences no longer in it are
        // dropped before currentFences is rebuilt.
        lock.lock();
        try {
            Iterator<GeofenceService.Geofence> iter = priorFences.iterator();
            currentFences.clear();

            while (iter.hasNext()) {
                GeofenceService.Geofence geofence = iter.next();
                if (!geofenceList.contains(geofence))
                    iter.remove();
                else
                    currentFences.add(geofence);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        
        // Ends this run without asking for a retry; the periodic schedule still starts the next
        // one.
        jobFinished(jobParameters, false);
    }

}
