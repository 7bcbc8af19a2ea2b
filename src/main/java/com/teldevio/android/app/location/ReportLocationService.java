/*
 * Reports the phone's presence to each hub whose stored location state is not yet saved.
 * startReportService starts it only when the database says an update is required. Each start posts
 * a message carrying its start ID to a handler on a private HandlerThread, where pending rows are
 * submitted over the API if the phone is online. The result decides whether the retry alarm is
 * cancelled or set for 2, and the start ID then goes to stopSelfResult. For each row, the hub's
 * location document decides whether to delete the row, re-register fences, send a presence update
 * or just mark the row saved.
 */
package com.teldevio.android.app.location;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.receivers.Alarm;
import com.wundasmart.app.R;

import data.LocationDatabase;
import app.geo.LocationHelper;
import app.util2.Logger;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportLocationService extends Service {

    /**
     * Looper of the handler thread made in onCreate; onDestroy quits it to end that thread.
     */
    private Looper looper;
    private ServiceHandler handler;

    /**
     * Partial wake lock taken in onCreate with a 10 second timeout, so it lapses by itself if
     * onDestroy never releases it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Opened in onCreate and closed in onDestroy; reportLocationChange writes each row's outcome
     * through it.
     */
    private LocationDatabase database;

    /**
     * The ANDROID_ID with a fixed prefix, used as this phone's uid in every location.cgi request
     * and in the XPath that finds its item.
     */
    private String deviceUid;

    /**
     * Only formats the change date in the log comment sent to the hub.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Static entry that lets package code run a submission pass on a given service instance.
     */
    static boolean sendPendingLocations(ReportLocationService service) throws ApiException {
        return service.submitUnsavedLocations();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler thread, one message at a time.
            synchronized (this) {
                Logger.debug("Location:RepLocSrv", "handleMessage: " + msg.arg1);
                try {
                    if (StringUtils.isOnline(ReportLocationService.this)) {
                        MyApp.getApiClient().setUpdatePending(true);
                        Logger.info(ReportLocationService.this, "Location:RepLocSrv", "Aktualizacja pozycji w centralce. Internet jest dostępny");
                        // True means every unsaved row was settled, so the alarm is cancelled;
                        // otherwise it is set for 2 so the rows are retried later.
                        if (sendPendingLocations(ReportLocationService.this)) {
                            Alarm.cancelAlarm(ReportLocationService.this);
                        } else {
                            Alarm.scheduleAlarm(ReportLocationService.this, 2);
                        }
                    } else {
                        Logger.info(ReportLocationService.this, "Location:RepLocSrv", "Wymagana aktualizacja pozycji w centralce ale brak internetu. Alarm na 2 minuty.");
                        Alarm.scheduleAlarm(ReportLocationService.this, 2);
                    }
                } catch (ApiException e) {
                    Logger.info(ReportLocationService.this, "Location:RepLocSrv", "Błąd: Code: " + e.errorCode + ", Text: " + e.localize(ReportLocationService.this) +
                            ", Internet: " + StringUtils.isOnline(ReportLocationService.this));

                    // Only this error code schedules a retry; other API errors leave the alarm as
                    // it was.
                    if (e.errorCode == 28673L) {
                        Alarm.scheduleAlarm(ReportLocationService.this, 2);
                    }
                } catch (Exception e) {
                    Logger.info(ReportLocationService.this, "Location:RepLocSrv", "Błąd: " + e.getMessage());
                }
                // stopSelfResult stops the service only if msg.arg1 is the latest start ID, so a
                // start that came in meanwhile keeps it alive for its own message.
                ReportLocationService.this.stopSelfResult(msg.arg1);
            }
        }
    }

    /**
     * Takes the v attribute of the second reg element, index 1, unescaped; called only when the
     * location document has no device_name.
     */
    private String fetchDeviceName(DeviceApi api) throws ApiException {
        Document document = api.fetchXml("getregister.cgi?device=0&device_location&device_name");
        return StringUtils.unescape(((Element)document.getElementsByTagName("reg").item(1)).getAttribute("v"));
    }

    private boolean submitUnsavedLocations() throws ApiException {
        SQLiteDatabase database = this.database.getReadableDatabase();

        // Rows with saved = 0 are those not yet confirmed to a hub.
        Cursor cursor = database.rawQuery("SELECT * FROM Location WHERE saved = 0;", null);
        // Starts true and turns false on any row whose report fails, so the pass returns true only
        // when every row is settled, or when there are no rows.
        boolean anyErrors = true;
        while (cursor.moveToNext()) {
            int deviceId = cursor.getInt(cursor.getColumnIndex("ID"));
            int attempt = cursor.getInt(cursor.getColumnIndex("attempt"));
            float radius = cursor.getFloat(cursor.getColumnIndex("radius"));
            Date changeDate = new Date();
            // The stored date is taken as epoch milliseconds.
            changeDate.setTime(cursor.getLong(cursor.getColumnIndex("date")));

            // Longitude comes before latitude here, matching reportLocationChange's parameter
            // order.
            if (!reportLocationChange(deviceId, cursor.getInt(cursor.getColumnIndex("state")) == 1,
                    radius, cursor.getDouble(cursor.getColumnIndex("longitude")), cursor.getDouble(cursor.getColumnIndex("latitude")),
                    attempt, changeDate)) {
                anyErrors = false;
            }
        }
        cursor.close();
        database.close();
        return anyErrors;
    }

    /**
     * Returns true when the row needs no more reporting: saved, deleted or given the hub's new
     * coordinates. On false the row stays unsaved until the attempt limit below is reached.
     */
    private boolean reportLocationChange(int deviceId, boolean state, float radius, double longitude, double latitude, int attempt, Date changeDate) {
        boolean submitted = false;

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        try {
            Logger.debug("Location:RepLocSrv", "Device ID: " + deviceId);
            final DeviceApi api = MyApp.appServices.createPresenter(deviceId);

            // The hub's location document holds the hub's name and location and the items the
            // XPath below matches.
            Document document = api.fetchXml("location.cgi?uid=" + deviceUid);
            Element location = (Element) document.getElementsByTagName("location").item(0);
            String deviceName = location.hasAttribute("device_name") ? StringUtils.unescape(location.getAttribute("device_name")) : "";
            LocationHelper deviceLocation = LocationHelper.parse(StringUtils.unescape(location.getAttribute("device_location")));

            // Selects the item with this phone's uid or marked current; any count other than
            // exactly one deletes the row as settled.
            NodeList list = (NodeList) xpath.evaluate("/location/item[@uid='" + deviceUid + "' or @current='1']",
                    document,
                    XPathConstants.NODESET);

            if (list.getLength() == 1) {
                Element item = (Element) list.item(0);

                Logger.debug("Location:RepLocSrv", "* Nazwa centralki: " + deviceName);
                Logger.debug("Location:RepLocSrv", "* Aktualny stan: " + item.getAttribute("presence").equals("1") + " a ma być: " + state);
                Logger.debug("Location:RepLocSrv", "* Odległość w bazie: " + item.getAttribute("dist") + " w hubie: " + radius);

                // Checks run in order: invalid hub location, hub moved, presence differs, presence
                // already matches.
                if (!deviceLocation.isValid()) { // Błędne dane lokalizacji centralki
                    Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Usuwam się. Wpis o lokalizacji centralki jest niepoprawny.");
                    database.deleteLocation(deviceId);
                    submitted = true;
                } else if (deviceLocation.hasMoved(latitude, longitude)) { // Urządzenie przenoszone względem miejsca aktualizacji
                    Logger.info(this, "Location:RepLocSrv", "Pozycja centralki została zmieniona. Rejestrujemy jeszcze raz okręgi.");
                    // Stores the hub's new coordinates with the same radius and state, and
                    // setLocation then rebuilds the fences around them.
                    GeofenceTransitionsIntentService.setLocation(this, deviceId, deviceLocation.getLatitude(), deviceLocation.getLongitude(), radius, state);
                    submitted = true;
                } else if (!(item.getAttribute("presence").equals("1") == state)) {
                    if (location.hasAttribute("device_name")) {
                        deviceName = StringUtils.unescape(location.getAttribute("device_name"));
                    } else {
                        deviceName = fetchDeviceName(api);
                    }

                    String comment = "Próba zgłoszenia zmiany. ID: " + deviceId +
                            "  State: " + state + ", Próba: " + attempt +
                            ", Promień: " + radius + ", Data zmiany: " + dateFormat.format(changeDate);
                    Logger.info(this, "Location:RepLocSrv", comment);

                    // The differing presence is sent with a log line made of this phone's uid, the
                    // client login and the attempt details.
                    document = api.fetchXml("location.cgi?update&uid=" + deviceUid + "&presence=" + (state ? "1" : "0") +
                            "&log=" + StringUtils.urlEncode(deviceUid + " / " + MyApp.getApiClient().getClientLogin() + " / " + comment));

                    Element root = document.getDocumentElement();
                    String status = root.getAttribute("status");
                    // Only status ok marks the row saved and shows an entered or exited notice;
                    // error_uid_not_found deletes the row, and any other status leaves it for a
                    // retry.
                    if (status.equals("ok")) {
                        Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Zgłoszenie poprawne");
                        database.markSaved(deviceId, state);

                        String title = getString(R.string.app_name);
                        String text;
                        if (state) {
                            text = getString(R.string.notification_entered_the_region, deviceName, radius);
                        } else {
                            text = getString(R.string.notification_exited_the_region, deviceName, radius);
                        }
                        // The notice ID is the hub's ID, so a later notice for the same hub
                        // replaces this one.
                        showNotification(deviceId, title, text);
                        submitted = true;
                    } else if (status.equals("error_uid_not_found")) {
                        Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Urządzenie nie obsługuje tego telefonu. Usuwam się.");
                        database.deleteLocation(deviceId);
                        submitted = true;
                    } else {
                        Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Inny błąd st = " + status);
                    }
                } else {
                    Logger.info(this, "Location:RepLocSrv", "Stan pokrywa się ze stanem w centralce, nie ma potrzeby aktualizować");
                    // The hub already agrees, so the row is marked saved without sending an
                    // update.
                    database.markSaved(deviceId, state);
                    submitted = true;
                }
            } else {
                // No single matching item for this phone, so the row is removed instead of
                // retried.
                database.deleteLocation(deviceId);
                submitted = true;
            }
        } catch (ApiException e) {
            // This error code deletes the row and counts as settled; other API errors fall through
            // to the attempt check.
            if (e.errorCode == 32769L) {
                submitted = true;
                Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Zmiana uprawnień usuwam się.");
                database.deleteLocation(deviceId);
            } else {
                Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Błąd api: " + e.localize(this));
            }
        } catch (Exception e) {
            Logger.info(this, "Location:RepLocSrv", "ID: " + deviceId + " - Błąd ogólny: " + e.getMessage());
            e.printStackTrace();
        }

        // A failed row is given up once the count from getAttempts reaches 10: a count of 10 marks
        // it saved with its current state so it is no longer selected, while 9 leaves it unsaved
        // for the next run.
        if (!submitted) {
            int maxAttempts = 10;
            int actualAttempts = database.getAttempts(deviceId);
            if (actualAttempts >= maxAttempts) {
                submitted = true;
                database.markSaved(deviceId, state);
                Logger.info(this, "Location:RepLocSrv", "Maksymalna ilość prób [" + maxAttempts + "] została osiągnięta. Nie będzie więcej zgłaszania");
            } else {
                Logger.info(this, "Location:RepLocSrv", "Nie udało się zgłosić zmiany, próba: " + actualAttempts + ", maksymalna ilość prób: " + maxAttempts);
            }
        }

        return submitted;
    }

    private void showNotification(int id, String title, String msg) {
        final String CHANNEL_ID = "CHANNEL_MAIN";

        // Auto-cancel removes the notice when tapped; the big text style shows the full message.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setSmallIcon(R.drawable.main_icon_white)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setTicker(title + " " + msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setAutoCancel(true);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(id, mBuilder.build());
    }

    public static void startReportService(final Context context) {
        Logger.debug("Location:RepLocSrv", "ReportLocationService.startReportService");
        // Skips the start when no update is required, so the service runs only with pending work.
        if (LocationDatabase.isUpdateRequired(context)) {
            final Intent intent = new Intent(context, ReportLocationService.class);
            // On Android 8 and later the start must be a foreground start, which onCreate answers
            // with startForeground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
                Logger.debug("Location:RepLocSrv", "Aktualizacja wymagana, uruchamiam service w tle.");
            } else {
                context.startService(intent);
                Logger.debug("Location:RepLocSrv", "Aktualizacja wymagana, uruchamiam service.");
            }
        } else {
            Logger.debug("Location:RepLocSrv", "Aktualizacja nie wymagana. Serwis nie uruchomiony.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // -1 is no hub's id, so the notices showNotification posts under a hub's id stay apart.
            startForeground(-1, StringUtils.createNotification(this, "Report location"));
        }

        Logger.debug("Location:RepLocSrv", "onCreate()");
        database = new LocationDatabase(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Location:RepLocSrv");
        wakeLock.acquire(10000);

        deviceUid = "0000000000000000" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // A private thread keeps network and database work off the main thread; onStartCommand
        // posts to its handler.
        HandlerThread thread = new HandlerThread("MyThread");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        Logger.debug("Location:RepLocSrv", "Internet: " + StringUtils.isOnline(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("Location:RepLocSrv", "onDestroy()");
        // Ends the handler thread; messages still queued are dropped.
        looper.quit();
        database.close();
        try {
            // The timed lock may have lapsed already, so it is released only while still held.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("Location:RepLocSrv", "onStartCommand: " + startId);

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        // A sticky restart delivers a null intent; the message then carries only the start ID.
        if (intent != null) {
            msg.setData(intent.getExtras());
        }
        handler.sendMessage(msg);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

}
