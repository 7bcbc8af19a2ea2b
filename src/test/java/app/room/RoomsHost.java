package app.room;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import app.device.WeekSchedule;
import app.util2.OpenSystem;
import host.AppHost;
import hub.HubStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone for the rooms tests: AppHost with the stand-ins, the system opened as the app opens
 * it, and the hub reached on the LAN through a pass-through that notes each path the app asks for.
 */
public class RoomsHost {

    public final AppHost host;
    /** Hub paths the app requested on the LAN, e.g. "cmd.cgi?cmd=3&hw_boost_time=3600". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer lan;
    private DeviceService service;
    /** What DeviceActivity asked for when it connected (an owner's not yet set up system: SetupNewDeviceActivity). */
    public Intent openedOnConnect;

    public RoomsHost() throws Exception {
        host = new AppHost();
        lan = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lan.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString().substring(1);
            requests.add(path);
            HttpURLConnection hub = (HttpURLConnection) new URL("http://" + host.hub.address() + "/" + path).openConnection();
            hub.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            int code = hub.getResponseCode();
            HubStub.send(exchange, code, "text/plain", (code < 400 ? hub.getInputStream() : hub.getErrorStream()).readAllBytes());
        });
        lan.start();
    }

    /** Stops the service's polling and lets the app's background work end, so none of it reaches the next test. */
    public void stop() {
        if (service != null)
            service.stopThread();
        OpenSystem.waitFor(host, true);
        host.stop();
        lan.stop(0);
    }

    /** The stand-in account's system as the system list shows it, reached on the LAN. */
    public DeviceItem login() throws Exception {
        MyApp.getApiClient().loginStandard(false, AppHost.LOGIN, AppHost.PASSWORD);
        DeviceItem item = new DeviceItem();
        item.readFromXml((Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0));
        item.ip = lan.getAddress().getHostString() + ":" + lan.getAddress().getPort();
        return item;
    }

    /** DeviceListActivity opens the system: DeviceActivity connects through DeviceService and shows the rooms page. */
    public DeviceActivity openHome() throws Exception {
        DeviceItem item = login();
        service = host.provideService(DeviceService.class);
        Intent intent = new Intent(AppHost.app(), DeviceActivity.class).putExtra(DeviceService.INTENT_EXTRA_DEVICE_LIST_ITEM, item);
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).create();
        host.deliverStartedServices();
        DeviceActivity device = controller.start().postCreate(null).resume().visible().get();
        host.runUntil(() -> device.findViewById(R.id.rv_RoomList) != null, 30000);
        idle();
        openedOnConnect = shadowOf(device).getNextStartedActivity();
        shadowOf(device).getNextStartedActivityForResult();
        return device;
    }

    /** The system connected as DeviceService connects it, for screens opened from a connected system. */
    public WundaDevice connect() throws Exception {
        DeviceItem item = login();
        service = host.provideService(DeviceService.class);
        MyApp.appServices.setDevice(item);
        WundaDevice device = MyApp.getApiConfig();
        device.switchToLocal(item.ip);
        device.connectAuto2(AppHost.app());
        device.initStore(AppHost.app());
        return device;
    }

    /** The last activity start() started, to move it on through its lifecycle. */
    public ActivityController<? extends Activity> started;

    /** Starts an activity with the intent its caller builds, as the system would. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(AppHost.app(), type)).create();
        started = controller;
        host.deliverStartedServices();
        T activity = controller.start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    /** Runs the main thread, then lets the next frames be drawn. */
    public void idle() {
        host.runUntil(() -> true, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The slots of one day of the first room's schedule as the hub holds them now. */
    public int[] scheduleOnHub(int day) {
        WeekSchedule week = new WeekSchedule();
        week.decode(host.hub.value(100, "tbl"));
        return week.getDayRow(day).clone();
    }

    /** Shows the page of a screen's bottom navigation (a room's or the hot water's control, schedule, settings). */
    public void showPage(Activity screen, int page) {
        BottomNavigationView navigation = screen.findViewById(R.id.navigation);
        navigation.setSelectedItemId(navigation.getMenu().getItem(page).getItemId());
        idle();
    }

    public void click(View view) {
        view.performClick();
        idle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V inDialog(int id) {
        return (V) dialog().findViewById(id);
    }

    /** The first view under root that shows the text (a row of a list, a button). */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps what shows the text (a row, a button, a list item) under root, as a finger would. */
    public void tap(View root, String text) {
        View view = withText(root, text);
        while (!view.hasOnClickListeners() && !view.isClickable())
            view = (View) view.getParent();
        click(view);
    }

    /** Taps the text in the dialog on top. */
    public void tapInDialog(String text) {
        tap(dialog().getWindow().getDecorView(), text);
    }

    /** The texts a screen shows and, when one is showing, those of its dialog. */
    public static List<String> texts(Activity activity) {
        return AppHost.visibleTexts(activity);
    }

    /** Whether the activity asked for the given screen (startActivity or for a result). */
    public static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }
}

