package app.util2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceService;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import host.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test set-up: opens a system of the stand-in account as DeviceListActivity does (logged in,
 * DeviceActivity started with the system's list item, on the LAN at the hub's address; the
 * service connects it and the home page shows), and finds what a screen or its dialog shows.
 */
public class OpenSystem {
    private static ActivityController<DeviceActivity> opened;

    /** The system's item in the account's list, after logging in as DeviceListActivity does. */
    public static DeviceItem item(int systemId) throws Exception {
        return item(systemId, AppHost.LOGIN, AppHost.PASSWORD);
    }

    public static DeviceItem item(int systemId, String login, String password) throws Exception {
        MyApp.getApiClient().loginStandard(false, login, password);
        NodeList list = MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device");
        for (int i = 0; i < list.getLength(); i++) {
            DeviceItem d = new DeviceItem();
            d.readFromXml((Element) list.item(i));
            if (d.id == systemId)
                return d;
        }
        return null;
    }

    public static DeviceActivity open(AppHost host, int systemId, String hubAddress) throws Exception {
        DeviceItem item = item(systemId);
        item.ip = hubAddress;
        return open(host, item);
    }

    public static DeviceActivity open(AppHost host, DeviceItem item) throws Exception {
        fastCards();
        host.provideService(DeviceService.class);
        Intent intent = new Intent(AppHost.app(), DeviceActivity.class).putExtra(DeviceService.INTENT_EXTRA_DEVICE_LIST_ITEM, item);
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).create();
        opened = controller;
        host.deliverStartedServices();
        DeviceActivity device = controller.start().postCreate(null).resume().visible().get();
        host.runUntil(() -> device.findViewById(R.id.rv_RoomList) != null, 30000);
        // the owner's new-system setup the home page offers is left unopened
        while (org.robolectric.Shadows.shadowOf(device).getNextStartedActivityForResult() != null);
        return device;
    }

    /**
     * Robolectric's legacy Path.op (java.awt Area, the only graphics on aarch64 Linux) takes
     * seconds for each card shape; without the edge intersection check (shared by all shapes drawn
     * on the main thread) the cards' shapes are built without it.
     */
    public static void fastCards() {
        new com.google.android.material.shape.MaterialShapeDrawable().setEdgeIntersectionCheckEnable(false);
    }

    public static DeviceActivity open(AppHost host) throws Exception {
        return open(host, AppHost.SYSTEM_ID, host.hub.address());
    }

    /**
     * Lets the app's background work end, then leaves the system as the user does (the activity
     * pauses, which stops the service's polling thread), so none of it reaches the next test.
     */
    public static void close(AppHost host) {
        waitFor(host, false);
        if (opened != null)
            opened.pause().stop().destroy();
        opened = null;
        waitFor(host, true);
    }

    /** Until no thread the app started is running (the service's polling thread only if asked). */
    public static void waitFor(AppHost host, boolean polling) {
        try {
            host.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !t.getKey().isDaemon()
                    && t.getKey().getName().matches("Thread-\\d+") && (polling || !java.util.Arrays.toString(t.getValue()).contains("DeviceService.run"))), 15000);
        } catch (AssertionError stillBusy) {
            // a request that has not timed out yet
        }
    }

    /** The drawer's page with the given menu id, as the menu opens it. */
    public static Fragment page(AppHost host, DeviceActivity device, int menuId) {
        device.selectPage(menuId);
        host.runUntil(() -> true, 0);
        return device.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown view whose text is the given one, in the dialog on top if one shows, else in root. */
    public static View find(View root, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? search(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : search(root, text);
    }

    private static View search(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = search(((ViewGroup) view).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    /** Clicks what shows the text (or the row holding it). */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("not shown: " + text);
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
    }
}
