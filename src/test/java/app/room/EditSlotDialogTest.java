package app.room;

import static app.room.RoomsHost.inDialog;
import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.wundasmart.app.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Editing one block of a room's day (EditSlotDialog) for the room's schedule page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditSlotDialogTest {

    @Test
    public void showsTheBlockAndReturnsTheEditedOne() throws Exception {
        RoomsHost phone = new RoomsHost();
        try {
            phone.connect();
            RoomDetailsActivity room = phone.start(RoomDetailsActivity.class,
                    new Intent().putExtra("DeviceId", AppHost.SYSTEM_ID).putExtra("RoomId", 0));
            phone.showPage(room, 1);
            Fragment schedulePage = null;
            for (Fragment f : room.getSupportFragmentManager().getFragments())
                if (f instanceof RoomScheduleFragment)
                    schedulePage = f;
            // as RoomScheduleFragment.editSlot opens it for Monday's 06:00-08:00 block at the normal level
            EditSlotDialog.newInstance(schedulePage, 2, "Edit", 0, 12, 16, 2, "19.0°", "21.0°", "23.0°")
                    .show(schedulePage.getParentFragmentManager(), "timePicker");
            phone.idle();
            assertTrue(texts(room).containsAll(List.of("Edit", "06", "08", "HI: 21.0°", "Save")));

            phone.click(inDialog(R.id.btn_mode_3));
            ((NumberPicker) inDialog(R.id.numberPicker22)).setValue(1);
            phone.click(inDialog(R.id.btn_save));
            Intent result = room.getIntent();
            assertEquals(3, result.getIntExtra("Level", -1));
            assertEquals(0, result.getIntExtra("Day", -1));
            assertEquals(12, result.getIntExtra("HourStart", -1));
            assertEquals(16, result.getIntExtra("HourStop", -1));
            assertEquals(12, result.getIntExtra("HourStartNew", -1));
            assertEquals(17, result.getIntExtra("HourStopNew", -1));

            // the page takes the edited block, and leaving it writes the week to the hub
            phone.started.pause();
            phone.host.runUntil(() -> {
                int[] monday = phone.scheduleOnHub(0);
                return monday[12] == 3 && monday[16] == 3 && monday[17] == 1;
            }, 10000);
        } finally {
            phone.stop();
        }
    }
}
