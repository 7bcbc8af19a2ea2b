package com.teldevio.android.app.rooms;

import static app.room.RoomsHost.texts;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.room.RoomsHost;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** Sorting the cards of the rooms page (RoomSortActivity, opened by its Sort button). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomSortActivityTest {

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
    public void newOrderIsStoredWhereTheRoomsPageReadsIt() throws Exception {
        DeviceActivity device = phone.openHome();
        phone.click(device.findViewById(R.id.btn_sort));
        RoomSortActivity sort = phone.host.startRequested(device, RoomSortActivity.class).get();
        RecyclerView list = sort.findViewById(R.id.rv_sort_list);
        // These are the five cards after the screen's first two texts; Kitchen sits at adapter
        // position 3.
        assertEquals(List.of("Quick switch", "Living room", "Bedroom", "Kitchen", "Hot water"), texts(sort).subList(2, 7));

        // a long press on Kitchen dragged to the top (ItemTouchHelper hands the move to the screen's callback)
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        // ItemTouchHelper attaches itself as an item decoration, read here as decoration 0, and
        // keeps its callback in the private field mCallback. Renaming either breaks this drag.
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(0));
        phone.click(sort.findViewById(R.id.btn_save));
        phone.host.runUntil(sort::isFinishing, 5000);

        // Each card's new position goes to the hub: Kitchen 0, room 100 at 2, room 101 at 3, hot
        // water 4. The quick switch's position 1 is kept in preferences instead.
        assertEquals("0", phone.host.hub.value(102, "enable"));
        assertEquals("2", phone.host.hub.value(100, "enable"));
        assertEquals("3", phone.host.hub.value(101, "enable"));
        assertEquals("4", phone.host.hub.value(0, "hw_app_cfg"));
        // The default of -2 makes a missing entry fail.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(sort).getInt("quickswitch_position" + AppHost.SYSTEM_ID, -2));
        // The result goes back to the rooms page, which must reload in the saved order.
        AppHost.returnResult(device, sort);
        List<String> order = List.of("Kitchen", "Quick switch", "Living room", "Bedroom", "Hot water");
        // Only card names are compared; the page's other texts are ignored.
        phone.host.runUntil(() -> texts(device).stream().filter(order::contains).toList().equals(order), 10000);
    }
}
