// Stand-in for the phone around the app (Robolectric is the Android host here): it starts the
// cloud and hub stand-ins on loopback and points the address settings at them, and does the
// system's part for the app's own classes — it starts the activities the app asks for and hands
// their results back, starts and binds the services the app asks for, runs the main thread while
// the app's background work finishes, and reads what a screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.ApiClient;
import cloud.CloudStub;
import hub.HubStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AppHost {

    public static final File SEED = new File("stubs/hub/system.xml");
    public static final String LOGIN = "anna@example.com";
    public static final String PASSWORD = "secret1";
    public static final int SYSTEM_ID = 1001;
    /** The service account: the attributes the app gates on, owner rights (4) on every paired system. */
    public static final String SERVICE_LOGIN = "sam@example.com";
    public static final String SERVICE_PASSWORD = "secret2";
    public static final String SERVICE_ATTRS = "test,service,firmware,log";

    public final HubStub hub;
    public final CloudStub cloud;
    private final List<Service> services = new ArrayList<>();

    /** Starts a hub and the cloud service with one account owning it and a service account, and points the app at them. */
    public AppHost() throws Exception {
        hub = new HubStub(SEED);
        hub.start();
        cloud = new CloudStub();
        cloud.start();
        cloud.addAccount(LOGIN, PASSWORD, "Anna");
        cloud.addAccount(SERVICE_LOGIN, SERVICE_PASSWORD, "Sam", SERVICE_ATTRS);
        cloud.addSystem(SYSTEM_ID, LOGIN, hub, SEED);
        System.setProperty("app.url.cloud", cloud.apiUrl());
        System.setProperty("app.url.resources", cloud.apiUrl());
        System.setProperty("app.url.remotelog", cloud.url());
        System.setProperty("app.url.firmware", cloud.url());
        System.setProperty("app.url.promotion", cloud.url());
        System.setProperty("app.addr.discovery", "127.0.0.1");
        System.setProperty("app.port.discovery", Integer.toString(hub.discoveryPort()));
        System.setProperty("app.addr.hubap", hub.address().split(":")[0]);
        System.setProperty("app.port.hubap", hub.address().split(":")[1]);
        // read once when ApiClient loads, which may have happened in an earlier run of the sandbox
        ApiClient.baseUrl = cloud.apiUrl();
        // the phone is on a Wi-Fi network with internet access
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    public void stop() {
        // Every provided service gets onDestroy here, bound or not; Android destroys a service
        // only once no client binds it and no start keeps it running.
        for (Service s : services)
            s.onDestroy();
        hub.stop();
        cloud.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Nobody logged in: the app's stored settings are empty. */
    public static void clearSettings() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
    }

    /** Creates the service the app binds and starts (as the system would on first use) and serves its binder. */
    public <T extends Service> T provideService(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.add(service);
        Intent intent = new Intent(app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /** Delivers the start requests the app sent since the last call to the services it provides. */
    public void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            for (Service s : services)
                if (started.getComponent() != null && started.getComponent().getClassName().equals(s.getClass().getName()))
                    s.onStartCommand(started, 0, 1);
        }
    }

    /** Starts the activity the given one asked for with startActivityForResult. */
    public <T extends Activity> ActivityController<T> startRequested(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null || !next.intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError(type.getSimpleName() + " was not started by " + from.getClass().getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).create();
        // services started in onCreate get their start before any bind made in onResume connects
        deliverStartedServices();
        return controller.start().postCreate(null).resume().visible();
    }

    /** Hands a finished activity's result back to the one that started it. */
    public static void returnResult(Activity from, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(from).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
    }

    /** Runs the main thread until the condition holds (background work posts its results there). */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a screen shows, top to bottom, then those of the dialog on top of it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        measure(root);
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            measure(d);
            collect(d, texts);
        }
        return texts;
    }

    private static void measure(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0)
                text = ((TextView) view).getHint();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<View> children = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++)
                children.add(group.getChildAt(i));
            children.sort((a, b) -> a.getTop() != b.getTop() ? Integer.compare(a.getTop(), b.getTop()) : Integer.compare(a.getLeft(), b.getLeft()));
            for (View child : children)
                collect(child, texts);
        }
    }
}
