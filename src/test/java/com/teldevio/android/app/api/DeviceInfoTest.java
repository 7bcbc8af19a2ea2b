package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A hub's sub-device: its status line, whether it is in use, and the room it belongs to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

    private static DeviceInfo device(int vid, String type, String... tidTypeValue) {
        DeviceInfo d = new DeviceInfo();
        d.number = vid;
        d.type = type;
        for (int i = 0; i < tidTypeValue.length; i += 3) {
            Register r = RegisterTest.reg(tidTypeValue[i], tidTypeValue[i + 1], "");
            r.applyValue(null, tidTypeValue[i + 2]);
            r.parent = d;
            d.addEntry(r);
        }
        return d;
    }

    @Test
    public void statusTextFollowsTheModel() {
        assertEquals("T: 21.5, Range: 10-90/45, Steps: 400, F: 3", device(21, "bero.th", "t", "text", "TH3", "vtemp", "float", "21.5",
                "vpos", "int", "45", "vpos_min", "int", "10", "vpos_range", "int", "80", "trv_range", "int", "400", "downforce", "int", "3")
                .getStatusText());
        assertEquals("T: <b>20.5</b>, RH: <b>40</b>", device(1, "bero.sensor", "t", "text", "BT1", "temp", "float", "20.5", "rh", "int", "40").getStatusText());
        String box = device(81, "bero.hb", "t", "text", "HB3", "outs", "int", Integer.toString(0x8000 | 0b101), "4d_en", "enum", "0").getStatusText();
        assertTrue(box, box.startsWith(" <font color='#009900'><b>1</b></font> <font color='#990000'><b>2</b></font> <font color='#009900'><b>3</b></font>"));
        assertTrue(box, box.contains(", Relay: <b>ON</b><br/>4D: <b>"));
        assertFalse(box, box.contains("Temp:"));
        assertEquals("Relay: <b>1</b>", device(71, "bero.pk.ch", "t", "text", "BP1", "out", "int", "1").getStatusText());
        assertEquals("Unknow type: <b>XX9</b><br/>t = XX9<br/>bat = 80", device(5, "bero.x", "t", "text", "XX9", "bat", "int", "80").getStatusText());
    }

    @Test
    public void useRoomAndNameFollowTheSlot() {
        assertTrue(device(0, "wunda").isEnabled());
        assertTrue(device(103, "bero.room").isEnabled());
        assertFalse(device(72, "bero.pk.ch", "s", "int", "0").isEnabled());
        assertTrue(device(71, "bero.pk.ch", "s", "int", "1").isEnabled());

        assertEquals(2, device(3, "bero.sensor").getSensorId());
        assertEquals(1, device(22, "bero.th", "room_id", "int", "1").getSensorId());
        assertEquals(-1, device(23, "bero.th").getSensorId());
        assertEquals(-1, device(71, "bero.pk.ch").getSensorId());

        DeviceInfo named = device(21, "bero.th");
        named.title = "Head";
        assertEquals("Head", named.getDisplayName());
        named.name = "Kitchen";
        assertEquals("Head - Kitchen", named.getDisplayName());
    }

    @Test
    public void parcelKeepsTheRegistersAndTheirDevice() {
        DeviceInfo d = device(21, "bero.th", "t", "text", "TH3", "room_id", "int", "2");
        d.name = "Kitchen";
        Parcel p = Parcel.obtain();
        d.writeToParcel(p, 0);
        p.setDataPosition(0);
        DeviceInfo copy = DeviceInfo.CREATOR.createFromParcel(p);
        assertEquals("Kitchen", copy.name);
        assertEquals(2, copy.getSensorId());
        assertEquals("TH3", copy.findEntry("t").getDisplayValue());
        assertSame(copy, copy.findEntry("room_id").parent);
    }
}
