package com.teldevio.android.app.devicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.DeviceServiceTest;
import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A device's settings screen as the room and device pages open it over the running connection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigActivityTest {

    private AppHost host;
    private DeviceService service;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        service = host.provideService(DeviceService.class);
    }

    @After
    public void stop() {
        service.stopThread();
        host.stop();
    }

    @Test
    public void showsEachDeviceOfTheOpenSystem() throws Exception {
        DeviceItem item = DeviceServiceTest.system(host.hub.address());
        MyApp.appServices.setDevice(item);
        WundaDevice device = MyApp.getApiConfig();
        device.switchToLocal(item.ip);
        device.connectAuto2(AppHost.app());
        device.initStore(AppHost.app());

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // each device of the system: a room sensor, a head, the heating and the hot water relay
        for (int vid : new int[] {1, 21, 71, 90}) {
            DeviceConfigActivity.startFor(page, device.findDevice(vid), true);
            // not laid out: the cards' outlines take minutes under this host's legacy graphics
            DeviceConfigActivity config = Robolectric.buildActivity(DeviceConfigActivity.class,
                    shadowOf(page).getNextStartedActivity()).create().start().postCreate(null).resume().get();
            host.runUntil(() -> config.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null, 10000);
            Fragment shown = config.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(vid, shown.requireArguments().getInt("com.teldevio.android.app.room.hbconfig.VID"));
            RecyclerView items = shown.requireView().findViewById(R.id.rv_deviceparamlist);
            assertTrue(items.getAdapter().getItemCount() > 4);
            assertEquals(device, config.getDevice());
        }

        // a device the system does not have: the screen shows no rows
        Intent gone = new Intent(page, DeviceConfigActivity.class).setAction("com.wundasmart.app.device_config.ACTION_SHOW")
                .putExtra("com.teldevio.android.app.room.hbconfig.VID", 5);
        DeviceConfigActivity none = Robolectric.buildActivity(DeviceConfigActivity.class, gone).create().start().postCreate(null).resume().get();
        host.runUntil(() -> none.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null, 10000);
        RecyclerView rows = none.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView().findViewById(R.id.rv_deviceparamlist);
        assertEquals(2, rows.getAdapter().getItemCount());

        // the screen going off and on keeps the page it shows
        DeviceConfigActivity.startFor(page, device.findDevice(21), true);
        ActivityController<DeviceConfigActivity> c = Robolectric.buildActivity(DeviceConfigActivity.class,
                shadowOf(page).getNextStartedActivity()).create().start().postCreate(null).resume();
        host.runUntil(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null, 10000);
        Fragment shown = c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        c.pause().resume();
        host.runUntil(() -> c.get().getDevice() != null, 10000);
        assertSame(shown, c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
