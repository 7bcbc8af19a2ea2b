package com.teldevio.android.app.schedule;

import static app.room.RoomsHost.inDialog;
import static app.room.RoomsHost.texts;
import static app.room.RoomsHost.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** A room's day schedule (ScheduleActivity, DayScheduleFragment) opened from the room's schedule page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleActivityTest {

    private RoomsHost phone;

    @Before
    public void start() throws Exception {
        phone = new RoomsHost();
    }

    @After
    public void stop() {
        phone.stop();
    }

    private int[] expected(int[] start, int from, int to, int level) {
        int[] day = start.clone();
        Arrays.fill(day, from, to, level);
        return day;
    }

    private void await(int day, int[] slots) {
        phone.host.runUntil(() -> Arrays.equals(slots, phone.scheduleOnHub(day)), 5000);
    }

    private View page(ScheduleActivity schedule) {
        for (Fragment f : schedule.getSupportFragmentManager().getFragments())
            if (f instanceof DayScheduleFragment && f.isResumed())
                return f.getView();
        throw new AssertionError("no day shown");
    }

    private void setPicker(int id, int value) {
        ((NumberPicker) inDialog(id)).setValue(value);
    }

    @Test
    public void blocksOfADayAreAddedEditedDeletedAndCopied() throws Exception {
        phone.connect();
        RoomDetailsActivity room = phone.start(RoomDetailsActivity.class,
                new Intent().putExtra("DeviceId", AppHost.SYSTEM_ID).putExtra("RoomId", 0));
        phone.showPage(room, 1);
        phone.tap(room.findViewById(R.id.rv_WeeklyTable), "Mon");
        ActivityController<ScheduleActivity> controller = phone.host.startRequested(room, ScheduleActivity.class);
        ScheduleActivity schedule = controller.get();
        phone.idle();
        assertTrue(texts(schedule).containsAll(List.of("Monday", "00:00 - 06:00", "06:00 - 08:00", "16:00 - 22:00", "22:00 - 24:00")));
        int[] monday = phone.scheduleOnHub(0);

        phone.click(page(schedule).findViewById(R.id.btn_add));
        setPicker(R.id.numberPicker1, 12);
        setPicker(R.id.numberPicker2, 14);
        phone.click(inDialog(R.id.btn_mode_3));
        phone.click(inDialog(R.id.btn_save));
        await(0, monday = expected(monday, 24, 28, 3));

        phone.tap(page(schedule), "06:00 - 08:00");
        setPicker(R.id.numberPicker2, 9);
        phone.click(inDialog(R.id.btn_save));
        await(0, monday = expected(monday, 12, 18, 2));

        View lastBlock = withText(page(schedule), "22:00 - 24:00");
        while (!lastBlock.isLongClickable())
            lastBlock = (View) lastBlock.getParent();
        lastBlock.performLongClick();
        phone.idle();
        phone.tapInDialog("Yes");
        await(0, monday = expected(monday, 44, 48, 0));

        phone.click(page(schedule).findViewById(R.id.btn_copy));
        ((CheckBox) inDialog(R.id.cb_day2)).setChecked(true);
        phone.click(inDialog(R.id.btn_ok));
        await(2, monday);

        controller.pause();
        Intent result = shadowOf(schedule).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
        assertEquals(phone.host.hub.value(100, "tbl"), result.getStringExtra(ScheduleActivity.ARG_POINTLIST));
    }
}
