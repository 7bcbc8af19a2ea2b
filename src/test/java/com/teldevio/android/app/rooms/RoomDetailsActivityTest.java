package com.teldevio.android.app.rooms;

import static app.room.RoomsHost.inDialog;
import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.schedule.ScheduleActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** A room's screen (RoomDetailsActivity) and its control, schedule and settings pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomDetailsActivityTest {

    private RoomsHost phone;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Opened as RoomAdapter opens it: DeviceId and RoomId of the tapped card. */
    private RoomDetailsActivity open(int roomId) throws Exception {
        phone.connect();
        Intent intent = new Intent().putExtra("DeviceId", AppHost.SYSTEM_ID).putExtra("RoomId", roomId);
        return phone.start(RoomDetailsActivity.class, intent);
    }

    @Test
    public void roomCardOpensTheRoomWithItsThreePages() throws Exception {
        DeviceActivity device = phone.openHome();
        RecyclerView rooms = device.findViewById(R.id.rv_RoomList);
        phone.tap(rooms, "Bedroom");
        RoomDetailsActivity room = phone.host.startRequested(device, RoomDetailsActivity.class).get();
        phone.idle();

        assertEquals("Bedroom", room.getSupportActionBar().getTitle().toString());
        assertTrue(texts(room).containsAll(List.of("19.0°", "50%")));
        phone.showPage(room, 1);
        assertTrue(texts(room).containsAll(List.of("Mon", "Sun", "Adaptive start")));
        phone.showPage(room, 2);
        assertTrue(texts(room).containsAll(List.of("Room name", "Low temperature", "19.0 °C", "Remove room")));
    }

    @Test
    public void dialOfTheControlPageSetsTheRoomTemperature() throws Exception {
        RoomDetailsActivity room = open(0);
        phone.click(room.findViewById(R.id.room_details_seekbar));
        phone.click(inDialog(R.id.btn_TempPre1));
        phone.click(inDialog(R.id.btn_next));
        phone.click(inDialog(R.id.btn_Auto));
        phone.click(inDialog(R.id.btn_next));
        phone.host.runUntil(() -> "19.0".equals(phone.host.hub.value(100, "temp")), 5000);
        assertTrue(phone.requests.contains("cmd.cgi?roomid=100&locktt=0&time=0&temp=19.0"));
    }

    @Test
    public void schedulePageTogglesAdaptiveStartCopiesTheWeekAndOpensADay() throws Exception {
        String week = "aa".repeat(84);
        phone.host.hub.setValue(100, "tbl", week);
        RoomDetailsActivity room = open(0);
        phone.showPage(room, 1);

        phone.click(room.findViewById(R.id.btn_AdaptiveStartSwitch));
        phone.host.runUntil(() -> "1".equals(phone.host.hub.value(0, "es_rooms")), 5000);

        phone.tap(room.findViewById(R.id.rv_WeeklyTable).getRootView(), "Copy to rooms");
        phone.tapInDialog("Kitchen");
        phone.tapInDialog("OK");
        phone.host.runUntil(() -> week.equals(phone.host.hub.value(102, "tbl")), 5000);
        assertEquals("555555aa55555555aaaaaa55", phone.host.hub.value(101, "tbl").substring(0, 24));

        phone.tap(room.findViewById(R.id.rv_WeeklyTable), "Wed");
        Intent day = shadowOf(room).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(100, day.getIntExtra(ScheduleActivity.ARG_VID, -1));
        assertEquals("tbl", day.getStringExtra(ScheduleActivity.ARG_TID));
        assertEquals(2, day.getIntExtra(ScheduleActivity.ARG_DAY, -1));
    }

    @Test
    public void settingsPageWritesTheNameAndTemperatures() throws Exception {
        RoomDetailsActivity room = open(1);
        phone.showPage(room, 2);
        View list = room.findViewById(R.id.rv_room_settings);

        phone.tap(list, "Room name");
        ((android.widget.EditText) inDialog(R.id.et_edittext)).setText("  Study  ");
        phone.click(inDialog(R.id.btn_yes));
        phone.host.runUntil(() -> "Study".equals(phone.host.hub.value(101, "name")), 5000);

        phone.tap(list, "Normal temperature");
        ((WundaSelectTempView) inDialog(R.id.tv_selecttemp)).setValue(21.5);
        phone.click(inDialog(R.id.btn_yes));
        phone.host.runUntil(() -> "21.5".equals(phone.host.hub.value(101, "t_norm")), 5000);
        phone.host.runUntil(() -> "Study".equals(room.getSupportActionBar().getTitle().toString()), 5000);

        // the room is left while the hub (held here) has not yet answered the next write: it lands, and nothing fails
        phone.tap(list, "High temperature");
        ((WundaSelectTempView) inDialog(R.id.tv_selecttemp)).setValue(23.5);
        synchronized (phone.host.hub) {
            inDialog(R.id.btn_yes).performClick();
            phone.started.pause().stop().destroy();
        }
        phone.host.runUntil(() -> "23.5".equals(phone.host.hub.value(101, "t_hi")), 5000);
        phone.idle();
    }
}
