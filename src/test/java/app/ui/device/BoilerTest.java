package app.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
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

/** The boiler (OpenTherm) pages of a service account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoilerTest {
    private AppHost host;
    private DeviceActivity system;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        // Opened with the service account, which shows the boiler pages in the drawer.
        system = SystemScreens.open(host, "service");
    }

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    private String text(int id) {
        return ((TextView) system.findViewById(id)).getText().toString();
    }

    @Test
    public void boilerPageWritesTheSetpointAndTheModulation() {
        system.getMenuButton(R.id.menuBoiler).performClick();
        // The button text holds both the label and the value, split by a newline.
        assertEquals("Heating water setpoint\n45.0 °C", text(R.id.btn_ch_setpoint));
        assertEquals("35", text(R.id.tv_mod_level));
        assertEquals("48°C", text(R.id.tv_fwt));
        assertEquals(View.GONE, system.findViewById(R.id.iv_boiler_fault).getVisibility());

        SystemScreens.tap(system, "Heating water setpoint\n45.0 °C");
        // For this value one plus step goes from 45.0 to 46.0.
        SystemScreens.dialog().findViewById(R.id.btn_ValueFloatPlus).performClick();
        SystemScreens.tap(system, system.getString(android.R.string.ok));
        // The hub stores the setpoint as a whole number, "46".
        host.runUntil(() -> "46".equals(host.hub.value(0, "ot_ch_sp")), 10000);
        host.runUntil(() -> text(R.id.btn_ch_setpoint).endsWith("46.0 °C"), 10000);

        SystemScreens.tap(system, "Modulation On");
        SystemScreens.tap(system, "Off");
        host.runUntil(() -> "0".equals(host.hub.value(0, "mod_en")), 10000);
    }

    @Test
    public void faultShowsItsCodeAndLostCommunicationHidesTheValues() {
        // Opens the page without the drawer so the fault can arrive while it is showing.
        system.selectPage(R.id.menuBoiler);
        host.hub.setValue(0, "ot_status", "11");
        host.hub.setValue(0, "ot_fault_flags", "4660");
        host.runUntil(() -> system.findViewById(R.id.iv_boiler_fault).getVisibility() == View.VISIBLE, 10000);
        system.findViewById(R.id.iv_boiler_fault).performClick();
        // The dialog shows the OEM fault code that comes from these flags.
        assertTrue(SystemScreens.shows(system, "Fault flags\n4660 \n\nOEM-specific fault/error code: 52"));

        // Once communication is lost the values hide, and so does the boiler entry in the drawer.
        host.hub.setValue(0, "ot_comm", "0");
        host.runUntil(() -> system.findViewById(R.id.btn_ch_setpoint).getVisibility() == View.GONE, 10000);
        assertEquals(View.GONE, system.findViewById(R.id.tv_fwt).getVisibility());
        assertEquals(View.GONE, system.getMenuButton(R.id.menuBoiler).getVisibility());
    }

    @Test
    public void boilerControllerPagesOpenFromTheDrawerOfThisHub() {
        system.getMenuButton(R.id.menuLormeDex).performClick();
        assertTrue(system.getSupportFragmentManager().findFragmentById(R.id.container) instanceof app.lormedex.LormeDexFragment);
        system.getMenuButton(R.id.menuBoostSwitches).performClick();
        // Both switches are read together: the first is Off and the second On.
        assertEquals("Off On", text(R.id.btn_boost1) + " " + text(R.id.btn_boost2));
    }

    @Test
    public void openThermPageListsTheBoilersValues() {
        system.getMenuButton(R.id.menuOpenThermSlave).performClick();
        host.runUntil(() -> text(R.id.txt_info).contains("Flow water temperature: 47.5 °C"), 10000);
        String info = text(R.id.txt_info);
        assertTrue(info, info.contains("Boiler status:\nFault: no\nHeating: on\nHot water: off\nFlame: on"));
        // With no fault set, the OEM code reads 0.
        assertTrue(info, info.contains("OEM-specific fault/error code: 0"));
    }
}
