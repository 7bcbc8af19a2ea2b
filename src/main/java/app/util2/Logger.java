package app.util2;

import android.content.Context;
import android.util.Log;

import pl.dorbezo.android.remotelog.RemoteLogger;

/**
 * The app's log: every line goes to android.util.Log and, while RemoteLogger is enabled, also to
 * the remote log queue. The level numbers handed to RemoteLogger run from 0 (verbose) to 4 (error);
 * the remote log service files its own failures as 3.
 */
public class Logger {

    /**
     * These numbers go to RemoteLogger only; android.util.Log keeps its own priorities.
     */
    private static final int VERBOSE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    /**
     * Tag of a per-class logger (InstallInfoProvider keeps one); the static methods take the tag
     * with each line.
     */
    private final String tag;

    /**
     * The tag is fixed per instance; the static methods use their own tag argument, not this one.
     */
    public Logger(String tag) {
        this.tag = tag;
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        forward(null, VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        forward(null, DEBUG, tag, msg);
    }

    /**
     * The context lets the line reach the remote log even before RemoteLogger.init has run.
     */
    public static void debug(Context context, String tag, String msg) {
        Log.d(tag, msg);
        forward(context, DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        forward(null, INFO, tag, msg);
    }

    public static void info(Context context, String tag, String msg) {
        Log.i(tag, msg);
        forward(context, INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        forward(null, WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        forward(null, ERROR, tag, msg);
    }

    /**
     * The remote line carries the stack trace after the message.
     */
    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
        // The remote line is plain text, so the stack trace is appended to the message.
        forward(null, ERROR, tag, msg + "\n" + Log.getStackTraceString(e));
    }

    private static void forward(Context context, int level, String tag, String msg) {
        // Lines always reach logcat; the remote copy is sent only while RemoteLogger is enabled.
        if (!RemoteLogger.isEnabled()) {
            return;
        }
        if (context != null) {
            // With a context the line goes to the database directly, without RemoteLogger.init.
            RemoteLogger.logToDatabase(context, level, tag, msg);
        } else {
            RemoteLogger.log(level, tag, msg);
        }
    }
}
