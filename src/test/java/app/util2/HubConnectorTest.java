package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.activities.LormeDexFirmwareRecovery;
import com.wundasmart.app.R;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Firmware recovery as the system page opens it: the hub resets into its boot loader, the phone
 * joins the hub's boot network and the hub (at the start's hub access point settings) takes the
 * image and reports it done.
 */
@RunWith(RobolectricTestRunner.class)
public class HubConnectorTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Starts the recovery screen; the hub is told to reset into boot mode, and its boot network comes up. */
    private LormeDexFirmwareRecovery startRecovery() throws Exception {
        MyApp.getApiClient().loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        Intent intent = new Intent(AppHost.app(), LormeDexFirmwareRecovery.class).putExtra("ARG_ID", AppHost.SYSTEM_ID);
        LormeDexFirmwareRecovery screen = Robolectric.buildActivity(LormeDexFirmwareRecovery.class, intent).setup().get();
        screen.findViewById(R.id.btn_Start).performClick();
        host.runUntil(() -> !shadowOf(cm()).getNetworkCallbacks().isEmpty() && host.hub.inBootLoader(), 10000);
        return screen;
    }

    /** The phone joins the boot network; the screen works until it shows Disconnected. */
    private void joinBootNetwork(LormeDexFirmwareRecovery screen) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm()).getNetworkCallbacks())
            if (callback.getClass().getName().startsWith(HubConnector.class.getName()))
                callback.onAvailable(cm().getActiveNetwork());
        host.runUntil(() -> ((TextView) screen.findViewById(R.id.txt_Status)).getText().toString().equals("Disconnected."), 10000);
    }

    @Test
    public void flashesTheChosenImageOverTheBootNetworkAndReportsDone() throws Exception {
        LormeDexFirmwareRecovery screen = startRecovery();
        joinBootNetwork(screen);

        byte[] image = Files.readAllBytes(Paths.get("src/main/assets/Firmware/wunda_4.0_1.0.7.14.bin"));
        assertArrayEquals(image, host.hub.image());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertTrue(((TextView) screen.findViewById(R.id.txt_log)).getText().toString().contains("on connect\non disconnect"));
    }

    @Test
    public void aBootNetworkWithoutTheHubEndsWithTheErrorShown() throws Exception {
        LormeDexFirmwareRecovery screen = startRecovery();
        // nothing answers at the hub's boot address
        System.setProperty("app.port.hubap", "9");
        joinBootNetwork(screen);
        assertTrue(((TextView) screen.findViewById(R.id.txt_log)).getText().toString().contains("Error: "));
    }

    private static ConnectivityManager cm() {
        return AppHost.app().getSystemService(ConnectivityManager.class);
    }
}
