/*
 * Keeps one circular geofence registered with Play services for each stored location, doing the
 * work on an IntentService worker thread. setLocation and removeLocation change the Location table
 * and then call startRegistration, which starts this service with the register action. onCreate
 * enters the foreground and creates the client before onHandleIntent rebuilds the whole fence set
 * from the table. Fences tied to the receiver's PendingIntent are removed first, then the new list
 * is added, and each outcome is logged; a success or error broadcast announces the result of
 * adding.
 */
package com.teldevio.android.app.location;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.wundasmart.app.R;

import data.LocationDatabase;
import app.util2.Logger;
import app.util2.StringUtils;

import java.util.ArrayList;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Created in onCreate, which runs before any onHandleIntent, so registration can use it.
     */
    private GeofencingClient geofencingClient;

    public GeofenceTransitionsIntentService() {
        // Name of the worker thread.
        super("Location:Geofence");
    }

    // Geofence events

    private void logRemoveError(Exception e) {
        Logger.info(this, "Location:Geofence", "Usuwanie starych geofence. Błąd: " + e.getMessage());
    }

    private void onOldGeofencesRemoved(Void aVoid) {
        Logger.info(this, "Location:Geofence", "Usuwanie starych geofence. Success.");
    }

    private void onGeofencesRegistered(Void aVoid) {
        Logger.info(this, "Location:Geofence", "Rejestracja nowych geofence. Success.");
        // Components listening for this action learn that the new fences were accepted.
        Intent broadcastIntent = new Intent("com.wundasmart.app.location.INTENT_REGISTER_GEO_SUCCESS");
        sendBroadcast(broadcastIntent);
    }

    private void onRegisterError(Exception e) {
        e.printStackTrace();
        Logger.info(this, "Location:Geofence", "Rejestracja nowych geofence. błąd: " + e.getMessage());
        Intent broadcastIntent = new Intent("com.wundasmart.app.location.INTENT_REGISTER_GEO_ERROR");
        sendBroadcast(broadcastIntent);
    }

    private void registerGeoFences2() {
        Logger.info(this, "Location:Geofence", "registerGeoFences()");

        // Checked again on the worker because the permission can be revoked after
        // startRegistration, and the geofencing calls need it.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("Location:Geofence", "Brak uprawień do lokalizacji, niezarejestrowano geofences");
            return;
        }

        ArrayList<Geofence> mGeofenceList = new ArrayList<>();
        SQLiteDatabase database = new LocationDatabase(this).getReadableDatabase();

        // The getters below rely on this column order: 0 ID, 1 latitude, 2 longitude, 3 radius.
        Cursor cursor = database.rawQuery("SELECT ID,latitude,longitude,radius FROM Location", null);
        while (cursor.moveToNext()) {
            // * ID id, String requestId, double latitude, double longitude, float radius,

            if (cursor.getFloat(3) > 0) {
                Logger.info(this, "Location:Geofence", "Rejestracja geofence. Mid: " + cursor.getString(0) +
                        ", x,y: " + cursor.getDouble(1) + "," + cursor.getDouble(2) + "  odległość: " + cursor.getFloat(3));

                // The request ID is the row ID as text, which the receiver parses back to an int;
                // fences never expire and watch only enter and exit, so dwell is not requested.
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(cursor.getString(0))
                        .setCircularRegion(cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }

        }
        cursor.close();
        database.close();

        // The same PendingIntent is used to remove and to add, so removal drops every fence added
        // by earlier runs.
        PendingIntent mGeofencePendingIntent = GeofenceBroadcastReceiver.createPendingIntent(this);

        // Both calls are asynchronous; adding is issued right after removal without waiting on its
        // result.
        geofencingClient.removeGeofences(mGeofencePendingIntent)
                .addOnFailureListener(e -> logRemoveError(e))
                .addOnSuccessListener(aVoid -> onOldGeofencesRemoved(aVoid));

        // With no row of positive radius only the removal runs, which clears all fences, e.g.
        // after the last location is deleted.
        if (mGeofenceList.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // Initial triggers make Play services report enter or exit for the current position at
            // once, so state is set without waiting for a crossing.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
            builder.addGeofences(mGeofenceList);

            geofencingClient.addGeofences(builder.build(), mGeofencePendingIntent)
                    .addOnSuccessListener(aVoid -> onGeofencesRegistered(aVoid))
                    .addOnFailureListener(e -> onRegisterError(e));
        }
    }

    public static void startRegistration(Context context) {

        // Without permission it returns silently, so callers need no check of their own and no
        // service is started.
        int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent detector = new Intent(context, GeofenceTransitionsIntentService.class);
        detector.setAction("com.wundasmart.app.location.ACTION_REGISTER");

        // On Android 8 and later a background start must use startForegroundService, which
        // onCreate answers with startForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(detector);
        } else {
            context.startService(detector);
        }
    }

    /**
     * Deletes the row and then re-registers the full set, so the deleted location's fence goes
     * away.
     */
    public static void removeLocation(Context context, int ID) {
        Logger.debug("Location:Geofence", "remove_lcoation");

        LocationDatabase mDb = new LocationDatabase(context);
        mDb.deleteLocation(ID);
        mDb.close();

        GeofenceTransitionsIntentService.startRegistration(context);
    }

    /**
     * Saves the location with its state and then re-registers all fences so the new circle takes
     * effect.
     */
    public static void setLocation(Context context, int ID, double latitude, double longitude, float radius, boolean state) {
        Logger.debug("Location:Geofence", "set_location");

        LocationDatabase mDb = new LocationDatabase(context);
        mDb.saveLocation(ID, latitude, longitude, radius, state);
        mDb.close();

        GeofenceTransitionsIntentService.startRegistration(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(2, StringUtils.createNotification(this, getString(R.string.notification_geofence_registering)));
        }
        geofencingClient = LocationServices.getGeofencingClient(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("Location:Geofence", "GeofenceTransitionsIntentService.onHandleIntent " + intent.getAction());
        // Intents with no action or another action are ignored.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.wundasmart.app.location.ACTION_REGISTER")) {
                Logger.info(this, "Location:Geofence", "intent registerGeoFences");
                registerGeoFences2();
            }
        }
    }
}
