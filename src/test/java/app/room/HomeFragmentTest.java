package app.room;

import static app.room.RoomsHost.inDialog;
import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.rooms.RoomSelectTempDialog;
import com.teldevio.android.app.rooms.WundaSelectTempView;
import com.teldevio.android.app.rooms.add.AddNewRoomActivity;
import com.wundasmart.app.R;

import app.device.ApiClient;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The rooms page (HomeFragment, RoomAdapter) of an opened system and what its dialogs write. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

    private RoomsHost phone;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void listsTheRoomsAndHotWaterAndFetchesARoomsOwnPicture() throws Exception {
        // Set before login, so the system list and the room carry this picture time.
        phone.host.hub.setValue(100, "pic", "1700000000");
        phone.login();
        // Puts the room's picture on the cloud stub so the app has something to download.
        MyApp.getApiClient().request(ApiClient.baseUrl + "uploaddata&id=" + AppHost.SYSTEM_ID + "&name=room_bgd_0.jpg",
                new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}, "binary/octet-stream");
        DeviceActivity device = phone.openHome();

        List<String> texts = texts(device);
        // Only the first 17 texts are fixed; anything after them may vary.
        assertEquals(List.of("Add room", "Sort", "Compact", "Quick switch", "Living room", "21.5°", "45%", "Bedroom", "19.0°", "50%",
                "Kitchen", "20.5°", "55%", "Hot water", "OFF", "50°C", "48°C"), texts.subList(0, 17));
        File picture = new File(device.getCacheDir(), "resource" + AppHost.SYSTEM_ID + "/room_bgd_0.jpg");
        // The download runs off the main thread, so wait for the file to appear.
        phone.host.runUntil(picture::exists, 5000);
        // The hub gives the time in seconds and the file time is in milliseconds: 1700000000 s
        // becomes 1700000000000 ms.
        assertEquals(1700000000000L, picture.lastModified());

        // The same button toggles the stored setting and then offers the other layout, "Full".
        phone.click(device.findViewById(R.id.btn_compact));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device).getBoolean("rooms_compact_list", false));
        assertEquals("Full", ((Button) device.findViewById(R.id.btn_compact)).getText().toString());
    }

    @Test
    public void setpointChosenInTheDialogIsSentToTheHub() throws Exception {
        DeviceActivity device = phone.openHome();
        // while the system is away (mode 3) the setpoints follow the mode: no dialog
        phone.host.hub.setValue(0, "mode_state", "3");
        // Waits until the app's own copy of the register shows the new mode; a click before that
        // would act on the old one.
        phone.host.runUntil(() -> MyApp.getApiConfig().getRegister(0, "mode_state").parseIntValue(0) == 3, 5000);
        phone.click(device.findViewById(R.id.setpoint_icon));
        // No dialog opened while the mode is 3.
        assertNull(RoomsHost.dialog());
        phone.host.hub.setValue(0, "mode_state", "1");
        phone.host.runUntil(() -> MyApp.getApiConfig().getRegister(0, "mode_state").parseIntValue(0) == 1, 5000);
        phone.click(device.findViewById(R.id.setpoint_icon));
        assertEquals("Living room", ((TextView) inDialog(R.id.txt_title)).getText().toString());

        // The third preset is sent as temp=23.0 below.
        phone.click(inDialog(R.id.btn_TempPre3));
        phone.click(inDialog(R.id.btn_next));
        phone.click(inDialog(R.id.btn_Manual));
        // Manual is sent as locktt=1&time=0, a hold with no end time.
        phone.click(inDialog(R.id.btn_next));
        // the card shows the hold, and the dial opens again at it: 23.0 until changed by hand
        phone.host.runUntil(() -> "23.0°".equals(((ThermostatZone) device.findViewById(R.id.setpoint_icon).getTag()).getTempText()), 5000);
        // Recorded by the pass-through in RoomsHost, in the form the app requests it.
        assertTrue(phone.requests.contains("cmd.cgi?roomid=100&locktt=1&time=0&temp=23.0"));
        phone.click(device.findViewById(R.id.setpoint_icon));
        RoomSelectTempDialog again = (RoomSelectTempDialog) device.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(List.of(23.0, 14), List.of(((WundaSelectTempView) inDialog(R.id.room_details_seekbar)).getValue(), again.getTimeIndex()));
    }

    @Test
    public void hotWaterModeChosenInTheDialogIsSentToTheHub() throws Exception {
        DeviceActivity device = phone.openHome();
        phone.click(device.findViewById(R.id.img_HotWaterState));

        phone.click(inDialog(R.id.rb_hotwater_on));
        phone.click(inDialog(R.id.btn_next));
        phone.click(inDialog(R.id.btn_next));
        phone.host.runUntil(() -> "1".equals(phone.host.hub.value(0, "hw_mode")), 5000);
        assertTrue(phone.requests.contains("cmd.cgi?cmd=3&hw_boost_time=3600"));
        // hw_ntime is in epoch seconds: now plus the 3600 s boost, allowing 10 s of slack.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, Long.parseLong(phone.host.hub.value(0, "hw_ntime")), 10);
    }

    @Test
    public void quickSwitchLevelIsSentToTheHub() throws Exception {
        DeviceActivity device = phone.openHome();
        phone.click(device.findViewById(R.id.btn_quick_switch));

        phone.click(inDialog(R.id.btn_temp2));
        phone.click(inDialog(R.id.btn_next));
        // One request with pre=2 sets every room, so all three rooms read 21.0.
        phone.host.runUntil(() -> phone.requests.contains("cmd.cgi?locktt=0&time=0&pre=2"), 5000);
        phone.host.runUntil(() -> List.of("21.0", "21.0", "21.0").equals(List.of(phone.host.hub.value(100, "temp"),
                phone.host.hub.value(101, "temp"), phone.host.hub.value(102, "temp"))), 5000);

        phone.click(device.findViewById(R.id.btn_quick_switch));
        phone.click(inDialog(R.id.btn_temp_schedule));
        // Choosing the schedule sends prog and also closes the dialog.
        phone.host.runUntil(() -> phone.requests.contains("cmd.cgi?prog&locktt=0&time=0") && !RoomsHost.dialog().isShowing(), 5000);
    }

    @Test
    public void addRoomCreatesTheRoomOnTheHubUntilNoSlotIsLeft() throws Exception {
        DeviceActivity device = phone.openHome();
        phone.click(device.findViewById(R.id.btn_add_room));
        // The activity is started from the intent the rooms page asked for.
        AddNewRoomActivity add = phone.host.startRequested(device, AddNewRoomActivity.class).get();
        ((EditText) add.findViewById(R.id.et_roomname)).setText("Office");
        phone.click(add.findViewById(R.id.btn_createroom));
        // The device list appears only once the room exists on the hub.
        phone.host.runUntil(() -> add.findViewById(R.id.rv_deviceparamlist) != null, 5000);
        // The new room takes the next free number, 103, after rooms 100 to 102.
        assertEquals("Office", phone.host.hub.value(103, "name"));
        assertEquals("3", phone.host.hub.value(103, "enable"));
        assertTrue(texts(add).containsAll(List.of("Zones", "Relays", "Add device")));
        phone.tap(add.findViewById(R.id.rv_deviceparamlist), "Zones");
        assertTrue(texts(add).contains("Zone 1"));
        phone.tapInDialog("Cancel");

        shadowOf(add).clickMenuItem(android.R.id.home);
        // Hands the add screen's result back to the rooms page so the list reloads.
        AppHost.returnResult(device, add);
        phone.idle();
        assertTrue(texts(device).contains("Office"));

        phone.click(device.findViewById(R.id.btn_add_room));
        // With Office added there are four rooms, so the limit message appears instead of the add
        // screen.
        assertTrue(texts(device).contains("You can have at most 4 rooms."));
    }

    @Test
    public void rfUpdateBannerShowsForADeviceWithAnUpdateAndOpensTheUpdatePage() throws Exception {
        // The banner follows this alarm value on device 1.
        phone.host.hub.setValue(1, "alarm", "32768");
        DeviceActivity device = phone.openHome();
        phone.host.runUntil(() -> device.findViewById(R.id.ll_update_rf_availabe).getVisibility() == android.view.View.VISIBLE, 5000);
        phone.click(device.findViewById(R.id.ll_update_rf_availabe));
        assertTrue(device.getSupportFragmentManager().findFragmentById(R.id.container) instanceof app.ui.device.UpdateRfFragment);
    }

    @Test
    public void alarmCountInTheToolbarOpensTheListOfAlarms() throws Exception {
        phone.host.hub.setValue(1, "alarm", "1");
        DeviceActivity device = phone.openHome();
        TextView count = device.findViewById(R.id.hotlist_hot);
        phone.host.runUntil(() -> count != null && "1".equals(count.getText().toString()), 5000);
        // The click listener sits on the badge's parent, not on the count text.
        phone.click((android.view.View) count.getParent());
        assertTrue(texts(device).stream().anyMatch(t -> t.endsWith(": Low battery")));
    }
}
