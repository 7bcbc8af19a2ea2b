package devicecontrol;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** DeviceActivity's page 12: the connection and the system device's values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemFragmentTest {
    private AppHost host;

    @After
    public void stop() {
        // host is set in the test, so the close uses the host that test created.
        SystemScreens.close(host);
    }

    @Test
    public void showsTheConnectionAndTheSystemDevice() throws Exception {
        host = new AppHost();
        DeviceActivity system = SystemScreens.open(host, "service");
        // Menu button 12 opens the system page.
        system.getMenuButton(12).performClick();
        String text = ((TextView) system.findViewById(R.id.txt_info)).getText().toString();
        // The page text is the failure message, so a mismatch shows what was displayed.
        assertTrue(text, text.contains("Name: Home") && text.contains("Connection: local") && text.contains("Access: owner"));
        assertTrue(text, text.contains("System type: LormeDex") && text.contains("Flow water temperature: 47.5 °C"));

        // Changing the hub value must reach the open page without reopening it. The temperature
        // keeps one decimal, so 52.0 rather than 52.
        host.hub.setValue(0, "ot_fwt", "52.0");
        host.runUntil(() -> ((TextView) system.findViewById(R.id.txt_info)).getText().toString().contains("Flow water temperature: 52.0 °C"), 10000);
    }
}
