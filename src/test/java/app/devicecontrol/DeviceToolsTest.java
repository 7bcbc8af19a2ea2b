package app.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.device.SystemScreens;
import host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** DeviceActivity's page 11, the hub's command tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceToolsTest {
    private AppHost host;

    @After
    public void stop() {
        SystemScreens.close(host);
    }

    @Test
    public void showsTheHubsValuesAndRunsConfirmedCommands() throws Exception {
        host = new AppHost();
        DeviceActivity system = SystemScreens.open(host, "service");
        system.getMenuButton(11).performClick();
        WebView web = system.findViewById(R.id.webview);
        // The WebView is reloaded several times, so only the latest load is checked.
        host.runUntil(() -> shadowOf(web).getLastLoadData() != null && shadowOf(web).getLastLoadData().data.startsWith("W40001230456;"), 10000);
        // Values are URL-encoded: %20 stands for the space in the room name.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("100:name=Living%20room"));

        SystemScreens.tap(system, system.getString(R.string.la_memory));
        host.runUntil(() -> shadowOf(web).getLastLoadData().data.contains("<memory"), 10000);

        SystemScreens.tap(system, system.getString(R.string.la_update));
        // Nothing is sent before the confirmation.
        assertEquals("1.0.7.3", host.hub.value(0, "device_soft_version"));
        SystemScreens.tap(system, system.getString(R.string.yes));
        host.runUntil(() -> "1.0.7.14".equals(host.hub.value(0, "device_soft_version")), 10000);
    }
}
