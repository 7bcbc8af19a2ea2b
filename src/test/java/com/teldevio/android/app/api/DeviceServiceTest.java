package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teldevio.android.app.MyApp;

import app.device.DeviceItem;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hub connection as DeviceActivity runs it: started with the system, bound, polled. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private AppHost host;
    private DeviceService service;
    /**
     * runUntil reads this list while the receiver adds to it. A copy-on-write list lets the two
     * overlap.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        service = host.provideService(DeviceService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"INTENT_CONNECT", "INTENT_UPDATE", "INTENT_DISCONNECTED", "INTENT_CONNECT_ERROR"})
            filter.addAction("com.wundasmart.app." + a);
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 19 is the length of "com.wundasmart.app.", so only the short action name is
                // kept.
                broadcasts.add(intent.getAction().substring(19));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() {
        // The poll thread is stopped first, so no loop keeps polling the stopped hub into the next
        // test.
        service.stopThread();
        host.stop();
    }

    /** The system as the cloud lists it, optionally with the LAN address the list found. */
    public static DeviceItem system(String ip) throws Exception {
        // getDeviceList needs a logged-in client. The first listed system is used.
        MyApp.getApiClient().loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        DeviceItem item = new DeviceItem();
        item.readFromXml((Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0));
        // A null ip leaves no LAN address, so the connection has to go through the cloud.
        item.ip = ip;
        return item;
    }

    private void connect(DeviceItem item) {
        // Order matters: the start intent has to be delivered, handing the service its system,
        // before the poll thread runs.
        DeviceService.start3(AppHost.app(), item, true);
        host.deliverStartedServices();
        service.startThread();
        // Returns at the first broadcast, whether it is a connect or a connect error.
        host.runUntil(() -> !broadcasts.isEmpty(), 20000);
    }

    /**
     * Counts threads currently inside DeviceService.run, so a second poll loop left running would
     * show as 2.
     */
    private static long pollLoops() {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> Arrays.stream(t.getValue())
                .anyMatch(e -> e.getClassName().equals(DeviceService.class.getName()) && e.getMethodName().equals("run"))).count();
    }

    @Test
    public void connectsThenPollsChangesOnRequestAndReportsAHubThatStopsAnswering() throws Exception {
        connect(system(host.hub.address()));
        assertEquals(List.of("INTENT_CONNECT"), broadcasts);
        assertTrue(service.getConnection().isLocalConnection());
        // the screen paused and resumed (another screen bound the service in between): one loop runs on
        service.stopThread();
        service.startThread();
        // Waits for the old loop to exit. A stop followed by a start must never leave two loops.
        host.runUntil(() -> pollLoops() == 1, 5000);

        host.hub.setValue(101, "temp", "17.5");
        // The request triggers a poll. The new value shows only after that poll.
        DeviceService.sendUpdateBroadcast(AppHost.app());
        host.runUntil(() -> "17.5".equals(service.getConnection().getRegister(101, "temp").getDisplayValue()), 10000);
        assertTrue(broadcasts.contains("INTENT_UPDATE"));

        // the third poll in a row that fails reports the lost connection
        host.hub.stop();
        // Each round requests another poll, so failures pile up until the third in a row reports
        // the loss.
        host.runUntil(() -> {
            DeviceService.sendUpdateBroadcast(AppHost.app());
            return broadcasts.contains("INTENT_DISCONNECTED");
        }, 20000);
    }

    @Test
    public void aSystemTheCloudCannotReachEndsWithAConnectError() throws Exception {
        DeviceItem item = system(null);
        host.hub.stop();
        connect(item);
        // Only the error is sent, with no connect before it.
        assertEquals(List.of("INTENT_CONNECT_ERROR"), broadcasts);
    }
}
