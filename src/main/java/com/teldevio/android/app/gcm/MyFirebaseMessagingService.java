/*
 * Receives Firebase data messages, stores each one and turns it into a system notification.
 * onMessageReceived reads topic, message, id, time and url from the data map, inserts the message
 * through DatabaseHelper and creates the notification channel before any notification is built. A
 * message with a url gets a notification that opens that address; other messages get a
 * notification that opens DeviceListActivity for the device id, shown only when the API client
 * reports notifications as enabled. Both builders read the same ringtone, colour and vibration
 * preferences. onNewToken hands each new registration token to the API client.
 */
package com.teldevio.android.app.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.util2.Logger;
import app.util2.StringUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import app.notification.NotificationIdGenerator;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.debug("GCMService", "onMessageReceived: " + remoteMessage.toString());

        // A missing or non-numeric id or time makes parsing throw NumberFormatException, which
        // lands in this catch before anything is stored or shown.
        try {
            String topic = remoteMessage.getData().get("topic");
            String msg = remoteMessage.getData().get("message");
            int deviceId = Integer.parseInt(remoteMessage.getData().get("id"));
            // the time field is only validated, its value is not used
            Long.parseLong(remoteMessage.getData().get("time"));
            String url = remoteMessage.getData().get("url");

            Logger.debug("GCMService", "topic: " + topic + ", msg: " + msg + ", url: " + url);
            // The message is stored before any notification decision, so GCMActivity lists it even
            // when no notification is posted.
            new app.util2.DatabaseHelper(this).insertMessage(deviceId, topic, msg);
            // both notifications below go on CHANNEL_MAIN, which Android 8+ needs to exist
            StringUtils.createNotificationChannel(this);

            // A url message is posted without checking whether notifications are enabled.
            if (url != null) {
                showUrlNotification(topic, msg, url);
            } else {
                // A null API client also skips the notification; the stored message is kept either
                // way.
                if (MyApp.getApiClient() != null && MyApp.getApiClient().areNotificationsEnabled()) {
                    // The last argument ends up in setNumber on the notification.
                    showMessageNotification(deviceId, topic, msg, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("GCMService", "onNewToken: " + token);

        MyApp.getApiClient().saveGcmToken(token);
    }

    public void showMessageNotification(int deviceId, String title, String text, int priority) {
        NotificationCompat.Builder notificationBuilder;

        // Default preferences: the system's default notification sound, red for the light, and
        // vibration on.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Uri sound = Uri.parse(sharedPref.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        int color = sharedPref.getInt("notifications_new_message_color", Color.RED);
        boolean enableVibrate = sharedPref.getBoolean("notifications_new_message_vibrate", true);

        Intent intent = new Intent(this, DeviceListActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.teldevio.android.app.ARG_AUTO_CONNECT_DEVICE_ID", deviceId);

        // Request code deviceId with FLAG_UPDATE_CURRENT means only notifications for the same
        // device share one PendingIntent, so each tap carries the extras of its own device.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, deviceId , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_MAIN")
                .setDefaults(enableVibrate ? Notification.DEFAULT_VIBRATE : 0)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setSmallIcon(R.drawable.main_icon_white)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setTicker(title + " " + text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(color, 1000, 1000)
                .setNumber(priority)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived from the current time in milliseconds through
        // NotificationIdGenerator.
        int id = NotificationIdGenerator.of(System.currentTimeMillis()).getId();

        notificationManager.notify(id, notificationBuilder.build());
    }

    public void showUrlNotification(String title, String text, String url) {
        NotificationCompat.Builder notificationBuilder;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Uri sound = Uri.parse(sharedPref.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        int color = sharedPref.getInt("notifications_new_message_color", Color.RED);
        boolean enableVibrate = sharedPref.getBoolean("notifications_new_message_vibrate", true);

        // No component is set, so the system chooses whichever app handles the URI, for example a
        // browser for an http address.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));

        // The URL is the intent's data, which PendingIntent matching compares, so notifications
        // with different URLs get separate PendingIntents even with request code 0; FLAG_IMMUTABLE
        // states the mutability that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_MAIN")
                .setDefaults(enableVibrate ? Notification.DEFAULT_VIBRATE : 0)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setSmallIcon(R.drawable.main_icon_white)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setTicker(title + " " + text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(color, 1000, 1000)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = NotificationIdGenerator.of(System.currentTimeMillis()).getId();

        notificationManager.notify(id, notificationBuilder.build());
    }
}
