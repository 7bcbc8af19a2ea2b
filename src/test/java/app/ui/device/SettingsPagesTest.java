package app.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pages the drawer's Settings list opens: a settings page, device update and transfer code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest {
    private AppHost host;
    private DeviceActivity system;

    @Before
    public void open() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    private void openSettingsRow(String row) throws Exception {
        system = SystemScreens.open(host, null);
        system.getMenuButton(R.id.menuSettings).performClick();
        // The rows come from the hub later, so wait before tapping.
        host.runUntil(() -> SystemScreens.shows(system, row), 5000);
        SystemScreens.tap(system, row);
    }

    @Test
    public void settingsPageWritesBackANumberAndARoomChoice() throws Exception {
        openSettingsRow("System");
        host.runUntil(() -> SystemScreens.shows(system, "Mode"), 5000);
        SystemScreens.tap(system, "Mode");
        SystemScreens.tap(system, "No-frost temperature");
        assertTrue(SystemScreens.shows(system, "7.0 °C"));
        // Here one plus step goes from 7.0 to 7.5, and the hub stores "7.5".
        SystemScreens.dialog().findViewById(R.id.btn_ValueFloatPlus).performClick();
        SystemScreens.tap(system, system.getString(R.string.ok));
        host.runUntil(() -> "7.5".equals(host.hub.value(0, "temp_no_frost")), 10000);

        SystemScreens.tap(system, "Adaptive start");
        SystemScreens.tap(system, "Bedroom");
        SystemScreens.tap(system, system.getString(R.string.ok));
        // Choosing Bedroom writes es_rooms as "2".
        host.runUntil(() -> "2".equals(host.hub.value(0, "es_rooms")), 10000);
    }

    @Test
    public void deviceUpdateListsDevicesWithAnUpdateAndStartsItForAll() throws Exception {
        host.hub.setValue(1, "alarm", "32768");
        // Both devices have an update, so both must be listed.
        host.hub.setValue(21, "alarm", "32768");
        openSettingsRow(AppHost.app().getString(R.string.devmenu_device_update));
        host.runUntil(() -> SystemScreens.shows(system, system.getString(R.string.device_bt4_name)), 10000);
        assertTrue(SystemScreens.shows(system, system.getString(R.string.device_th3_name)));
        SystemScreens.tap(system, system.getString(R.string.la_update_all));
        // Updating all of them writes rf_update "2".
        host.runUntil(() -> "2".equals(host.hub.value(0, "rf_update")), 10000);
    }

    @Test
    public void transferCodeIsCreatedAndRemovedAtTheCloud() throws Exception {
        openSettingsRow(AppHost.app().getString(R.string.transfer_code));
        host.runUntil(() -> SystemScreens.shows(system, system.getString(R.string.transfer_code_inactive)), 10000);
        SystemScreens.tap(system, system.getString(R.string.transfer_code_create_new));
        TextView code = system.findViewById(R.id.txt_ga_code);
        // A created code has eight digits, and removing it brings back the inactive text.
        host.runUntil(() -> code.getText().toString().matches("\\d{8}"), 10000);
        SystemScreens.tap(system, system.getString(R.string.transfer_code_remove));
        host.runUntil(() -> code.getText().toString().equals(system.getString(R.string.transfer_code_inactive)), 10000);
    }
}
