/*
 * Turns geofence transitions into GeofenceManager enter and exit calls keyed by fence id.
 * ENTERED_GEOFENCE and EXITED_GEOFENCE broadcasts carry the id directly. Any other intent is
 * parsed as a Play services GeofencingEvent.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionsService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The service used below Android M broadcasts its transitions with the fence id
        if (GeofenceService.ENTERED_GEOFENCE.equals(intent.getAction())) {
            GeofenceManager.onEnterGeofence(context, intent.getStringExtra("id"));
            return;
        } else if (GeofenceService.EXITED_GEOFENCE.equals(intent.getAction())) {
            GeofenceManager.onExitGeofence(context, intent.getStringExtra("id"));
            return;
        }
        // An intent that is not one of the two own actions is treated as a Play services event. On
        // error, it is logged and dropped.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e("Geofence", "Geofence service intent error.");
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only enter and exit are forwarded. A dwell or other transition is logged as unsupported.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // One event can list several fences, and each gets the same transition with its
            // request id as the fence id.
            for (Geofence geofence : triggeringGeofences){
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    GeofenceManager.onEnterGeofence(context, geofence.getRequestId());
                } else {
                    GeofenceManager.onExitGeofence(context, geofence.getRequestId());
                }
            }
        }
        else {
            Log.e("Geofence", "Unsupported Transition");
        }
    }

}
