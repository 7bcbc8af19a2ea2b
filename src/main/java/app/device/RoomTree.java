/*
 * Builds the ordered list of thermostat rooms from a DeviceApi and, along the way, gives display
 * titles and names to the system device, room devices, relays, the external sensor and connection
 * boxes. load must run before lookups can return rooms; clear resets the list and loads again.
 * Rooms can then be read by index or by id, filtered to writable ones, or stepped through
 * cyclically with nextRoom and previousRoom.
 */
package app.device;

import android.content.Context;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceInfo;
import com.teldevio.android.app.api.ThermostatZone;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.Collections;

public class RoomTree {
    private ArrayList rooms = new ArrayList();
    private DeviceApi source;
    /**
     * load sets this when any enabled room has at least one thermostat.
     */
    private boolean hasUnits = false;

    public RoomTree(DeviceApi deviceApi) {
        this.source = deviceApi;
    }

    public ThermostatZone getRoom(int i) {
        return (ThermostatZone) rooms.get(i);
    }

    /**
     * The list itself, in sorted order; load replaces it rather than changing it.
     */
    public ArrayList getRooms() {
        return rooms;
    }

    /**
     * Returns a new list, so changing it does not affect the tree; read-only zones are left out.
     */
    public ArrayList getVisibleRooms() {
        ArrayList result = new ArrayList();
        for (ThermostatZone zone : (ArrayList<ThermostatZone>)rooms) {
            if (!zone.isReadOnly())
                result.add(zone);
        }
        return result;
    }

    public ThermostatZone findRoomById(int roomId) {
        for (ThermostatZone zone : (ArrayList<ThermostatZone>)rooms) {
            if (zone.getRoomId() == roomId){
                return zone;
            }
        }
        return null;
    }

    /**
     * Wraps around: with rooms whose ids are 5, 8, 2 in list order, nextRoom(2) returns the room
     * with id 5. An id not in the list, or an empty list, gives null.
     */
    public ThermostatZone nextRoom(int roomId) {
        if (rooms.size() > 0) {
            for (int i=0; i < rooms.size(); i++) {
                if (((ThermostatZone)rooms.get(i)).getRoomId() == roomId) {
                    if (i < rooms.size()-1) {
                        return (ThermostatZone)rooms.get(i+1);
                    }
                    else {
                        return (ThermostatZone)rooms.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirror of nextRoom: with ids 5, 8, 2, previousRoom(5) returns the room with id 2.
     */
    public ThermostatZone previousRoom(int roomId) {
        if (rooms.size() > 0) {
            for (int i=0; i < rooms.size(); i++) {
                if (((ThermostatZone)rooms.get(i)).getRoomId() == roomId) {
                    if (i > 0) {
                        return (ThermostatZone)rooms.get(i-1);
                    }
                    else {
                        return (ThermostatZone)rooms.get(rooms.size()-1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does nothing unless the context and source exist and the source reports at least one device;
     * only then is the old room list swapped for a new one. Device 0 is treated as the system
     * device and takes its title from the device_type register.
     */
    public void load(Context context) {
        if (context != null && source != null && source.getDevices().size() != 0) {
            DeviceApi api = source;
            DeviceInfo systemDevice = api.findDevice(0);
            systemDevice.title = api.getRegister(0, "device_type").getDisplayValue();
            systemDevice.name = api.getDeviceName();

            rooms = new ArrayList();

            hasUnits = false;

            // Every room index gets its device labelled, but only enabled rooms join the list.
            for (int i = 0; i < api.getRoomsSize(); i++) {
                ThermostatZone room = new ThermostatZone(context, api, i);
                if (room.isEnabled()){
                    rooms.add(room);
                    if (room.thermostats.size() > 0)
                        hasUnits = true;
                }
                // Room devices are numbered consecutively from getRoomStartVid, so room i maps to
                // that start plus i.
                DeviceInfo t = source.findDevice(source.getRoomStartVid() + i);
                t.title = context.getString(R.string.room);
                t.name = room.getName();
            }

            // Sorting happens after all rooms are added and uses ThermostatZone's own ordering, so
            // getRoom indices refer to sorted positions.
            sortRooms();

            // Relays fill a consecutive id range of getRelaysSize entries starting at
            // getRelayStartVid; ids with no device are skipped.
            for (int i=api.getRelayStartVid(); i < api.getRelayStartVid() + api.getRelaysSize(); i++) {
                DeviceInfo item = api.findDevice(i);
                if (item != null) {
                    item.title = context.getString(R.string.relay);
                    // The name comes from a "name" entry when there is one; otherwise the device
                    // keeps its current name.
                    if (item.findEntry("name") != null) {
                        item.name = item.findEntry("name").getDisplayValue();
                    }
                }
            }

            DeviceInfo extSensor = api.findDevice(api.getExtSensorVid());
            if (extSensor != null) {
                extSensor.title = context.getString(R.string.relay);
                if (extSensor.findEntry("name") != null) {
                    extSensor.name = extSensor.findEntry("name").getDisplayValue();
                }
            }

            // Connection boxes follow the same pattern over their own id range.
            for (int i=api.getWirecentreStartVid(); i < api.getWirecentreStartVid() + api.getWirecentresSize(); i++) {
                DeviceInfo item = api.findDevice(i);
                if (item != null) {
                    item.title = context.getString(R.string.connection_box);
                    if (item.findEntry("name") != null) {
                        item.name = item.findEntry("name").getDisplayValue();
                    }
                }
            }
        }
    }

    /**
     * Drops the rooms read so far and reads them again from the source, e.g. after a device was
     * removed from the hub.
     */
    public void clear(Context context) {
        rooms = new ArrayList();
        hasUnits = false;
        load(context);
    }

    public int getRoomCount() {
        return rooms.size();
    }

    public void sortRooms() {
        Collections.sort(rooms);
    }
}
