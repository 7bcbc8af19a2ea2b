package com.teldevio.android.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teldevio.android.app.location.ReportLocationService;

/**
 * The retry alarm of ReportLocationService: when it goes off the service is started again, if
 * some presence change still waits. There is one alarm; scheduling again moves it.
 */
public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportLocationService.startReportService(context);
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        // The request code and intent are the same on every call, so the same PendingIntent comes
        // back each time. That lets set() move the one alarm and cancel() find it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleAlarm(Context context, int minutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Minutes become long milliseconds, so 15 gives 900000 ms from now on the boot clock.
        // ELAPSED_REALTIME_WAKEUP wakes the device and is not moved by clock changes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60000L, pendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context));
    }
}
