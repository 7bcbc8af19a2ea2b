/*
 * Sets up a DeviceMenu when the application is created, keeps it in a static field and exposes it
 * and its services through static accessors that return null until then. It also starts
 * RemoteLogger and logs app, OS and device details. When remote logging is enabled, it installs a
 * default uncaught-exception handler that logs the whole cause chain and then passes the exception
 * to the handler that was set before.
 */
package com.teldevio.android.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.teldevio.android.app.api.WundaDevice;
import com.teldevio.android.app.api.DeviceMenu;

import app.device.ApiClient;
import pl.dorbezo.android.remotelog.RemoteLogger;
import app.util2.Logger;

public class MyApp extends Application
{
    /**
     * Assigned once in onCreate and read by all the static accessors below.
     */
    public static DeviceMenu appServices;

    public static ApiClient getApiClient() {
        return (appServices != null) ? appServices.getDeviceService() : null;
    }


    public static WundaDevice getApiConfig() {
        return (appServices != null) ? appServices.getDevices() : null ;
    }

    /**
     * Reads the same static field as the other accessors; the cast requires the application
     * context to be a MyApp.
     */
    public static DeviceMenu getInstance(Context context) {

        return ((MyApp) context.getApplicationContext()).appServices;
    }

    // Is Dev / Test environment
    public static boolean isTestEnvironment()
    {
        // Stays false when no client is available yet.
        boolean is_test = false;
        if (getApiClient() != null)
        {
            is_test = getApiClient().getClientAttrs().contains("test");
        }
        return is_test;
    }

    public static String describeThrowable(Throwable e)
    {
        // Builds the message, then one indented line per stack frame, then the cause's description
        // by recursion, one level per link in the cause chain. If getMessage returns null, string
        // concatenation makes the text start with "null".
        String msg = e.getMessage();
        for (StackTraceElement el : e.getStackTrace())
        {
            msg += "\n    " + el.toString();
        }
        if (e.getCause() != null)
        {
            msg += "\n Caused by: " + describeThrowable(e.getCause());
        }
        return msg;
    }

    /**
     * Записывает необработанное исключение в журнал и передаёт его исходному обработчику.
     */
    private static void reportUncaughtException(Thread.UncaughtExceptionHandler a, Thread t, Throwable e)
    {
        Logger.error(MyApp.class.getSimpleName(), "Global exception [" + (a != null) + "]: " + " " + describeThrowable(e));
        // Passing on to the previous handler keeps the platform's own crash handling; without one,
        // the process ends with status 2.
        if (a != null) {
            a.uncaughtException(t, e);
        } else {
            // exit(2) обозначает аварийное завершение
            System.exit(2);
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Services are created before the logger starts, so the accessors work even if
        // RemoteLogger.init throws; that failure is only logged.
        appServices = new DeviceMenu(this);
        try {
            RemoteLogger.init(getApplicationContext());
        } catch (Exception e) {
            Logger.info(MyApp.class.getSimpleName(), "RemoteLog init error: " + e.getMessage());
        }
        String debugInfo = "";
        debugInfo += "\n ********************************************************************************";
        debugInfo += "\n * App version: 1.1.0.46 (302)";
        debugInfo += "\n * OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        debugInfo += "\n * OS API Level: " + Build.VERSION.SDK_INT;
        debugInfo += "\n * Device: " + Build.DEVICE;
        debugInfo += "\n * Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        debugInfo += "\n ********************************************************************************";
        Logger.info(MyApp.class.getSimpleName(), debugInfo);
        if (RemoteLogger.isEnabled()) {
            Logger.info(MyApp.class.getSimpleName(), "******* REMOTE LOG ENABLE *******");
            // Captured before the replacement so the new handler can still pass exceptions on;
            // otherwise the previous handler would be lost.
            final Thread.UncaughtExceptionHandler originalGlobalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                reportUncaughtException(originalGlobalExceptionHandler, t, e);
            });
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        Logger.info(MyApp.class.getSimpleName(), "MyApp.onTerminate()");
    }

}
