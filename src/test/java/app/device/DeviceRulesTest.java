package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.ThermostatZone;
import com.teldevio.android.app.api.WundaDevice;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the system model: privileges, access, rooms, the week schedule codec, device lists. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /** The seed's living room: comfort (2) 06:00-08:00 and 16:00-22:00 each day, else 1. */
    private static final String ROOM_TABLE = "555555aa55555555aaaaaa55".repeat(7);

    @Test
    public void privilegeCodesAndRegisterAccessFollowTheLevel() throws Exception {
        // Levels and codes are separate scales: level 4 is owner while code 0 is root. Anything
        // outside either range, or not a number, is none.
        assertEquals(UserPrivilege.owner, UserPrivilege.fromLevel(4));
        assertEquals(UserPrivilege.none, UserPrivilege.fromLevel(7));
        assertEquals(UserPrivilege.root, UserPrivilege.fromCode(0));
        assertEquals(UserPrivilege.user, UserPrivilege.fromCode(2));
        assertEquals(UserPrivilege.none, UserPrivilege.fromCode(5));
        assertEquals(UserPrivilege.admin, UserPrivilege.fromString("1"));
        assertEquals(UserPrivilege.none, UserPrivilege.fromString("x"));

        WundaDevice demo = SystemScreens.demo();
        // ot_ch_sp is "wr--", t_norm "www-"
        assertEquals(AccessMode.write, demo.getRegister(0, "ot_ch_sp").buildPrivilege(UserPrivilege.owner));
        // From "wr--" owner and root both get write, admin read, and user nothing.
        assertEquals(AccessMode.write, demo.getRegister(0, "ot_ch_sp").buildPrivilege(UserPrivilege.root));
        assertEquals(AccessMode.read, demo.getRegister(0, "ot_ch_sp").buildPrivilege(UserPrivilege.admin));
        assertEquals(AccessMode.none, demo.getRegister(0, "ot_ch_sp").buildPrivilege(UserPrivilege.user));
        assertEquals(AccessMode.write, demo.getRegister(100, "t_norm").buildPrivilege(UserPrivilege.user));
        // None gets nothing even where user may write.
        assertEquals(AccessMode.none, demo.getRegister(100, "t_norm").buildPrivilege(UserPrivilege.none));
        assertEquals(AccessMode.execute, AccessMode.fromSymbol("x"));
        assertEquals(AccessMode.none, AccessMode.fromSymbol(null));
    }

    @Test
    public void weekScheduleDecodesEncodesAndFindsTheNextChange() {
        WeekSchedule week = new WeekSchedule();
        week.decode(ROOM_TABLE);
        // Half-hour 12 is 06:00 (12 × 30 min), the first comfort slot.
        assertEquals(1, week.getSlot(0, 11).value);
        assertEquals(2, week.getSlot(0, 12).value);
        assertEquals(2, week.getSlot(3, 43).value);
        // Half-hour 44 is 22:00, where comfort ends.
        assertEquals(1, week.getSlot(6, 44).value);
        // Decoding then encoding gives back the exact string.
        assertEquals(ROOM_TABLE, week.encode());

        // From Monday 00:00 the next change is the 06:00 switch to comfort, not the current value.
        SlotEntry next = week.findNextChange(0);
        assertEquals(0, next.day);
        assertEquals(12, next.halfHour);
        assertEquals(2, next.value);
        // Sunday 23:30 wraps to Monday 06:00
        next = week.findNextChange(7 * 48 - 1);
        assertEquals(0, next.day);
        assertEquals(12, next.halfHour);

        week.setSlot(2, 0, 3);
        // The whole day row is copied, so day 4 also gets day 2's comfort slots.
        week.copyRow(2, 4);
        assertEquals(3, week.getSlot(4, 0).value);
        assertEquals(2, week.getSlot(4, 12).value);

        // A string shorter than a week leaves the later slots as they were: day 4 keeps the 3 set
        // above.
        week.decode("55");
        assertEquals(3, week.getSlot(4, 0).value);

        WeekSchedule flat = new WeekSchedule();
        // With no change anywhere the search gives null instead of going round the week.
        assertNull(flat.findNextChange(100));
        // A new schedule encodes as 168 zero digits, the same length as ROOM_TABLE (24 × 7).
        assertEquals("00".repeat(84), flat.encode());
    }

    @Test
    public void roomTreeListsEnabledRoomsInTheirOrderAndWrapsAround() throws Exception {
        WundaDevice demo = SystemScreens.demo();
        RoomTree rooms = demo.getCacheStore();
        assertEquals(3, rooms.getRoomCount());
        assertEquals("Living room", rooms.getRoom(0).getName());
        assertEquals("Kitchen", rooms.nextRoom(rooms.getRoom(1).getRoomId()).getName());
        // nextRoom wraps from the last room to the first, and previousRoom from the first to the
        // last.
        assertEquals("Living room", rooms.nextRoom(rooms.getRoom(2).getRoomId()).getName());
        assertEquals("Kitchen", rooms.previousRoom(rooms.getRoom(0).getRoomId()).getName());
        // An unknown id gives null rather than wrapping.
        assertNull(rooms.nextRoom(99));
        assertNull(rooms.findRoomById(99));
        assertEquals(3, rooms.getVisibleRooms().size());

        demo.setRegisterValue(100, "enable", "5");
        demo.setRegisterValue(101, "enable", "255");
        // clear re-reads the registers: enable 5 on vid 100 moves Living room behind Kitchen, and
        // 255 on vid 101 drops that room.
        rooms.clear(AppHost.app());
        assertEquals(2, rooms.getRoomCount());
        assertEquals("Kitchen", rooms.getRoom(0).getName());
        assertEquals("Living room", rooms.getRoom(1).getName());
    }

    @Test
    public void deviceListAndChannelListSurviveParcelling() throws Exception {
        WundaDevice demo = SystemScreens.demo();
        DeviceInfo head = demo.findDevice(21);
        Parcel p = Parcel.obtain();
        p.writeParcelable(head, 0);
        // Writing leaves the position at the end, so it must be rewound before reading back.
        p.setDataPosition(0);
        DeviceInfo copy = p.readParcelable(DeviceInfo.class.getClassLoader());
        assertEquals(head.getEntryCount(), copy.getEntryCount());
        assertEquals("TH3", copy.findEntry("t").getDisplayValue());
        assertNull(copy.findEntry("name"));

        ChannelList channels = new ChannelList();
        channels.add(demo.findDevice(71));
        channels.add(head);
        p = Parcel.obtain();
        p.writeParcelable(channels, 0);
        p.setDataPosition(0);
        ChannelList back = p.readParcelable(ChannelList.class.getClassLoader());
        assertEquals(2, back.size());
        assertEquals("bero.th", back.getById(21).type);
        // The list keeps insertion order, so index 0 is vid 71, added first.
        assertEquals(71, back.getByIndex(0).number);
        assertNull(back.getById(1));
    }
}
