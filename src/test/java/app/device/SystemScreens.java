package app.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.WundaDevice;
import com.wundasmart.app.R;

import host.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

/**
 * Test support: opens the stand-in's system as the system list does and taps what a screen shows.
 */
public final class SystemScreens {
    /** The DeviceService the app binds, as the phone runs it. */
    public static DeviceService service;

    /** Logs in with the stand-in's account, or with its service account where that has the attrs. */
    public static void login(String attrs) throws Exception {
        // A null attrs always logs in with the standard account.
        boolean service = attrs != null && AppHost.SERVICE_ATTRS.contains(attrs);
        MyApp.getApiClient().loginStandard(false, service ? AppHost.SERVICE_LOGIN : AppHost.LOGIN, service ? AppHost.SERVICE_PASSWORD : AppHost.PASSWORD);
    }

    /** The demo system (its data from the app's resources, no hub), opened as DeviceService opens a system. */
    public static WundaDevice demo() throws Exception {
        MyApp.getApiClient().loginStandard(false, "demo", "demo");
        DeviceItem demo = new DeviceItem();
        demo.id = -2;
        demo.hardVersion = "4.0";
        demo.softVersion = "1.0.7.3";
        demo.privileges = UserPrivilege.owner;
        MyApp.appServices.setDevice(demo);
        WundaDevice device = MyApp.getApiConfig();
        device.connectAuto2(AppHost.app());
        device.initStore(AppHost.app());
        return device;
    }

    /** The system's row of the cloud's list, reachable on the LAN. */
    public static DeviceItem systemItem(AppHost host) throws Exception {
        DeviceItem item = new DeviceItem();
        item.readFromXml((Element) MyApp.getApiClient().getDeviceList(false).getElementsByTagName("device").item(0));
        // The cloud's row is kept, but the address is set to the hub's, so the app reaches it on
        // the LAN.
        item.ip = host.hub.address();
        return item;
    }

    /** DeviceActivity as the system list opens it, once DeviceService reports the hub connected. */
    public static DeviceActivity open(AppHost host, String attrs) throws Exception {
        host.hub.setValue(0, "setup", "1");
        login(attrs);
        // Kept so close() can stop its poll thread.
        service = host.provideService(DeviceService.class);
        Intent intent = new Intent(AppHost.app(), DeviceActivity.class).putExtra(DeviceService.INTENT_EXTRA_DEVICE_LIST_ITEM, systemItem(host));
        DeviceActivity a = start(host, DeviceActivity.class, intent);
        // A finishing activity also ends the wait, so a failed open returns without waiting out
        // the 30 s.
        host.runUntil(() -> a.findViewById(R.id.ll_connecting).getVisibility() != View.VISIBLE || a.isFinishing(), 30000);
        return a;
    }

    /** Ends the service's poll thread (the activity would on pause) and the stand-ins. */
    public static void close(AppHost host) {
        // The check lets close run when open never got as far as binding. Clearing the field keeps
        // the next test from seeing this service.
        if (service != null)
            service.stopThread();
        service = null;
        host.stop();
    }

    public static <T extends Activity> T start(AppHost host, Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        // Services started in onCreate are delivered before onStart and onResume run.
        host.deliverStartedServices();
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Starts the activity of that type the app asked for last (skipping others it asked for). */
    public static <T extends Activity> T started(AppHost host, Activity from, Class<T> type) {
        Intent next;
        // Each intent read is removed from the shadow's queue, so intents of other types skipped
        // here are gone for later calls.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                return start(host, type, next);
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        // Posted work runs first, so a dialog shown by it is already up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog also returns a dismissed dialog, hence the isShowing check.
        return d != null && d.isShowing() ? d : null;
    }

    /** The first text field of the dialog on top. */
    public static EditText field() {
        // Needs a dialog on top. With none, dialog() is null and this throws.
        return (EditText) first(dialog().getWindow().getDecorView(), EditText.class);
    }

    private static View first(View v, Class<?> type) {
        // Depth-first, root included, and the first match in child order wins.
        if (type.isInstance(v))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Whether the screen (or its dialog) shows the text. */
    public static boolean shows(Activity a, String text) {
        return find(a, text) != null;
    }

    /** Taps what shows the text: its clickable holder, or its row of a list. */
    public static void tap(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(a, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(a));
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            // The nearest list row or clickable holder wins. A row goes through performItemClick
            // so the list's item listener fires.
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (p.isClickable()) {
                // performClick would run a disabled view's listener, so this stops a tap a user
                // could not make.
                if (!p.isEnabled())
                    throw new AssertionError("\"" + text + "\" is disabled");
                p.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" can't be tapped");
    }

    private static View find(Activity a, String text) {
        Dialog d = dialog();
        // The dialog is searched first, so a text shown on both resolves to the dialog.
        View found = d != null ? find(layout(d.getWindow().getDecorView()), text) : null;
        return found != null ? found : find(layout(a.getWindow().getDecorView()), text);
    }

    private static View layout(View root) {
        // Measuring and laying out at a fixed 1080 × 2400 makes lists create their row views
        // before the search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        return root;
    }

    private static View find(View v, String text) {
        // A hidden or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // Only the whole trimmed text matches, so "Slot 72:" must be a view's entire text.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        }
        return null;
    }
}
