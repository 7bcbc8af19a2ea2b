package com.teldevio.android.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A push message as Firebase hands it to the app: stored, notified, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        AppHost.clearSettings();
    }

    @After
    public void stop() {
        host.stop();
    }

    private static Notification receive(String id, String url) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("hub@fcm").addData("topic", "Window open")
                .addData("message", "Kitchen window is open").addData("id", id).addData("time", "1700000000");
        if (url != null)
            m.addData("url", url);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
        List<Notification> posted = shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    @Test
    public void messageIsNotifiedAndListedAndBothOpenItsSystem() {
        Notification n = receive(Integer.toString(AppHost.SYSTEM_ID), null);
        assertEquals("Window open", shadowOf(n).getContentTitle().toString());
        assertNotNull(AppHost.app().getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        GCMActivity messages = Robolectric.buildActivity(GCMActivity.class).setup().get();
        assertTrue(AppHost.visibleTexts(messages).containsAll(List.of("Window open", "Kitchen window is open")));
        ((RecyclerView) messages.findViewById(R.id.rc_listview)).getChildAt(0).performClick();
        assertEquals(AppHost.SYSTEM_ID, shadowOf(messages).getNextStartedActivityForResult().intent.getIntExtra("com.teldevio.android.app.ARG_AUTO_CONNECT_DEVICE_ID", -1));

        // the notification tapped later: the list logs in with the stored login and opens the system
        MyApp.getApiClient().saveCredentials(AppHost.LOGIN, AppHost.PASSWORD);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("CFG_UPDATE_APP_INFORMATION", 302).commit();
        DeviceService service = host.provideService(DeviceService.class);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, tap).setup().get();
        host.runUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null, 20000);
        ActivityController<DeviceActivity> device = host.startRequested(list, DeviceActivity.class);
        host.runUntil(() -> device.get().findViewById(R.id.rv_RoomList) != null, 30000);
        device.pause().stop().destroy();
        service.stopThread();

        messages.findViewById(R.id.btn_ClearAllNotification).performClick();
        assertTrue(messages.isFinishing());
        assertEquals(0, ((RecyclerView) Robolectric.buildActivity(GCMActivity.class).setup().get().findViewById(R.id.rc_listview)).getAdapter().getItemCount());
    }

    @Test
    public void linkMessagesOpenTheLinkAndDeviceMessagesFollowTheSettingAndBadDataIsDropped() {
        Notification first = receive("1", null);
        receive("2", null);
        assertEquals(1, shadowOf(first.contentIntent).getSavedIntent().getIntExtra("com.teldevio.android.app.ARG_AUTO_CONNECT_DEVICE_ID", -1));
        AppHost.app().getSystemService(NotificationManager.class).cancelAll();

        Notification link = receive("1", "https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(link.contentIntent).getSavedIntent().getDataString());

        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("notifications_new_message", false).commit();
        assertEquals(link, receive("1", null));
        assertEquals(link, receive("not a number", "https://example.com/other"));
    }
}
