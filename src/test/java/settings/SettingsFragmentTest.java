package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.ui.device.DeviceSettingsFragment;
import app.util2.OpenSystem;
import app.util2.ShadowFastPath;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The drawer's Settings page: the system's settings pages (getItemLoaders) and its other settings screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFastPath.class)
public class SettingsFragmentTest {
    private AppHost host;
    private DeviceActivity device;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        device = OpenSystem.open(host);
    }

    @After
    public void stop() {
        OpenSystem.close(host);
        host.stop();
    }

    private Fragment shown() {
        host.runUntil(() -> true, 0);
        return device.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private List<String> texts() {
        host.runUntil(() -> true, 0);
        return AppHost.visibleTexts(device);
    }

    @Test
    public void listsThePagesAndOpensOneWithItsSectionsCollapsed() {
        // a page titles the screen through ToolbarActivity (the service page: page 11)
        OpenSystem.page(host, device, 11);
        assertEquals("Service", device.getSupportActionBar().getTitle().toString());
        // A menu id is passed here, where the call above passes a page number.
        OpenSystem.page(host, device, R.id.menuSettings);
        assertEquals("Settings", device.getSupportActionBar().getTitle().toString());
        assertTrue(shown() instanceof SettingsListFragment);
        List<String> list = texts();
        // The visible texts go in as the message, so a failure shows what the list held.
        assertTrue(list.toString(), list.containsAll(List.of("System", "Hot water", "System settings", "Devices", "Device update", "Transfer code")));

        // "System" holds one titled section: it opens collapsed and its header unfolds it
        OpenSystem.click(device.getWindow().getDecorView(), "System");
        assertTrue(shown() instanceof DeviceSettingsFragment);
        list = texts();
        assertTrue(list.contains("Mode"));
        // The section opens collapsed: its items stay hidden until its header "Mode" is clicked,
        // and a second click folds them again.
        assertFalse(list.toString(), list.contains("No-frost temperature"));
        OpenSystem.click(device.getWindow().getDecorView(), "Mode");
        assertTrue(texts().contains("No-frost temperature"));
        OpenSystem.click(device.getWindow().getDecorView(), "Mode");
        assertFalse(texts().contains("No-frost temperature"));

        // the page without a title shows its items at once
        device.onBackPressed();
        // Back from a settings page returns to the list of pages.
        assertTrue(shown() instanceof SettingsListFragment);
        OpenSystem.click(device.getWindow().getDecorView(), "Hot water");
        assertTrue(texts().contains("Hot water setpoint"));
    }
}
