package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.location.GeofenceTransitionsIntentService;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

import androidx.fragment.app.Fragment;

import app.geo.LocationHelper;
import app.geo.LocationHelpers;
import app.geofence.ui.GeofenceItemFragment;
import app.geofence.ui.GeofenceProblemsFragment;
import app.geofence.ui.PlacePickerFragment;
import app.geofence.ui.RoomActionsFragment;
import app.geofence.ui.RoomSelectFragment;
import app.util2.OpenSystem;
import app.util2.ShadowFastPath;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/** The drawer's Location page: this phone's registration on the hub (location.cgi). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFastPath.class)
public class LocationPageTest {
    private AppHost host;
    private DeviceActivity device;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        // the admin placed the system on the map before
        host.hub.setValue(0, "device_location", LocationHelper.encode(52.2297, 21.0122));
        device = OpenSystem.open(host);
    }

    @After
    public void stop() {
        OpenSystem.close(host);
        host.stop();
    }

    private String uid() {
        return GeoFenceHelpers.buildDeviceUid(device);
    }

    /** Runs the wizard the screen started, past its problems step, up to the given view. */
    private WizardActivity wizardAt(int viewId) {
        WizardActivity wizard = host.startRequested(device, WizardActivity.class).get();
        wizard.findViewById(R.id.btn_ok).performClick();
        host.runUntil(() -> wizard.findViewById(viewId) != null, 5000);
        return wizard;
    }

    private void finish(WizardActivity wizard) {
        host.runUntil(wizard::isFinishing, 5000);
        AppHost.returnResult(device, wizard);
    }

    @Test
    public void registersThisPhoneThroughTheWizardAndRemovesIt() throws Exception {
        // another phone is registered already, so this is not the first
        MyApp.getApiConfig().fetchXml("location.cgi?register&uid=other&name=Tom&rooms=2&dist=900");
        OpenSystem.page(host, device, R.id.menuLocation);
        Button register = device.findViewById(R.id.btn_RegisterSmartPhone);
        host.runUntil(() -> register.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Register this phone", register.getText().toString());
        assertEquals(View.GONE, device.findViewById(R.id.btn_ActivatedRoomList).getVisibility());

        register.performClick();
        WizardActivity wizard = wizardAt(R.id.location_item_name);
        assertTrue(((EditText) wizard.findViewById(R.id.location_item_name)).getText().toString().startsWith("Anna/"));
        ((EditText) wizard.findViewById(R.id.location_item_name)).setText("Anna phone");
        wizard.findViewById(R.id.btn_ok).performClick();
        host.runUntil(() -> wizard.findViewById(R.id.ll_content) != null, 5000);
        OpenSystem.click(wizard.getWindow().getDecorView(), "Living room\nWhen leaving: No action\nWhen coming home: No action");
        wizard.findViewById(R.id.btn_ok).performClick();
        finish(wizard);

        host.runUntil(() -> register.getText().toString().equals("Remove phone"), 10000);
        assertEquals(View.VISIBLE, device.findViewById(R.id.btn_ActivatedRoomList).getVisibility());
        Element mine = phone(uid());
        assertEquals("Anna phone", mine.getAttribute("name"));
        assertEquals("1", mine.getAttribute("rooms"));
        assertEquals("2000", mine.getAttribute("dist"));
        assertEquals(2000f, new LocationHelpers(device).getDistance(MyApp.getApiConfig().getDeviceId()), 0.1f);

        register.performClick();
        OpenSystem.click(device.getWindow().getDecorView(), "Yes");
        host.runUntil(() -> register.getText().toString().equals("Register this phone"), 10000);
        assertEquals(null, phone(uid()));
        assertEquals(0f, new LocationHelpers(device).getDistance(MyApp.getApiConfig().getDeviceId()), 0f);

        // registered again, and Home opened before the hub (held here) answers: it lands, and nothing fails
        register.performClick();
        WizardActivity again = wizardAt(R.id.location_item_name);
        again.findViewById(R.id.btn_ok).performClick();
        host.runUntil(() -> again.findViewById(R.id.ll_content) != null, 5000);
        OpenSystem.click(again.getWindow().getDecorView(), "Living room\nWhen leaving: No action\nWhen coming home: No action");
        again.findViewById(R.id.btn_ok).performClick();
        host.runUntil(again::isFinishing, 5000);
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            synchronized (host.hub) {
                AppHost.returnResult(device, again);
                OpenSystem.page(host, device, R.id.menuBero);
            }
            host.runUntil(() -> phone(uid()) != null, 10000);
            OpenSystem.close(host);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), thrown);
    }

    /** This phone registered before (on the hub and its local fence), and Tom's phone. */
    private Button openRegistered() throws Exception {
        GeofenceTransitionsIntentService.setLocation(device, MyApp.getApiConfig().getDeviceId(), 52.2297, 21.0122, 2000, false);
        MyApp.getApiConfig().fetchXml("location.cgi?register&uid=" + uid() + "&name=Anna%20phone&rooms=1&dist=2000");
        MyApp.getApiConfig().fetchXml("location.cgi?register&uid=tom&name=Tom&rooms=2&dist=900");
        OpenSystem.page(host, device, R.id.menuLocation);
        Button register = device.findViewById(R.id.btn_RegisterSmartPhone);
        host.runUntil(() -> register.getText().toString().equals("Remove phone"), 10000);
        device.findViewById(R.id.btn_GeoFencingSettings).performClick();
        host.runUntil(() -> AppHost.visibleTexts(device).contains("Users"), 10000);
        return register;
    }

    @Test
    public void settingsChangeThisPhonesDistanceAndRooms() throws Exception {
        openRegistered();
        assertTrue(AppHost.visibleTexts(device).containsAll(List.of("Phone settings", "Name and distance", "Rooms",
                "Geofencing settings", "System location", "Room actions", "Users")));

        OpenSystem.click(device.getWindow().getDecorView(), "Name and distance");
        WizardActivity wizard = wizardAt(R.id.sb_distance);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ll_distance).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.btn_delete).getVisibility());
        assertEquals("Your phone is registered in these rooms: Living room", ((TextView) wizard.findViewById(R.id.txt_Info)).getText().toString());
        // the stored 2000 m stands at the 2.0 km step; 5.0 km is four steps on
        SeekBar distance = wizard.findViewById(R.id.sb_distance);
        assertEquals(9, distance.getProgress());
        distance.setProgress(13);
        wizard.findViewById(R.id.btn_ok).performClick();
        finish(wizard);
        host.runUntil(() -> phone(uid()).getAttribute("dist").equals("5000"), 10000);
        assertEquals("Anna phone", phone(uid()).getAttribute("name"));

        host.runUntil(() -> AppHost.visibleTexts(device).contains("Rooms"), 10000);
        OpenSystem.click(device.getWindow().getDecorView(), "Rooms");
        wizard = wizardAt(R.id.ll_content);
        OpenSystem.click(wizard.getWindow().getDecorView(), "Kitchen\nWhen leaving: No action\nWhen coming home: No action");
        wizard.findViewById(R.id.btn_ok).performClick();
        finish(wizard);
        host.runUntil(() -> phone(uid()).getAttribute("rooms").equals("5"), 10000);
    }

    @Test
    public void userListRenamesAndRemovesAnotherPhone() throws Exception {
        openRegistered();
        OpenSystem.click(device.getWindow().getDecorView(), "Users");
        host.runUntil(() -> AppHost.visibleTexts(device).contains("Tom"), 10000);
        assertTrue(AppHost.visibleTexts(device).contains("Anna phone"));
        // this phone's own row opens nothing
        OpenSystem.click(device.getWindow().getDecorView(), "Anna phone");
        assertEquals(null, shadowOf(device).getNextStartedActivityForResult());

        OpenSystem.click(device.getWindow().getDecorView(), "Tom");
        WizardActivity wizard = wizardAt(R.id.location_item_name);
        assertEquals(View.GONE, wizard.findViewById(R.id.ll_distance).getVisibility());
        ((EditText) wizard.findViewById(R.id.location_item_name)).setText("Tom's phone");
        wizard.findViewById(R.id.btn_ok).performClick();
        finish(wizard);
        host.runUntil(() -> AppHost.visibleTexts(device).contains("Tom's phone"), 10000);
        assertEquals("Tom's phone", phone("tom").getAttribute("name"));
        assertEquals("900", phone("tom").getAttribute("dist"));

        OpenSystem.click(device.getWindow().getDecorView(), "Tom's phone");
        wizard = wizardAt(R.id.btn_delete);
        wizard.findViewById(R.id.btn_delete).performClick();
        finish(wizard);
        host.runUntil(() -> AppHost.visibleTexts(device).contains("Remove the phone Tom's phone?"), 5000);
        OpenSystem.click(device.getWindow().getDecorView(), "Yes");
        host.runUntil(() -> !AppHost.visibleTexts(device).contains("Tom's phone"), 10000);
        assertEquals(null, phone("tom"));
        assertTrue(phone(uid()) != null);
    }

    @Test
    public void helpersReadThisPhonesEntryAndBuildTheWizardForEachAction() throws Exception {
        OpenSystem.page(host, device, R.id.menuLocation);
        host.runUntil(() -> device.findViewById(R.id.btn_RegisterSmartPhone).getVisibility() == View.VISIBLE, 10000);
        Fragment page = device.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GeoFenceHelpers helper = new GeoFenceHelpers(page);
        String xml = "<location status=\"ok\"><item uid=\"tom\" name=\"Tom\" rooms=\"2\" time=\"1\" presence=\"0\" dist=\"900\"/>"
                + "<item uid=\"" + uid() + "\" name=\"Anna%20phone\" rooms=\"5\" time=\"2\" presence=\"1\" current=\"1\"/></location>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        // the hub lists this phone but the phone keeps no fence for it: the hub's entry goes
        MyApp.getApiConfig().fetchXml("location.cgi?register&uid=" + uid() + "&name=x&rooms=5&dist=0");
        helper.updateFromDocument(doc);
        assertEquals(null, helper.getRegisteredData());
        assertEquals(2, helper.getItemCount());
        assertEquals(null, phone(uid()));

        GeofenceTransitionsIntentService.setLocation(device, MyApp.getApiConfig().getDeviceId(), 52.2, 21.0, 1500, true);
        helper.updateFromDocument(doc);
        GeoFenceHelpers.GeoFenceData mine = helper.getRegisteredData();
        assertEquals("Anna phone", mine.deviceName);
        assertEquals(5, mine.rooms);
        assertTrue(mine.thisPhone);
        assertTrue(Float.isNaN(mine.distance));
        helper.updateFromDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<location/>"))));
        assertEquals(null, helper.getRegisteredData());

        // the owner's first phone also places the system and sets the room actions
        String add = "com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_ADD";
        assertEquals(List.of(GeofenceProblemsFragment.class, GeofenceItemFragment.class, PlacePickerFragment.class, RoomActionsFragment.class,
                RoomSelectFragment.class), steps(new Intent(add).putExtra(GeoFenceHelpers.GeoFenceData.ARG_FIRSTTIME, true)));
        assertEquals(List.of(GeofenceProblemsFragment.class, GeofenceItemFragment.class, RoomSelectFragment.class), steps(new Intent(add)));
        assertEquals(List.of(GeofenceProblemsFragment.class, GeofenceItemFragment.class),
                steps(new Intent("com.teldevio.android.app.dialogs.WundaLocationItemDialog.ACTION_EDIT")));
        assertEquals(List.of(GeofenceProblemsFragment.class), steps(new Intent()));
    }

    private List<Class<?>> steps(Intent intent) {
        List<Class<?>> l = new java.util.ArrayList<>();
        for (Object step : GeoFenceHelpers.buildWizard(device, intent).getSteps())
            l.add(step.getClass());
        return l;
    }

    /** The hub's entry for the phone, read as the app reads it. */
    static Element phone(String uid) {
        try {
            org.w3c.dom.NodeList items = MyApp.getApiConfig().fetchXml("location.cgi?uid=x").getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++)
                if (((Element) items.item(i)).getAttribute("uid").equals(uid))
                    return (Element) items.item(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
