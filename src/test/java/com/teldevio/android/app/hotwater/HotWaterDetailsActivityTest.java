package com.teldevio.android.app.hotwater;

import static app.room.RoomsHost.inDialog;
import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.schedule.ScheduleActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The hot water screen (HotWaterDetailsActivity) and its control, schedule and settings pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotWaterDetailsActivityTest {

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
    public void hotWaterCardOpensTheScreenAndItsModeDialogSwitchesItOffForAnHour() throws Exception {
        DeviceActivity device = phone.openHome();
        phone.tap(device.findViewById(R.id.rv_RoomList), "Hot water");
        HotWaterDetailsActivity hotWater = phone.host.startRequested(device, HotWaterDetailsActivity.class).get();
        phone.idle();
        assertTrue(texts(hotWater).containsAll(List.of("OFF", "50°C", "48°C", "Control", "Schedule", "Settings")));

        phone.click(hotWater.findViewById(R.id.iv_HotWaterCircle));
        phone.click(inDialog(R.id.rb_hotwater_off));
        phone.click(inDialog(R.id.btn_next));
        phone.click(inDialog(R.id.btn_next));
        phone.host.runUntil(() -> phone.requests.contains("cmd.cgi?cmd=3&hw_off_time=3600"), 5000);
        assertEquals("0", phone.host.hub.value(0, "hw_mode"));
    }

    @Test
    public void scheduleOpensADayAndSettingsWriteTheHotWaterSetpoint() throws Exception {
        phone.connect();
        HotWaterDetailsActivity hotWater = phone.start(HotWaterDetailsActivity.class, new Intent());
        phone.showPage(hotWater, 1);
        phone.tap(hotWater.findViewById(R.id.rv_schedule_list), "Tue");
        Intent day = shadowOf(hotWater).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(0, day.getIntExtra(ScheduleActivity.ARG_VID, -1));
        assertEquals("hw_prog", day.getStringExtra(ScheduleActivity.ARG_TID));
        assertEquals(1, day.getIntExtra(ScheduleActivity.ARG_DAY, -1));

        phone.showPage(hotWater, 2);
        phone.tap(hotWater.findViewById(R.id.rv_settings_list), "Hot water setpoint");
        phone.click(inDialog(R.id.btn_ValueFloatPlus));
        phone.click(inDialog(R.id.btn_yes));
        phone.host.runUntil(() -> "51".equals(phone.host.hub.value(0, "ot_dhw_sp")), 5000);
    }
}
