package elvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;
import hub.HubStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;

/** The wizards that add a hub: its Wi-Fi setup (LormeDex), its pairing by typed serial and key, and the transfer of a system with its code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubWizardsTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private void click(WizardActivity wizard, int id) {
        wizard.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the hub Wi-Fi setup wizard (REPLACE: in place of system 1002, as the system list starts it) and sends the home network's settings from its Wi-Fi step. */
    private WizardActivity sendWifiSettings(String ssid, String action) {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(AppHost.app().getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        WizardActivity wizard = SystemScreens.start(host, WizardActivity.class, new Intent(AppHost.app(), WizardActivity.class).setAction(action)
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_HUB_SWITCH).putExtra("ARG_CURRENT_HUB_ID", 1002));
        if (action != null) {
            // the old hub's backup is found first
            host.runUntil(() -> wizard.findViewById(R.id.btn_next).isEnabled(), 10000);
            click(wizard, R.id.btn_next);
        }
        click(wizard, R.id.btn_skip);
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_next);
        ((EditText) wizard.findViewById(R.id.et_wifi_name)).setText(ssid);
        ((EditText) wizard.findViewById(R.id.et_wifi_passwd)).setText("pass1234");
        click(wizard, R.id.btn_continue);
        return wizard;
    }

    /** The phone joins the hub's access point (its connections are plain JVM sockets here). */
    private void joinHubAccessPoint() {
        Network hubAp = new Network(7) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                return url.openConnection();
            }
        };
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(hubAp);
    }

    @Test
    public void transferCodeMovesTheSystemToThisAccount() throws Exception {
        host = new AppHost();
        host.cloud.addAccount("ben@example.com", "secret3", "Ben");
        SystemScreens.login(null);
        String code = ((Element) MyApp.getApiClient().manageGa(AppHost.SYSTEM_ID, 2).getElementsByTagName("gacode").item(0)).getAttribute("code");
        MyApp.getApiClient().loginStandard(false, "ben@example.com", "secret3");
        WizardActivity wizard = SystemScreens.start(host, WizardActivity.class,
                new Intent(AppHost.app(), WizardActivity.class).putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_SYSTEM_TRANSFER));
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_continue);
        assertEquals(wizard.getString(R.string.this_field_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.et_transfer_code)).setText("1");
        click(wizard, R.id.btn_continue);
        host.runUntil(() -> wizard.findViewById(R.id.btn_continue).isEnabled() && SystemScreens.dialog() != null, 10000);
        assertTrue(SystemScreens.shows(wizard, "Wrong transfer code."));
        SystemScreens.tap(wizard, wizard.getString(R.string.ok));
        ((EditText) wizard.findViewById(R.id.et_transfer_code)).setText(code);
        click(wizard, R.id.btn_continue);
        host.runUntil(() -> wizard.findViewById(R.id.et_hubname) != null, 10000);
        Element system = (Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0);
        assertEquals("4", system.getAttribute("privileges"));
    }

    @Test
    public void manualEntryPairsTheTypedHub() throws Exception {
        host = new AppHost();
        SystemScreens.login(null);
        MyApp.getApiClient().removeDevice(AppHost.SYSTEM_ID);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        WizardActivity wizard = SystemScreens.start(host, WizardActivity.class,
                new Intent(AppHost.app(), WizardActivity.class).putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_HUB_14));
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_skip);
        click(wizard, R.id.btn_skip);
        ((EditText) wizard.findViewById(R.id.et_serialnumber)).setText("W40001230456");
        ((EditText) wizard.findViewById(R.id.et_devicekey)).setText("8f3a61c2");
        click(wizard, R.id.btn_pairhub);
        host.runUntil(() -> wizard.findViewById(R.id.et_hubname) != null, 10000);
        Element system = (Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0);
        assertEquals("1001 4", system.getAttribute("id") + " " + system.getAttribute("privileges"));
    }

    @Test
    public void hubNotFoundShowsTheFailedScreenThenTheWifiSettingsAgain() throws Exception {
        host = new AppHost();
        SystemScreens.login(null);
        WizardActivity wizard = sendWifiSettings("HomeNet", null);

        // the phone finds no hub access point
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onUnavailable();
        host.runUntil(() -> wizard.findViewById(R.id.btn_try_again) != null, 10000);
        assertTrue(SystemScreens.shows(wizard, wizard.getString(R.string.la_wifi_failed)));
        click(wizard, R.id.btn_try_again);
        assertEquals("HomeNet", ((TextView) wizard.findViewById(R.id.et_wifi_name)).getText().toString());
        assertTrue(SystemScreens.shows(wizard, wizard.getString(R.string.lormedex_pairing_problem_title)));
    }

    @Test
    public void hubSetupSendsTheWifiSettingsAddsTheHubAndNamesIt() throws Exception {
        host = new AppHost();
        SystemScreens.login(null);
        // the seed's hub, taken out of the account to be set up again
        MyApp.getApiClient().removeDevice(AppHost.SYSTEM_ID);
        WizardActivity wizard = sendWifiSettings("CottageNet", null);
        joinHubAccessPoint();
        host.runUntil(() -> wizard.findViewById(R.id.et_hubname) != null, 30000);
        assertEquals("CottageNet", host.hub.wifiSsid());
        ((EditText) wizard.findViewById(R.id.et_hubname)).setText("Cottage");
        click(wizard, R.id.btn_finish);
        host.runUntil(() -> wizard.findViewById(R.id.btn_quick_guide) != null, 10000);
        assertTrue(SystemScreens.shows(wizard, wizard.getString(R.string.wizard_hub_finish_info, "Cottage")));
        click(wizard, R.id.btn_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("Cottage", shadowOf(wizard).getResultIntent().getStringExtra("com.wundasmart.app.DATA_DEVICE_NAME"));
        Element system = (Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0);
        assertEquals(AppHost.SYSTEM_ID + " Cottage 4", system.getAttribute("id") + " " + system.getAttribute("name") + " " + system.getAttribute("privileges"));
    }

    @Test
    public void anEmptyBackupOfTheOldHubOffersNoRestore() throws Exception {
        host = new AppHost();
        SystemScreens.login(null);
        HubStub old = new HubStub(AppHost.SEED);
        host.cloud.addSystem(1002, AppHost.LOGIN, old, AppHost.SEED);
        old.backupSink.accept(new byte[0]);
        WizardActivity wizard = SystemScreens.start(host, WizardActivity.class, new Intent(AppHost.app(), WizardActivity.class).setAction("REPLACE")
                .putExtra(WizardActivity.ARG_SCHEMA_TYPE, WizardActivity.ID_HUB_SWITCH).putExtra("ARG_CURRENT_HUB_ID", 1002));
        host.runUntil(() -> ((TextView) wizard.findViewById(R.id.txt_backupinfo)).length() > 0, 10000);
        assertFalse(wizard.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void replacingAHubRestoresTheOldHubsBackupIntoTheNewOne() throws Exception {
        host = new AppHost();
        SystemScreens.login(null);
        // the old hub (another serial), backed up through the service with a frost setpoint of its own
        File seed = File.createTempFile("old", ".xml");
        seed.deleteOnExit();
        Files.writeString(seed.toPath(), Files.readString(AppHost.SEED.toPath()).replace("sn=\"W40001230456\"", "sn=\"W40001230457\""));
        HubStub old = new HubStub(seed);
        old.start();
        host.cloud.addSystem(1002, AppHost.LOGIN, old, seed);
        old.setValue(0, "temp_no_frost", "11.5");
        MyApp.appServices.createPresenter(1002).connect();
        // the seed's hub, out of the account, takes its place
        MyApp.getApiClient().removeDevice(AppHost.SYSTEM_ID);
        WizardActivity wizard = sendWifiSettings("HomeNet", "REPLACE");
        joinHubAccessPoint();
        host.runUntil(() -> wizard.findViewById(R.id.btn_restore) != null, 30000);
        click(wizard, R.id.btn_restore);
        host.runUntil(wizard::isFinishing, 10000);
        old.stop();
        assertEquals("11.5", host.hub.value(0, "temp_no_frost"));
    }
}
