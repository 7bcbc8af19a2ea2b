package app.geofence.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.util2.OpenSystem;
import app.util2.ShadowFastPath;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The geofence wizard's steps as the geofencing settings open them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFastPath.class)
public class GeofenceWizardTest {
    private AppHost host;
    private DeviceActivity device;

    @Before
    public void openSettings() throws Exception {
        host = new AppHost();
        device = OpenSystem.open(host);
        OpenSystem.page(host, device, R.id.menuLocation);
        View settings = device.findViewById(R.id.btn_GeoFencingSettings);
        host.runUntil(() -> settings.getVisibility() == View.VISIBLE, 10000);
        settings.performClick();
        host.runUntil(() -> AppHost.visibleTexts(device).contains("Room actions"), 10000);
    }

    @After
    public void stop() {
        OpenSystem.close(host);
        host.stop();
    }

    private WizardActivity open(String item) {
        OpenSystem.click(device.getWindow().getDecorView(), item);
        return host.startRequested(device, WizardActivity.class).get();
    }

    private void click(WizardActivity wizard, String text) {
        host.runUntil(() -> OpenSystem.find(wizard.getWindow().getDecorView(), text) != null, 5000);
        OpenSystem.click(wizard.getWindow().getDecorView(), text);
    }

    @Test
    public void roomActionsWriteLeaveAndArriveAndCopyThemToAnotherRoom() {
        WizardActivity wizard = open("Room actions");
        wizard.findViewById(R.id.btn_ok).performClick();
        click(wizard, "Living room");
        // leaving first, then arriving; each offers only its own actions
        assertTrue(AppHost.visibleTexts(wizard).containsAll(java.util.List.of("No action", "Eco", "Frost", "Off")));
        click(wizard, "Eco");
        click(wizard, "Next");
        assertFalse(AppHost.visibleTexts(wizard).contains("Eco"));
        click(wizard, "Comfort");
        click(wizard, "OK");
        host.runUntil(() -> "1".equals(host.hub.value(100, "loc_in")), 5000);
        assertEquals("2", host.hub.value(100, "loc_out"));
        host.runUntil(() -> AppHost.visibleTexts(wizard).contains("When leaving: Eco"), 5000);

        wizard.findViewById(R.id.btn_copy).performClick();
        click(wizard, "Living room\nLEAVE: Eco\nENTER: Comfort");
        click(wizard, "OK");
        // the room copied from is not offered as a target
        host.runUntil(() -> AppHost.visibleTexts(wizard).contains("Copy actions to rooms"), 5000);
        assertEquals(2, ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_content)).getChildCount());
        click(wizard, "Kitchen");
        click(wizard, "Copy");
        host.runUntil(() -> "2".equals(host.hub.value(102, "loc_out")), 5000);
        assertEquals("1", host.hub.value(102, "loc_in"));
        assertEquals("0", host.hub.value(101, "loc_in"));
        // the target's row shows the copied actions
        host.runUntil(() -> java.util.Collections.frequency(AppHost.visibleTexts(wizard), "When leaving: Eco") == 2, 5000);
    }

    @Test
    public void problemsRowsOpenTheSystemSettingsAndTheStepSkipsItselfWhenAllIsWell() {
        WizardActivity wizard = open("System location");
        // no location permission and the battery optimised: those rows show, the others not
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ll_LocationPermision).getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ll_BatteryOptimization).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.ll_RestrictBackgroundStatus).getVisibility());
        wizard.findViewById(R.id.ll_LocationPermision).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        wizard.findViewById(R.id.ll_BatteryOptimization).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(wizard).getNextStartedActivity().getAction());

        // with the permissions granted and the app let run, the problems step passes on by itself
        wizard.finish();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(AppHost.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(AppHost.app().getPackageName(), true);
        WizardActivity next = open("Room actions");
        host.runUntil(() -> next.findViewById(R.id.lv_RoomList) != null, 5000);
    }
}
