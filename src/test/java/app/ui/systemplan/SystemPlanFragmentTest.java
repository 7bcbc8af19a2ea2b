package app.ui.systemplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowDialog;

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
        // On the Basic plan archiving is disabled and no backup time is shown.
        assertFalse(device.findViewById(R.id.btn_ArchiveNow).isEnabled());
        assertEquals("", text(device, R.id.txt_LastBackup));

        // the cards open and close on their titles
        View backup = device.findViewById(R.id.ll_CloudBackup);
        // Cards start folded.
        assertEquals(View.GONE, backup.getVisibility());
        OpenSystem.click(device.getWindow().getDecorView(), "Cloud backup");
        assertEquals(View.VISIBLE, backup.getVisibility());
    }

    @Test
    public void paidPlanArchivesTheHubNowAndShowsTheNewBackupTime() throws Exception {
        // the cloud lists the system with the Premium plan for another month
        DeviceItem item = OpenSystem.item(AppHost.SYSTEM_ID);
        // Reaches the hub directly, with no request recording.
        item.ip = host.hub.address();
        item.subLevel = 2;
        // The L keeps this from overflowing int: 30 days is 2,592,000,000 ms, above 2,147,483,647.
        item.subValidDate = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        DeviceActivity device = OpenSystem.open(host, item);
        OpenSystem.page(host, device, R.id.menuMyList);
        // Formats in the default time zone, as the page formats the expiry time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        assertEquals("Active plan: Premium\n\nValid until " + format.format(item.subValidDate), text(device, R.id.txt_HubSubPlan));
        assertEquals("Extend plan", text(device, R.id.btn_contact));
        assertEquals("Last backup: No backup", text(device, R.id.txt_LastBackup));

        device.findViewById(R.id.btn_ArchiveNow).performClick();
        // Archiving goes through the cloud and the hub, so allow 15 s.
        host.runUntil(() -> !text(device, R.id.txt_LastBackup).endsWith("No backup"), 15000);
        assertEquals("99", host.hub.value(0, "bkp_s"));
        // bkp_l is in seconds; multiply by 1000 for the formatter.
        String made = format.format(Long.parseLong(host.hub.value(0, "bkp_l")) * 1000);
        assertEquals("Last backup: " + made, text(device, R.id.txt_LastBackup));
    }

    @Test
    public void addUserOpensTheUsersPageWhereSharesAreAddedAndRemoved() throws Exception {
        // A second account that the system can be shared with.
        host.cloud.addAccount("ben@example.com", "secret2", "Ben");
        DeviceActivity device = OpenSystem.open(host);
        OpenSystem.page(host, device, R.id.menuMyList);
        device.findViewById(R.id.btn_AddUser).performClick();
        ListView users = (ListView) device.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        host.runUntil(() -> users.getCount() == 1, 15000);
        assertEquals("Add user", users.getItemAtPosition(0));

        // Position 0 is the "Add user" row while there are no shares.
        users.performItemClick(null, 0, 0);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog share = ShadowDialog.getLatestDialog();
        // Yes stays disabled until a login is entered.
        assertFalse(share.findViewById(R.id.btn_yes).isEnabled());
        ((EditText) share.findViewById(R.id.et_share_device_login)).setText("ben@example.com");
        ((RadioButton) share.findViewById(R.id.rb_Priv2)).setChecked(true);
        share.findViewById(R.id.btn_yes).performClick();
        host.runUntil(() -> users.getCount() == 2, 15000);
        // The new share is listed before "Add user", and rb_Priv2 shows as Administrator.
        assertEquals("ben@example.com (Administrator)", users.getItemAtPosition(0));

        users.performItemClick(null, 0, 0);
        // Waits for a dialog other than the share dialog, the edit dialog for the share.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The login of an existing share cannot be changed, only the share removed.
        assertFalse(edit.findViewById(R.id.et_share_device_login).isEnabled());
        edit.findViewById(R.id.btn_remove).performClick();
        // Removing the share leaves only the "Add user" row.
        host.runUntil(() -> users.getCount() == 1, 15000);
    }
}
