package com.teldevio.android.app.rooms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.teldevio.android.app.api.WundaDevice;

import app.room.RoomsHost;
import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

/** The hub commands the room temperature and quick switch dialogs build, and the hold they start at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemperatureDialogsTest {

    /**
     * The bundle as the dialog hands it back. ARG_TIME -2 follows the schedule (prog), -1 holds
     * until changed (locktt=1), 0 has no end, and any value above 0 is in seconds.
     */
    private static Bundle result(int vid, float temp, int time) {
        Bundle b = new Bundle();
        b.putInt("room.vid", vid);
        b.putFloat("room.temp", temp);
        b.putInt("ARG_TIME", time);
        return b;
    }

    @Test
    public void roomTemperatureResultBecomesTheRoomCommand() {
        assertEquals("roomid=101&prog&locktt=0&time=0", RoomSelectTempDialog.buildRequestParams(result(101, 21.5f, -2)));
        assertEquals("roomid=101&locktt=0&time=0&temp=21.5", RoomSelectTempDialog.buildRequestParams(result(101, 21.5f, 0)));
        // A temperature of 0 is sent as preset 0 rather than as temp.
        assertEquals("roomid=101&locktt=1&time=0&pre=0", RoomSelectTempDialog.buildRequestParams(result(101, 0f, -1)));
        assertEquals("roomid=101&locktt=0&time=7200&temp=19.0", RoomSelectTempDialog.buildRequestParams(result(101, 19f, 7200)));
        Locale locale = Locale.getDefault();
        try {
            // A German default locale uses a decimal comma, but the command must keep the dot. The
            // default is restored afterwards so other tests keep theirs.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("roomid=101&locktt=0&time=1800&temp=22.5", RoomSelectTempDialog.buildRequestParams(result(101, 22.5f, 1800)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void quickSwitchResultBecomesTheCommandForAllRooms() {
        Bundle level = new Bundle();
        level.putInt("ARG_TEMP_PRE", 3);
        level.putInt("ARG_TIME", 3600);
        assertEquals("locktt=0&time=3600&pre=3", QuickSwitchDialog.buildSwitchCommand(level));
        level.putInt("ARG_TIME", 0);
        assertEquals("locktt=0&time=0&pre=3", QuickSwitchDialog.buildSwitchCommand(level));
        level.putInt("ARG_TIME", -1);
        assertEquals("locktt=1&time=0&pre=3", QuickSwitchDialog.buildSwitchCommand(level));
        Bundle schedule = new Bundle();
        schedule.putInt("ARG_TIME", -2);
        // Without ARG_TEMP_PRE, the schedule command carries no pre.
        assertEquals("prog&locktt=0&time=0", QuickSwitchDialog.buildSwitchCommand(schedule));
    }

    @Test
    public void dialogStartsAtTheHoldTheRoomIsIn() throws Exception {
        RoomsHost phone = new RoomsHost();
        try {
            WundaDevice hub = phone.connect();
            RoomDetailsActivity room = phone.start(RoomDetailsActivity.class,
                    new Intent().putExtra("DeviceId", AppHost.SYSTEM_ID).putExtra("RoomId", 0));
            // ntime is compared in seconds: 5400 s is 1.5 h ahead, 50000 s is about 13.9 h, and 60
            // s ago is a hold already over.
            long now = System.currentTimeMillis() / 1000;
            // temp_pre flags: 0x40 a timed hold (boost), 0x01 held until changed by hand
            Object[][] cases = {{"64", now + 5400, 2}, {"0", now + 5400, 0}, {"65", now + 5400, 14}, {"64", now + 50000, 13}, {"64", now - 60, 0}};
            for (Object[] c : cases) {
                phone.host.hub.setValue(100, "temp_pre", (String) c[0]);
                phone.host.hub.setValue(100, "ntime", c[1].toString());
                // Pulls the stub's new values into the cache the dialog reads.
                hub.syncValues(false);
                RoomSelectTempDialog dialog = RoomSelectTempDialog.newInstance(hub, hub.getCacheEntry(0));
                dialog.show(room.getSupportFragmentManager(), "dialog");
                phone.idle();
                assertEquals("temp_pre " + c[0], c[2], dialog.getTimeIndex());
                // Dismissed so the next case opens a fresh dialog.
                dialog.dismiss();
            }
        } finally {
            phone.stop();
        }
    }
}
