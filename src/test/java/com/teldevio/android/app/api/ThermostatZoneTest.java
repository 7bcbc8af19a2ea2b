package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import app.device.DeviceItem;
import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A room's state on the home page, from the hub stand-in's values (room 0 "Living room", vid 100). */
@RunWith(RobolectricTestRunner.class)
public class ThermostatZoneTest {

    private AppHost host;
    private WundaDevice device;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        DeviceItem item = DeviceServiceTest.system(host.hub.address());
        MyApp.appServices.setDevice(item);
        device = MyApp.getApiConfig();
        device.switchToLocal(item.ip);
        device.connectAuto2(AppHost.app());
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Sets hub values ("vid:tid", value, ...) and reads room 0 again, as the poll does. */
    private ThermostatZone living(String... values) throws ApiException {
        for (int i = 0; i < values.length; i += 2) {
            String[] key = values[i].split(":");
            host.hub.setValue(Integer.parseInt(key[0]), key[1], values[i + 1]);
        }
        device.syncValues(false);
        return new ThermostatZone(AppHost.app(), device, 0);
    }

    @Test
    public void colourFollowsTheRoomsTemperatureBands() throws Exception {
        int[] bands = ThermostatZone.colorResIds;
        assertEquals(bands[0], living("100:temp", "18.5").getColorRes());
        assertEquals("18.5°", living().getTempText());
        assertEquals(bands[1], living("100:temp", "20").getColorRes());
        assertEquals(bands[2], living("100:temp", "21").getColorRes());
        assertEquals(bands[3], living("100:temp", "23").getColorRes());
        assertEquals(bands[0], living("100:temp_pre", "2").getColorRes());
    }

    @Test
    public void awayOffAndDisabledStatesReplaceTheTemperature() throws Exception {
        ThermostatZone away = living("0:mode_state", "3");
        assertEquals("AWA", away.getTempText());
        assertEquals(ThermostatZone.colorResIds[0], away.getColorRes());
        // back to Auto, the same zone read again takes its temperature band (21.5°) again
        living("0:mode_state", "1");
        away.loadFrom(device);
        assertEquals(ThermostatZone.colorResIds[2], away.getColorRes());
        assertEquals("OFF", living("0:mode_state", "0").getTempText());
        assertEquals(AppHost.app().getString(R.string.room_disabled), living("0:mode_state", "1", "100:temp_pre", "4").getTempText());
        ThermostatZone disabled = living("100:enable", "255");
        assertFalse(disabled.isEnabled());
        assertTrue(disabled.thermostats.isEmpty());
    }

    @Test
    public void headsOfTheRoomAndAlarmLinesInOrder() throws Exception {
        ThermostatZone room = living("22:room_id", "0", "1:alarm", "1", "22:alarm", "2", "100:alarm", "1");
        assertEquals(2, room.thermostats.size());
        assertEquals(0, room.thermostats.get(1).flags);
        List<String> lines = new ArrayList<>();
        for (Object line : room.getAlarmLines())
            lines.add(((AlarmLevel) line).getText());
        assertEquals(List.of("Room sensor: Low battery", "Thermostatic head 2: No signal", "Open window"), lines);
        assertEquals("Living room 2", room.thermostats.get(1).device.name);
    }
}
