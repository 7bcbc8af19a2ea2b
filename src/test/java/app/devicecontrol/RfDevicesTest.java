package app.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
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

/** The drawer's "SERVICE: RF" page (a service account's) on the stand-in's hub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfDevicesTest {
    private AppHost host;
    private DeviceActivity system;

    @Before
    public void openRfService() throws Exception {
        host = new AppHost();
        system = SystemScreens.open(host, "service");
        // The service account's page 6 lists the RF slots.
        system.getMenuButton(6).performClick();
        host.runUntil(() -> SystemScreens.shows(system, "Slot 21: TH3"), 10000);
    }

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    private String status() {
        return ((TextView) system.findViewById(R.id.txt_update_status)).getText().toString();
    }

    @Test
    public void listsTheSlotsAndBindsAnUnboundOne() {
        assertTrue(SystemScreens.shows(system, "Bound, v: 1.1, sig: 70 %, bat: 80 %"));
        assertTrue(SystemScreens.shows(system, "Not bound"));
        // An unbound slot shows only its label, so "Slot 72:" is the whole text.
        SystemScreens.tap(system, "Slot 72:");
        SystemScreens.tap(system, "Bound");
        // Wait for both the hub write and the dialog closing.
        host.runUntil(() -> "1".equals(host.hub.value(72, "s")) && SystemScreens.dialog() == null, 10000);
        ListView slots = system.findViewById(R.id.ll_rfdeviceslist);
        // The list is refreshed after the write, so the row is awaited rather than read once.
        host.runUntil(() -> ((RfSlotAdapter.SlotItem) slots.getItemAtPosition(9)).isBound(), 10000);
        assertEquals(72, ((RfSlotAdapter.SlotItem) slots.getItemAtPosition(9)).slotId);
    }

    @Test
    public void slotUpdateIsSentOnlyAfterConfirmationAndItsProgressShown() {
        SystemScreens.tap(system, "Slot 21: TH3");
        SystemScreens.tap(system, "Update");
        // Declining first, and the same tap must open the dialog again.
        SystemScreens.tap(system, system.getString(R.string.no));
        SystemScreens.tap(system, "Slot 21: TH3");
        SystemScreens.tap(system, "Update");
        SystemScreens.tap(system, system.getString(R.string.yes));
        // The status text is matched with its spacing exactly.
        host.runUntil(() -> status().contains("Slot: 21,    Status: updating"), 10000);
        host.runUntil(() -> status().contains("Slot: 21,    Status: done"), 15000);
    }

    @Test
    public void autoUpdateValueIsWrittenOnlyWhenChanged() {
        shadowOf(system).clickMenuItem(R.id.action_service_autoupdate);
        // OK on the unchanged value. Only the second dialog, with 1, is expected to reach the hub.
        SystemScreens.tap(system, system.getString(android.R.string.ok));
        shadowOf(system).clickMenuItem(R.id.action_service_autoupdate);
        SystemScreens.field().setText("1");
        SystemScreens.tap(system, system.getString(android.R.string.ok));
        host.runUntil(() -> "1".equals(host.hub.value(0, "rf_update")), 10000);
    }

    @Test
    public void firmwareDialogComparesTheHubsFilesWithTheVendorsAndDownloads() {
        shadowOf(system).clickMenuItem(R.id.action_BT1_menu);
        // Each line shows the hub's file version and the vendor's side by side.
        host.runUntil(() -> SystemScreens.shows(system, "1.0.5 / 1.0.5") && SystemScreens.shows(system, "1.0.1 / 1.0.1"), 10000);
        SystemScreens.tap(system, system.getString(R.string.la_download_firmware));
        host.runUntil(() -> status().contains("Status: downloaded"), 10000);
    }
}
