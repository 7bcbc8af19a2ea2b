package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.teldevio.android.app.MyApp;

import app.device.ApiClient;
import app.device.DeviceItem;
import app.device.UserPrivilege;
import cloud.CloudStub;
import hub.HubStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.io.File;

/**
 * A system opened as DeviceMenu and DeviceService open it, against the hub and cloud stand-ins on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiTest {

    /**
     * The path is relative to the directory the tests run in.
     */
    private static final File SEED = new File("stubs/hub/system.xml");
    /** The seed's rooms: "Living room" (21.5) at vid 100, then 101, 102 and a free slot at 103. */
    private static final int ROOM = 100;

    private static HubStub hub;
    private static CloudStub cloud;
    private Context context;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The hub and cloud start once for the whole class, so a write in one test stays for the
        // next. JUnit fixes no order among the tests.
        hub = new HubStub(SEED);
        hub.start();
        cloud = new CloudStub();
        cloud.start();
        cloud.addAccount("anna@example.com", "secret1", "Anna");
        cloud.addSystem(1001, "anna@example.com", hub, SEED);
        // ApiClient and the discovery search read these properties to reach the loopback hub and
        // cloud.
        System.setProperty("app.url.cloud", cloud.apiUrl());
        System.setProperty("app.addr.discovery", "127.0.0.1");
        System.setProperty("app.port.discovery", Integer.toString(hub.discoveryPort()));
    }

    @AfterClass
    public static void stopStandIns() {
        hub.stop();
        cloud.stop();
    }

    @Before
    public void startApp() {
        context = RuntimeEnvironment.getApplication();
        // read once when ApiClient loads, which may have happened in an earlier test
        ApiClient.baseUrl = System.getProperty("app.url.cloud");
        // A fresh DeviceMenu for each test, so no system opened earlier stays selected.
        MyApp.appServices = new DeviceMenu(context);
    }

    private DeviceItem login() throws Exception {
        MyApp.getApiClient().loginStandard(false, "anna@example.com", "secret1");
        DeviceItem item = new DeviceItem();
        // Uses the first device of the account's list. The account is given system 1001 only.
        item.readFromXml((Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0));
        return item;
    }

    /** The steps DeviceService takes; a null ip goes through the cloud. */
    private WundaDevice connect(DeviceItem item, String ip) throws ApiException {
        MyApp.appServices.setDevice(item);
        WundaDevice device = MyApp.appServices.getDevices();
        device.switchToLocal(ip);
        device.connectAuto2(context);
        device.initStore(context);
        return device;
    }

    @Test
    public void opensTheSystemOnTheLanAfterDiscoveryAndThroughTheCloud() throws Exception {
        DeviceItem item = login();
        DeviceFinder finder = new DeviceFinder();
        finder.search(2, 300);
        DeviceFinder.DeviceInfo found = finder.findDeviceByKey(item.textId);
        assertNotNull(found);

        WundaDevice local = connect(item, found.ip);
        assertTrue(local.isLocalConnection());
        assertEquals("Living room", local.getCacheEntry(0).getName());
        assertEquals(21.5f, local.getCacheEntry(0).getRoom().findEntry("temp").parseFloatValue(0), 0.01f);
        // Slots 100 to 102 hold rooms and 103 is free, so the count is 3.
        assertEquals(3, local.getCacheStore().getRoomCount());

        WundaDevice remote = connect(item, null);
        assertFalse(remote.isLocalConnection());
        assertEquals("Living room", remote.getCacheEntry(0).getName());
        assertEquals(UserPrivilege.owner, remote.getAccessLevel());
        assertTrue(remote.hasActiveRelay());
        assertFalse(remote.hasActiveWirecentre());
        // the hub's backup, which it stores in the cloud while the cloud awaits its reply
        assertTrue(remote.isConnected());
    }

    @Test
    public void writesReachTheHubAndReadBackAfterSync() throws Exception {
        WundaDevice device = connect(login(), null);
        device.setRegisterValue(ROOM + 1, "name", "Study room");
        DeviceApi.RegisterBatch batch = new DeviceApi.RegisterBatch();
        batch.add(ROOM + 2, "t_norm", "21.5");
        batch.add(0, "ot_dhw_sp", "55");
        // A batch writes several registers in one call, here room 102 and the system's own vid 0
        // together.
        device.setRegisters(batch);
        assertEquals("Study room", hub.value(ROOM + 1, "name"));
        assertEquals("21.5", hub.value(ROOM + 2, "t_norm"));
        assertEquals("55", hub.value(0, "ot_dhw_sp"));

        hub.setValue(ROOM + 2, "temp", "18.5");
        // Sync pulls the value the hub changed. The name written earlier still reads back.
        device.syncValues(false);
        assertEquals(18.5f, device.getRegister(ROOM + 2, "temp").parseFloatValue(0), 0.01f);
        assertEquals("Study room", device.getRegister(ROOM + 1, "name").getDisplayValue());

        try {
            device.setRegisterValue(0, "ot_dhw_sp", "90");
            fail();
        } catch (ApiException e) {
            // 90 is refused with 0x800C, the out-of-range code in ApiExceptionTest, and the hub
            // keeps 55.
            assertEquals(0x800C, e.errorCode);
        }
        assertEquals("55", hub.value(0, "ot_dhw_sp"));
    }

    @Test
    public void addRoomTakesTheFreeSlotAfterTheOthersAndDeleteFreesIt() throws Exception {
        WundaDevice device = connect(login(), null);
        // The fourth room lands in slot 103 (ROOM + 3). With no free slot left, addRoom returns
        // -1. Rooms are deleted by number (4), which sets the slot's enable to "255".
        assertEquals(4, device.addRoom("Office"));
        assertEquals("Office", hub.value(ROOM + 3, "name"));
        assertEquals("3", hub.value(ROOM + 3, "enable"));
        assertEquals(-1, device.addRoom("Attic"));
        device.deleteRoom(4);
        assertEquals("255", hub.value(ROOM + 3, "enable"));
    }

    @Test
    public void hotWaterModeChangeReachesTheHub() throws Exception {
        WundaDevice device = connect(login(), hub.address());
        assertTrue(device.setMode(1, 30));
        assertEquals("1", hub.value(0, "hw_mode"));
        assertEquals("1", device.getRegister(0, "hw_mode_state").getRawValue());
        // 30 is taken as minutes: now + 30 × 60 = now + 1800 seconds, within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 1800, device.getRegister(0, "hw_ntime").parseLongValue(0), 5);

        device.setMode(2, 0);
        assertEquals("2", hub.value(0, "hw_mode"));
        // the schedule's next change
        assertTrue(device.getRegister(0, "hw_ntime").parseLongValue(-1) > System.currentTimeMillis() / 1000);
    }

    @Test
    public void roomCommandTheHubRefusesFails() throws Exception {
        WundaDevice device = connect(login(), hub.address());
        try {
            // Vid 109 is beyond the seed's rooms, and the hub answers "error".
            device.applyCommand("roomid=" + (ROOM + 9) + "&locktt=0&time=0&pre=2");
            fail();
        } catch (ApiException e) {
            assertEquals("error", e.errorMessage);
        }
    }

    @Test
    public void wrongPasswordUnknownSystemAndUnreachableHubFail() throws Exception {
        DeviceItem item = login();
        // The hub's auth changes, so connecting with the stored password fails with 0x8001. The
        // finally block restores it because the hub is shared by every test.
        hub.setAuth("root:other");
        try {
            connect(item, hub.address());
            fail();
        } catch (ApiException e) {
            assertEquals(0x8001, e.errorCode);
        } finally {
            hub.setAuth("root:root");
        }

        try {
            // System 4242 is unknown to the cloud.
            MyApp.appServices.createPresenter(4242).connectAuto2(context);
            fail();
        } catch (ApiException e) {
            assertEquals(0x8006, e.errorCode);
            assertEquals("DEVICE_ID_DOES_NOT_EXIST", e.errorMessage);
        }

        // The cloud knows system 1002, but its hub is already stopped. Connecting fails with
        // 0x8003 and leaves the presenter offline.
        HubStub gone = new HubStub(SEED);
        gone.start();
        cloud.addSystem(1002, "anna@example.com", gone, SEED);
        gone.stop();
        DeviceApi offline = MyApp.appServices.createPresenter(1002);
        try {
            offline.connectAuto2(context);
            fail();
        } catch (ApiException e) {
            assertEquals(0x8003, e.errorCode);
        }
        assertTrue(offline.isOffline());
    }

    @Test
    public void demoSystemAnswersWithoutAHub() throws Exception {
        MyApp.getApiClient().loginStandard(false, "demo", "demo");
        DeviceItem demo = new DeviceItem();
        demo.id = -2;
        demo.name = "Demo";
        demo.hardVersion = "4.0";
        demo.softVersion = "1.0.0.0";
        demo.privileges = UserPrivilege.owner;
        WundaDevice device = connect(demo, null);

        assertTrue(device.getCacheStore().getRoomCount() > 0);
        assertFalse(device.getCacheEntry(0).getName().isEmpty());
        assertFalse(device.isEditable());
        // The room vid is read from the device instead of assumed to be ROOM. The value reads back
        // although no hub backs the demo.
        device.setRegisterValue(device.getRoomStartVid(), "t_norm", "20.5");
        assertEquals(20.5f, device.getRegister(device.getRoomStartVid(), "t_norm").parseFloatValue(0), 0.01f);
        try {
            // Fetching from the hub in the demo fails with 0x7002, the demo-mode code in
            // ApiExceptionTest.
            device.fetchXml("info.cgi");
            fail();
        } catch (ApiException e) {
            assertEquals(0x7002, e.errorCode);
        }
    }
}
