package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.devicelist.DeviceConfigActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Settings → Devices, its device screens and its dialogs, on the stand-in's system. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListTest {
    private AppHost host;
    private DeviceActivity system;

    @Before
    public void openDeviceList() throws Exception {
        host = new AppHost();
        system = SystemScreens.open(host, null);
        system.getMenuButton(R.id.menuSettings).performClick();
        // The settings menu fills in asynchronously, so wait for the Devices entry before tapping
        // it.
        host.runUntil(() -> SystemScreens.shows(system, system.getString(R.string.devmenu_devices)), 5000);
        SystemScreens.tap(system, system.getString(R.string.devmenu_devices));
        // Both relays are listed by the time the head is, as the assertion below checks.
        host.runUntil(() -> SystemScreens.shows(system, "Thermostatic head"), 10000);
        assertTrue(SystemScreens.shows(system, "Heating relay") && SystemScreens.shows(system, "Hot water relay"));
    }

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    /** The first head in the list: the living room's, vid 21. */
    private DeviceConfigActivity openHead() {
        SystemScreens.tap(system, "Thermostatic head");
        DeviceConfigActivity config = SystemScreens.started(host, system, DeviceConfigActivity.class);
        // The downforce entry shows once the screen has loaded the device.
        host.runUntil(() -> SystemScreens.shows(config, config.getString(R.string.downforce)), 10000);
        return config;
    }

    @Test
    public void downforceIsPickedAsALevelAndWrittenAsItsThreshold() {
        DeviceConfigActivity config = openHead();
        assertEquals("TH3", ((android.widget.TextView) config.findViewById(R.id.txt_DeviceType)).getText().toString());
        SystemScreens.tap(config, config.getString(R.string.downforce));
        // Level 5 is picked from the list.
        SystemScreens.tap(config, "5");
        SystemScreens.tap(config, config.getString(R.string.action_save));
        // Level 5 is written as 1, its threshold, and the screen still shows 5 after the write.
        host.runUntil(() -> "1".equals(host.hub.value(21, "vpos_min")), 10000);
        host.runUntil(() -> SystemScreens.shows(config, "5"), 10000);
    }

    @Test
    public void removingADeviceUnbindsItsSlotAndClosesItsScreen() {
        DeviceConfigActivity config = openHead();
        SystemScreens.tap(config, config.getString(R.string.txt_remove_rf_device));
        SystemScreens.tap(config, config.getString(R.string.erase));
        host.runUntil(config::isFinishing, 10000);
        // Erasing sets the slot's s to "0" on the hub and closes the screen.
        assertEquals("0", host.hub.value(21, "s"));
    }

    @Test
    public void addDeviceStartsTheWizardOfTheChosenType() {
        SystemScreens.tap(system, system.getString(R.string.add_device));
        SystemScreens.tap(system, system.getString(R.string.device_bp1_name));
        WizardActivity wizard = SystemScreens.started(host, system, WizardActivity.class);
        Intent started = wizard.getIntent();
        assertEquals(WizardActivity.ID_BP1, started.getIntExtra(WizardActivity.ARG_SCHEMA_TYPE, 0));
        // The default is 0, so -1 shows the device list passed a room id explicitly.
        assertEquals(-1, started.getIntExtra(WizardActivity.ARG_ROOM_ID, 0));
    }

    @Test
    public void identifyPollsTheHubUntilCancelled() {
        SystemScreens.tap(system, system.getString(R.string.identify_device));
        // Identify registers a callback on the service, and cancelling clears it again.
        host.runUntil(() -> SystemScreens.service.callback != null, 10000);
        SystemScreens.tap(system, system.getString(R.string.cancel));
        host.runUntil(() -> SystemScreens.dialog() == null, 5000);
        assertNull(SystemScreens.service.callback);
    }
}
