package com.teldevio.android.app.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.device.DeviceItem;
import app.util2.Logger;
import app.util2.StringUtils;
import com.teldevio.android.app.MyApp;

/**
 * Started service that runs a polling loop on its own thread. The loop connects to deviceItem,
 * then repeatedly refreshes the connection and reports results through app-wide broadcasts.
 */
public class DeviceService extends Service implements Runnable {

    private final IBinder binder = new LocalBinder();
    private SharedPreferences preferences;

    private Thread thread;
    private long threadStartTime;
    private final Object lock = new Object();

    private final DeviceFinder apiClient = new DeviceFinder();

    private DeviceItem deviceItem = null;

    public interface PollTask {
        void performWork();

        int getDelay();
    }

    /**
     * When set, this replaces the default connectToDevice() refresh and, if getDelay() is
     * positive, the default wait.
     */
    public PollTask callback;

    /**
     * Wait used only for remote connections. A non-positive value falls back to 30000 ms. Local
     * connections always use 2000 ms.
     */
    public int pollIntervalMs = 30000;

    /**
     * Device info received from Intent.
     */
    static public final String INTENT_EXTRA_DEVICE_LIST_ITEM = "com.teldevio.android.app.api.DeviceListItem";
    static public final String EXTRA_DEVICE_CLEAN_CONNECT = "com.teldevio.android.app.api.DeviceService.EXTRA_DEVICE_CLEAN_CONNECT";


    public class LocalBinder extends Binder {
        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    /**
     * Hands the device to onStartCommand() through the intent. The action string must equal the
     * one checked there, or the device is ignored. Failures, including a null pDeviceItem during
     * logging, are only logged.
     */
    public static void start3(Context pContext, DeviceItem pDeviceItem, boolean cleanConnect) {
        try {
            final Intent intent = new Intent(pContext, DeviceService.class);
            intent.putExtra(INTENT_EXTRA_DEVICE_LIST_ITEM, pDeviceItem);
            intent.putExtra(EXTRA_DEVICE_CLEAN_CONNECT, cleanConnect);
            intent.setAction("com.wundasmart.app.ACTION_INIT");
            pContext.startService(intent);
            Logger.debug("DeviceService", "Init service: ID: " + pDeviceItem.id + ", IP: " + pDeviceItem.ip);
        } catch (Exception e) {
            Logger.error("DeviceService", "initServiceError", e);
        }
    }

    private boolean connectToDevice() {
        try {
            MyApp.getApiConfig().syncValues(false);
            MyApp.getApiConfig().initStore(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updateLocalIp() {
        DeviceFinder.DeviceInfo deviceInfo = apiClient.findDeviceByKey(deviceItem.textId);
        if (deviceInfo != null && MyApp.getApiConfig() != null) {
            MyApp.getApiConfig().switchToLocal(deviceInfo.ip);
        }
    }

    /**
     * Sleeps up to delay ms, or less if notified by the update broadcast or stopThread(). An
     * interrupt is swallowed, so the loop continues.
     */
    private void waitForSignal(int delay) {
        synchronized (lock) {
            try {
                lock.wait(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wakes the polling thread early so the next iteration runs right away instead of
            // waiting out its delay.
            synchronized (lock) {
                lock.notify();
            }
            Logger.debug("DeviceService", "Update data now !");
        }
    };

    public static void sendUpdateBroadcast(Context _context) {
        Intent intent = new Intent("com.wundasmart.app.ACTION_UPDATE");
        _context.sendBroadcast(intent);
    }


    public DeviceApi getConnection() {
        return MyApp.getApiConfig();
    }

    public void startThread() {
        Logger.debug("DeviceService", "Start thread");
        // Stamps this run. run() loops only while this stamp is unchanged and non-zero, so a later
        // startThread() or stopThread() ends an older thread at its next check. Several starts in
        // the same nanosecond would share a stamp.
        threadStartTime = System.nanoTime();
        thread = new Thread(this);
        thread.start();
    }

    public void stopThread() {
        Logger.debug("DeviceService", "Stop thread");
        // Zero is the stop marker. notifyAll() wakes a thread blocked in waitForSignal() so it
        // sees the marker without waiting out its delay.
        threadStartTime = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wundasmart.app.ACTION_UPDATE");
        registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose("DeviceService", "onDestroy()");
        unregisterReceiver(updateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents redelivered after a restart, or ones without action or extras, leave the current
        // deviceItem untouched.
        if(intent == null || intent.getAction() == null || intent.getExtras() == null) {
            return START_STICKY;
        }
        Logger.verbose("DeviceService", "onStartCommand(), id: " + (deviceItem == null ? "null" : deviceItem.id));
        // Any intent with an action clears the device. Only the init action sets a new one.
        deviceItem = null;
        String action = intent.getAction();
        if(action.equals("com.wundasmart.app.ACTION_INIT")) {
            deviceItem = (DeviceItem)intent.getExtras().getParcelable(INTENT_EXTRA_DEVICE_LIST_ITEM);
            if(intent.getExtras().getBoolean(EXTRA_DEVICE_CLEAN_CONNECT)) {
                MyApp.appServices.clearDevices();
            }
            Logger.verbose("DeviceService", "onStartCommand()");
        }

        return START_STICKY;
    }

    @Override
    public void run() {
        int disconnectCounter = 0;
        long startTime = threadStartTime;
        // startTime pins this thread to the stamp that was current when it started.
        while (threadStartTime != 0 && startTime == threadStartTime) {
            // No connection and nothing to connect to: report a disconnect and end the thread.
            if(MyApp.getApiConfig() == null && deviceItem == null) {
                Logger.debug("DeviceService", "Brak połączenia z urządzeniem, brak informacji w deviceListItem");
                sendBroadcast(new Intent("com.wundasmart.app.INTENT_DISCONNECTED"));
                break;
            } else if(MyApp.getApiConfig() == null && deviceItem != null) {
                Logger.debug("DeviceService", "Łączenie z urządzeniem: " + deviceItem.toString());
                try {
                    MyApp.appServices.setDevice(deviceItem);
                    MyApp.getApiConfig().switchToLocal(deviceItem.ip);
                    MyApp.getApiConfig().connectAuto2(this);
                    MyApp.getApiConfig().initStore(this);
                    Logger.info("DeviceService", "LocalIp " + deviceItem.ip + ", Privileges: " + MyApp.getApiConfig().accessLevel + ", Owner: " + MyApp.getApiConfig().ownerFlag);
                    Logger.debug("DeviceService", "Połączenie z urządzeniem poprawne. Local mode: " + MyApp.getApiConfig().isLocalConnection());
                    final Intent intent = new Intent("com.wundasmart.app.INTENT_CONNECT");

                    if (MyApp.appServices.needsUpdate2(MyApp.getApiConfig())) {
                        intent.putExtra("com.wundasmart.app.EXTRA_DEVICE_VERSION_REQUIRED", "TRUE");
                    }
                    sendBroadcast(intent);
                } catch (ApiException e) {
                    DeviceFinder.DeviceHash infoData = null;
                    // Only for a device that is locally reachable but unknown to the server is a
                    // hash fetch with default credentials tried, so it can be attached to the
                    // error broadcast.
                    if(deviceItem != null && deviceItem.localState == 1 && deviceItem.serverState == 0) {
                        infoData = DeviceFinder.tryFetchDeviceHash(deviceItem.ip, "root:root");
                    }
                    Logger.debug("DeviceService", "Próba pobrania hash: " + e.errorCode  + ", infoData: " + infoData);
                    final Intent intent = new Intent("com.wundasmart.app.INTENT_CONNECT_ERROR");
                    intent.putExtra("com.wundasmart.app.EXTRA_CONNECT_ERROR_CODE_ID", e.errorCode);
                    if(infoData != null) {
                        intent.putExtra("com.wundasmart.app.EXTRA_CONNECT_INFO_DATA", infoData);
                    }
                    sendBroadcast(intent);
                    // Any connect failure ends the thread. A new startThread() is needed to retry.
                    break;
                } catch (Exception e) {
                    sendBroadcast(new Intent("com.wundasmart.app.INTENT_CONNECT_ERROR"));
                    break;
                }
            } else {
                try {
                    if (threadStartTime > 0) {
                        // Jezeli jest aktywne polaczenie przez Internet. Skanujemy w tle czy urzadznie jest dostepne przez siec lan.
                        if(MyApp.getApiConfig() != null && deviceItem != null && deviceItem.textId != null && !MyApp.getApiConfig().isLocalConnection() && StringUtils.hasLocalNetwork(this)) {
                            Logger.debug("DeviceService", "Jest lan to przeskanujemy czy jest dostępne lokalnie. Szukamy TextID:" + deviceItem.textId);
                            // Runs only while connected remotely. updateLocalIp() switches to the
                            // LAN address once the device's textId is found.
                            apiClient.startBackgroundSearch2(2, () -> updateLocalIp());
                        }
                        if (callback != null) {
                            callback.performWork();
                        } else {
                            if(connectToDevice()) {
                                final Intent intent = new Intent("com.wundasmart.app.INTENT_UPDATE");
                                sendBroadcast(intent);
                                disconnectCounter = 0;
                            } else {
                                // Tolerates two failed refreshes in a row. From the third on,
                                // every failure broadcasts a disconnect until a success resets the
                                // counter.
                                if(++disconnectCounter > 2) {
                                    sendBroadcast(new Intent("com.wundasmart.app.INTENT_DISCONNECTED"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (callback != null && callback.getDelay() > 0) {
                int delay = callback.getDelay();
                waitForSignal(delay);
            } else {
                // Remote connections poll at pollIntervalMs (default 30000). Local connections, or
                // no connection at all, poll every 2000 ms.
                int delay = (getConnection() != null && !getConnection().isLocalConnection()) ? (pollIntervalMs > 0 ? pollIntervalMs : 30000)  : 2000;
                waitForSignal(delay);
            }
        }
        Logger.debug("DeviceService", "Koniec komunikacji z urządzeniem.");
    }
}
