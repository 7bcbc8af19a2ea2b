/*
 * Static front end for remote logging: init loads the enabled flag from the remote_log preference
 * and keeps a context, log stores rows through LogDatabase while enabled, and a sync is launched
 * whenever the store reports it needs one.
 */
package pl.dorbezo.android.remotelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import logstore.LogDatabase;

public abstract class RemoteLogger {
    protected static String TAG = "RemoteLog";
    private static boolean enabled;
    private static Context appContext;

    public static void log(int logLevel, String filename, String data) {
        // Before init the stored context is null, so such calls store nothing.
        logToDatabase(appContext, logLevel, filename, data);
    }

    public static void logToDatabase(Context context, int logLevel, String filename, String data) {
        if (context != null) {
            if (enabled) {
                LogDatabase.add(context, logLevel, filename, data);
                if (LogDatabase.needsSync(context)) {
                    synchronize(context);
                }
            }
        }
    }

    public static void synchronize(Context context) {
        Log.d(TAG, "Synchronize()");
        RemoteLogSynchronizeIntentService.launch(context);
    }

    public static void init(Context context) {
        Log.d(TAG, "Init");
        appContext = context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to off until the preference has been set.
        enabled = settings.getBoolean("remote_log", false);
    }
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Log.d(TAG, "setEnabled(" + enabled + ")");
        // Without a context from init, only the in-memory flag changes, and the next init reloads
        // the stored value.
        if (appContext != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
            settings.edit().putBoolean("remote_log", enabled).apply();
        }
        RemoteLogger.enabled = enabled;
    }
}
