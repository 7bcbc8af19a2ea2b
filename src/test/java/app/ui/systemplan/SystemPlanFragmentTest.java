package app.ui.systemplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import app.util2.OpenSystem;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The drawer's plan page: the system's plan and, on a paid plan, archiving the hub's data now. */
@RunWith(RobolectricTestRunner.class)
public class SystemPlanFragmentTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        OpenSystem.close(host);
        host.stop();
    }

    private static String text(DeviceActivity device, int id) {
        return ((TextView) device.findViewById(id)).getText().toString();
    }

    @Test
    public void basicPlanOffersAnUpgradeAndNoArchive() throws Exception {
        DeviceActivity device = OpenSystem.open(host);
        OpenSystem.page(host, device, R.id.menuMyList);
        assertEquals("ID: " + AppHost.SYSTEM_ID, text(device, R.id.txt_HubId));
        assertTrue(text(device, R.id.txt_HubSubPlan).startsWith("Active plan: Basic\n\nUpgrade your plan"));
        assertEquals("Contact us", text(device, R.id.btn_contact));
        assertEquals("The Basic plan lets you share the system with 3 users.", text(device, R.id.txt_maxsharesinfo));
        assertFalse(device.findViewById(R.id.btn_ArchiveNow).isEnabled());
        assertEquals("", text(device, R.id.txt_LastBackup));

        // the cards open and close on their titles
        View backup = device.findViewById(R.id.ll_CloudBackup);
        assertEquals(View.GONE, backup.getVisibility());
        OpenSystem.click(device.getWindow().getDecorView(), "Cloud backup");
        assertEquals(View.VISIBLE, backup.getVisibility());
    }

    @Test
    public void paidPlanArchivesTheHubNowAndShowsTheNewBackupTime() throws Exception {
        // the cloud lists the system with the Premium plan for another month
        DeviceItem item = OpenSystem.item(AppHost.SYSTEM_ID);
        item.ip = host.hub.address();
        item.subLevel = 2;
        item.subValidDate = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        DeviceActivity device = OpenSystem.open(host, item);
        OpenSystem.page(host, device, R.id.menuMyList);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        assertEquals("Active plan: Premium\n\nValid until " + format.format(item.subValidDate), text(device, R.id.txt_HubSubPlan));
        assertEquals("Extend plan", text(device, R.id.btn_contact));
        assertEquals("Last backup: No backup", text(device, R.id.txt_LastBackup));

        device.findViewById(R.id.btn_ArchiveNow).performClick();
        host.runUntil(() -> !text(device, R.id.txt_LastBackup).endsWith("No backup"), 15000);
        assertEquals("99", host.hub.value(0, "bkp_s"));
        String made = format.format(Long.parseLong(host.hub.value(0, "bkp_l")) * 1000);
        assertEquals("Last backup: " + made, text(device, R.id.txt_LastBackup));
    }
}
