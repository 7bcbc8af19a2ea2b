/*
 * Handles geofence transition broadcasts from Play services location. Each triggering geofence's
 * request ID is taken as a Location row ID, and that row's state is set to true on enter or dwell
 * and to false otherwise. The report service is then asked to push the pending changes.
 * createPendingIntent builds the PendingIntent that registration hands to the geofencing client.
 */
package com.teldevio.android.app.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import data.LocationDatabase;
import app.util2.Logger;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    // Aktywowane przez okrąg, uruchamia ReportLocationService
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Location:GeofenceBroadcastReceiver", "onReceive: " + intent.getAction());
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event has no usable transition or fences, so nothing is written and the
        // report service is not started.
        if (geofencingEvent.hasError()) {
            Logger.debug("Location:GeofenceBroadcastReceiver", "Error code: " + geofencingEvent.getErrorCode());
            return;
        }

        // Pobiera typ zdarzenia, weszliśmy w obręb czy wyszliśmy
        LocationDatabase database = new LocationDatabase(context);
        int transition = geofencingEvent.getGeofenceTransition();

        // Only enter and dwell count as inside; exit, or any other value, stores false.
        boolean action = false;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            action = true;
        }

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        Logger.debug("Location:GeofenceBroadcastReceiver", "triggeringGeofences == null: " + (triggeringGeofences == null));
        if (triggeringGeofences != null) {
            for (int i = 0; i < triggeringGeofences.size(); i++) {
                // Request IDs must be decimal integers; registration sets them from the Location
                // ID column, e.g. "7" updates row 7.
                int id = Integer.parseInt(triggeringGeofences.get(i).getRequestId());
                Logger.debug("Location:GeofenceBroadcastReceiver", "Geofence dla id: " + id + ", akcja: " + action + ", typ: " + geofencingEvent.getGeofenceTransition());
                database.updateState(id, action);
            }
        }
        database.close();
        ReportLocationService.startReportService(context);
    }

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        intent.setAction("com.teldevio.android.app.location.LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES");
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call,
            // so removeGeofences matches fences added earlier; from Android 12 the intent must be
            // mutable so the system can fill in the event extras.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
