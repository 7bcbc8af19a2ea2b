package com.teldevio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.DeviceListActivityTest;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The firmware update as the list drives it: the opened system offers the newer firmware, the
 * list starts the update screen, the hub updates and the list opens the system again.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDeviceActivityTest {

    private AppHost host;
    private DeviceService service;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        AppHost.clearSettings();
        service = host.provideService(DeviceService.class);
    }

    @After
    public void stop() {
        service.stopThread();
        host.stop();
    }

    private DeviceActivity home(ActivityController<DeviceActivity> c) {
        host.runUntil(() -> c.get().findViewById(R.id.rv_RoomList) != null || c.get().isFinishing(), 30000);
        return c.get();
    }

    @Test
    public void updateFromTheOfferReachesTheLatestVersionAndReopensTheSystemWithoutOffer() {
        DeviceListActivity list = DeviceListActivityTest.loggedIn(host);
        ActivityController<DeviceActivity> c = DeviceListActivityTest.open(host, list, "Home");
        DeviceActivity device = home(c);
        assertEquals(View.VISIBLE, device.findViewById(R.id.ll_update_box).getVisibility());
        device.findViewById(R.id.btn_update_firmware).performClick();
        c.pause().stop().destroy();
        AppHost.returnResult(list, device);

        ActivityController<UpdateDeviceActivity> u = host.startRequested(list, UpdateDeviceActivity.class);
        UpdateDeviceActivity update = u.get();
        update.findViewById(R.id.btn_update).performClick();
        // the user looks at another app while the hub updates, then comes back
        u.pause().stop();
        host.runUntil(() -> "1.0.7.14".equals(host.hub.value(0, "device_soft_version")), 10000);
        u.restart().start().resume();
        host.runUntil(() -> update.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE, 30000);
        assertTrue(AppHost.visibleTexts(update).contains(update.getString(R.string.update_hub_success)));
        assertEquals("1.0.7.14", host.hub.value(0, "device_soft_version"));
        update.findViewById(R.id.btn_ok).performClick();
        AppHost.returnResult(list, update);

        ActivityController<DeviceActivity> again = host.startRequested(list, DeviceActivity.class);
        assertEquals(View.GONE, home(again).findViewById(R.id.ll_update_box).getVisibility());
        again.pause().stop().destroy();
    }
}
