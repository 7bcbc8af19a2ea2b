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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Firmware recovery as the system page opens it: the phone joins the hub's boot network and the
 * hub (a TCP peer here, at the start's hub address and the port setting pointed at it) takes the
 * image and reports its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class HubConnectorTest {
    private AppHost host;
    private ServerSocket hub;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        hub = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("app.port.hubap", Integer.toString(hub.getLocalPort()));
        new Thread(this::bootLoader).start();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("app.port.hubap");
        if (hub != null)
            hub.close();
        host.stop();
    }

    /** The hub in boot mode: asks for the image, reads "<length>;" and the image, reports half and then all. */
    private void bootLoader() {
        try (Socket s = hub.accept()) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(">APP=\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder length = new StringBuilder();
            for (int c = in.read(); c != ';'; c = in.read())
                length.append((char) c);
            byte[] image = in.readNBytes(Integer.parseInt(length.toString()));
            synchronized (received) {
                received.write(image);
            }
            out.write((">STATUS=7;RECEIVED: " + image.length / 2 + ";\n>STATUS=0;\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            in.read();
        } catch (Exception e) {
            // closed by the test
        }
    }

    @Test
    public void flashesTheChosenImageOverTheBootNetworkAndReportsDone() throws Exception {
        MyApp.getApiClient().loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        Intent intent = new Intent(AppHost.app(), LormeDexFirmwareRecovery.class).putExtra("ARG_ID", AppHost.SYSTEM_ID);
        LormeDexFirmwareRecovery screen = Robolectric.buildActivity(LormeDexFirmwareRecovery.class, intent).setup().get();
        screen.findViewById(R.id.btn_Start).performClick();
        // the hub is told to reset into boot mode, and the phone joins its boot network
        host.runUntil(() -> !shadowOf(cm()).getNetworkCallbacks().isEmpty(), 10000);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm()).getNetworkCallbacks())
            if (callback.getClass().getName().startsWith(HubConnector.class.getName()))
                callback.onAvailable(cm().getActiveNetwork());
        host.runUntil(() -> ((TextView) screen.findViewById(R.id.txt_Status)).getText().toString().equals("Disconnected."), 10000);

        byte[] image = Files.readAllBytes(Paths.get("src/main/assets/Firmware/wunda_4.0_1.0.7.14.bin"));
        synchronized (received) {
            assertArrayEquals(image, received.toByteArray());
        }
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertTrue(((TextView) screen.findViewById(R.id.txt_log)).getText().toString().contains("on connect\non disconnect"));
    }

    private static ConnectivityManager cm() {
        return AppHost.app().getSystemService(ConnectivityManager.class);
    }
}
