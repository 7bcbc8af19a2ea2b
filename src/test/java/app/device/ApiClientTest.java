package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceFinder;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The cloud account calls against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private AppHost host;
    private ApiClient api;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        host.cloud.addAccount("ben@example.com", "secret3", "Ben");
        api = MyApp.getApiClient();
    }

    @After
    public void stop() {
        host.stop();
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void fails(long code, String message, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (ApiException e) {
            assertEquals(code, e.errorCode);
            if (message != null)
                assertEquals(message, e.errorMessage);
        }
    }

    private Element system() throws Exception {
        return (Element) api.getDeviceList(true).getElementsByTagName("device").item(0);
    }

    @Test
    public void accountIsCreatedModifiedAndRemoved() throws Exception {
        assertTrue(api.createAccount(" carl@example.com ", "secret4", "Carl", "en"));
        fails(0x8007, "CLIENT_NOT_ACTIVE", () -> api.loginStandard(false, "carl@example.com", "secret4"));
        fails(0x8006, "WRONG_HASH", () -> api.confirmAccount("carl@example.com", "0"));
        assertTrue(api.resetPassword(AppHost.LOGIN));
        fails(0x8006, "WRONG_HASH", () -> api.confirmPasswordReset(AppHost.LOGIN, "0", "other1"));

        api.loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        assertEquals("Anna", api.getClientName());
        assertTrue(api.isLoggedIn());
        fails(0x8006, "INCORRECT_CURRENT_PASSWORD", () -> api.modifyAccount(AppHost.LOGIN, "wrong", "secret9", "Anna", "en"));
        assertTrue(api.modifyAccount(AppHost.LOGIN, AppHost.PASSWORD, "secret9", "Anna Smith", "en"));
        assertEquals("Anna Smith", api.getClientName());
        api.loginStandard(false, AppHost.LOGIN, "secret9");
        assertEquals("Anna Smith", api.getClientName());

        fails(0x8006, "INCORRECT_CURRENT_PASSWORD", () -> api.removeAccount("wrong"));
        assertTrue(api.removeAccount("secret9"));
        assertFalse(api.isLoggedIn());
        fails(0x8002, "LOGIN_OR_PASSWORD_ERROR", () -> api.loginStandard(false, AppHost.LOGIN, "secret9"));
    }

    @Test
    public void systemIsRenamedSharedMovedAndPairedAgain() throws Exception {
        api.loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        assertEquals("Home", system().getAttribute("name"));
        assertTrue(api.setDeviceParams(AppHost.SYSTEM_ID, "Cottage", 2));
        assertEquals("Cottage", system().getAttribute("name"));
        assertEquals("2", system().getAttribute("img"));
        api.share(AppHost.SYSTEM_ID, "login=ben%40example.com&priv=2");
        assertEquals(1, api.share(AppHost.SYSTEM_ID, "").getElementsByTagName("user").getLength());
        String code = ((Element) api.manageGa(AppHost.SYSTEM_ID, 2).getElementsByTagName("gacode").item(0)).getAttribute("code");

        api.loginStandard(false, "ben@example.com", "secret3");
        assertEquals("2", system().getAttribute("privileges"));
        fails(0x8006, "WRONG_GACODE", () -> api.moveDevice("1", null, 0));
        Document moved = api.moveDevice(code, "Ben's", 0);
        assertEquals(String.valueOf(AppHost.SYSTEM_ID), ((Element) moved.getElementsByTagName("device").item(0)).getAttribute("id"));
        assertEquals("4", system().getAttribute("privileges"));

        assertTrue(api.removeDevice(AppHost.SYSTEM_ID));
        assertEquals(0, api.getDeviceList(false).getElementsByTagName("device").getLength());
        DeviceFinder.DeviceHash hash = DeviceFinder.tryFetchDeviceHash(host.hub.address(), "root:root");
        DeviceAddResult added = api.addDeviceByMode(ApiClient.PairMode.Hash, hash.serialNumber, hash.randomHash, "Home", true);
        assertTrue(added.ok);
        assertEquals(AppHost.SYSTEM_ID, added.devId);
        assertEquals("4", system().getAttribute("privileges"));
    }

    @Test
    public void replyStatusesMapToApiErrors() throws Exception {
        fails(0x8002, "LOGIN_OR_PASSWORD_ERROR", () -> api.loginStandard(false, AppHost.LOGIN, "wrong"));
        fails(32772, null, () -> api.loginStandard(false, "", "x"));
        fails(0x8004, "NOT_LOGGED_IN", () -> api.getDeviceList(false));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger okRequests = new AtomicInteger();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "not xml".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/ok")) {
                okRequests.incrementAndGet();
                exchange.getResponseHeaders().add("api-status", "ok");
            }
            exchange.sendResponseHeaders(path.length() == 4 ? Integer.parseInt(path.substring(1)) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            fails(33024, null, () -> api.getXml(url + "403"));
            fails(28673, "HTTP Status Code: 404", () -> api.getXml(url + "404"));
            fails(33026, null, () -> api.getXml(url + "426"));
            fails(28673, null, () -> api.getXml(url + "500"));
            fails(32768, "Wrong status", () -> api.getXml(url + "plain"));
            fails(32781, null, () -> api.getXml(url + "ok"));
            // a reply that is not XML is not asked for a second time
            assertEquals(1, okRequests.get());
        } finally {
            server.stop(0);
        }
        server.stop(0);
        fails(28673, null, () -> api.getXml(url + "ok"));
    }
}
