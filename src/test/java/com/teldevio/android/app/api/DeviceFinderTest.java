package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.util2.StringUtils;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LAN search and the hub's key, as the list, DeviceService and the pairing pages use them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFinderTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void twoSearchesAtOnceBothFindAHubThatAnswersLate() throws Exception {
        // The lookup key is the encoded serial, the form findDeviceByKey compares against.
        String key = StringUtils.encodeSerial(host.hub.serial());
        // Keep the hub's real discovery port so it can be put back once both searches are running.
        String hubPort = System.getProperty("app.port.discovery");
        // the list's search and DeviceService's run together while the hub does not answer yet
        System.setProperty("app.port.discovery", "9");
        DeviceFinder list = new DeviceFinder();
        DeviceFinder service = new DeviceFinder();
        list.startBackgroundSearch2(10, null);
        // The pause lets the first search get going before the second starts, so the two overlap
        // rather than run one after the other.
        Thread.sleep(300);
        service.startBackgroundSearch2(10, null);
        Thread.sleep(300);
        // Only from here on can the hub answer, so both searches have to pick up a reply that
        // arrives after they started.
        System.setProperty("app.port.discovery", hubPort);
        host.runUntil(() -> list.findDeviceByKey(key) != null && service.findDeviceByKey(key) != null, 4000);
        assertEquals(host.hub.address(), list.findDeviceByKey(key).ip);
        assertEquals("Home", service.findDeviceByKey(key).name);
    }

    @Test
    public void hubKeyNeedsTheHubsPassword() {
        DeviceFinder.DeviceHash hash = DeviceFinder.tryFetchDeviceHash(host.hub.address(), "root:root");
        assertNotNull(hash);
        assertEquals(host.hub.serial(), hash.serialNumber);
        assertFalse(hash.randomHash.isEmpty());
        // A wrong password gives null rather than an exception, and so does a hub that no longer
        // answers.
        assertNull(DeviceFinder.tryFetchDeviceHash(host.hub.address(), "root:other"));
        host.hub.stop();
        assertNull(DeviceFinder.tryFetchDeviceHash(host.hub.address(), "root:root"));
    }
}
