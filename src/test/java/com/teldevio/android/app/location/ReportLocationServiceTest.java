package com.teldevio.android.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;

import app.geo.LocationHelper;
import app.room.RoomsHost;
import data.LocationDatabase;
import host.AppHost;
import hub.HubStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * Presence reporting: a geofence transition (GeofenceBroadcastReceiver) is sent to the hub by
 * ReportLocationService, retried by alarm; GeofenceTransitionsIntentService keeps the fences.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportLocationServiceTest {

    private static final double LAT = 51.5, LON = -0.12;
    private RoomsHost phone;
    private final Application app = AppHost.app();
    private String uid;
    private ReportLocationService service;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
        phone.login();
        uid = "0000000000000000" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        service = phone.host.provideService(ReportLocationService.class);
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Play services tells the app the phone entered the fences of these systems. */
    private void enter(int... systems) throws Exception {
        ArrayList<byte[]> fences = new ArrayList<>();
        for (int id : systems) {
            Parcel p = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(Integer.toString(id)).setCircularRegion(LAT, LON, 200)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(p, 0);
            fences.add(p.marshall());
            p.recycle();
        }
        GeofenceBroadcastReceiver.createPendingIntent(app).send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
    }

    private Element phoneOnHub(DeviceApi hub) throws Exception {
        return (Element) hub.fetchXml("location.cgi?uid=" + uid).getElementsByTagName("item").item(0);
    }

    private String row(int id) {
        LocationDatabase database = new LocationDatabase(app);
        Cursor c = database.getReadableDatabase().rawQuery("SELECT latitude, state, saved, attempt FROM Location WHERE ID = ?", new String[] {"" + id});
        String row = c.moveToFirst() ? c.getDouble(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) : null;
        c.close();
        database.close();
        return row;
    }

    @Test
    public void enteringTheFenceSetsPresenceOnTheHub() throws Exception {
        DeviceApi hub = MyApp.appServices.createPresenter(AppHost.SYSTEM_ID);
        hub.fetchXml("location.cgi?register&uid=" + uid + "&name=Phone&dist=200&presence=0");
        phone.host.hub.setValue(0, "device_location", LocationHelper.encode(LAT, LON));
        GeofenceTransitionsIntentService.setLocation(app, AppHost.SYSTEM_ID, LAT, LON, 200f, false);

        enter(AppHost.SYSTEM_ID);
        phone.host.runUntil(() -> !LocationDatabase.isUpdateRequired(app), 10000);
        assertEquals("1", phoneOnHub(hub).getAttribute("presence"));
        assertEquals("51.5,1,1,0", row(AppHost.SYSTEM_ID));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("You are near Home (within 200 m)",
                shadowOf(notifications).getNotification(AppHost.SYSTEM_ID).extras.getString("android.text"));
    }

    @Test
    public void theNoticeForSystemOneStaysWhenTheServiceEnds() throws Exception {
        HubStub first = new HubStub(AppHost.SEED);
        first.start();
        phone.host.cloud.addSystem(1, AppHost.LOGIN, first, AppHost.SEED);
        first.setValue(0, "device_location", LocationHelper.encode(LAT, LON));
        MyApp.appServices.createPresenter(1).fetchXml("location.cgi?register&uid=" + uid + "&name=Phone&dist=200&presence=0");
        GeofenceTransitionsIntentService.setLocation(app, 1, LAT, LON, 200f, false);

        enter(1);
        phone.host.runUntil(() -> !LocationDatabase.isUpdateRequired(app), 10000);
        service.onDestroy();
        first.stop();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("You are near Home (within 200 m)",
                shadowOf(notifications).getNotification(1).extras.getString("android.text"));
    }

    @Test
    public void unreachableHubIsRetriedByAlarmUpToTheTenthTry() throws Exception {
        HubStub gone = new HubStub(AppHost.SEED);
        gone.start();
        phone.host.cloud.addSystem(1002, AppHost.LOGIN, gone, AppHost.SEED);
        gone.stop();
        GeofenceTransitionsIntentService.setLocation(app, 1002, LAT, LON, 200f, false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        enter(1002);
        phone.host.runUntil(() -> alarms.peekNextScheduledAlarm() != null, 10000);
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
        assertEquals("51.5,1,0,1", row(1002));

        LocationDatabase database = new LocationDatabase(app);
        for (int i = 1; i < 9; i++)
            database.getAttempts(1002);
        database.close();
        alarms.peekNextScheduledAlarm().operation.send();
        phone.host.runUntil(() -> !LocationDatabase.isUpdateRequired(app), 10000);
        assertEquals("51.5,1,1,10", row(1002));
        phone.host.runUntil(() -> alarms.peekNextScheduledAlarm() == null, 5000);
    }

    @Test
    public void movedHubRegistersTheFenceAgainAndRemovedOnesAreDropped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.host.hub.setValue(0, "device_location", LocationHelper.encode(LAT + 0.01, LON));
        DeviceApi hub = MyApp.appServices.createPresenter(AppHost.SYSTEM_ID);
        hub.fetchXml("location.cgi?register&uid=" + uid + "&name=Phone&dist=200&presence=0");
        GeofenceTransitionsIntentService.setLocation(app, AppHost.SYSTEM_ID, LAT, LON, 200f, false);
        assertEquals("com.wundasmart.app.location.ACTION_REGISTER", shadowOf(app).getNextStartedService().getAction());

        enter(AppHost.SYSTEM_ID);
        phone.host.runUntil(() -> !LocationDatabase.isUpdateRequired(app), 10000);
        assertEquals("51.51,1,1,0", row(AppHost.SYSTEM_ID));
        assertEquals("0", phoneOnHub(hub).getAttribute("presence"));

        GeofenceTransitionsIntentService.removeLocation(app, AppHost.SYSTEM_ID);
        assertNull(row(AppHost.SYSTEM_ID));
        Intent register;
        while ((register = shadowOf(app).getNextStartedService()) != null)
            assertEquals("com.wundasmart.app.location.ACTION_REGISTER", register.getAction());
    }
}
