/*
 * Builds the display state of one heating room from a DeviceApi. loadFrom reads the room device,
 * the sensor device and each enabled head whose room_id matches this room. From them it derives
 * temperature text, colour thresholds, the next schedule change, a holiday override, thermostat
 * averages and a combined list of alarm lines. The constructor runs loadFrom once, and calling it
 * again refreshes the same object. getColorRes, getTempDisplay and isActive dereference room and
 * thermostat, so they need a load that found the room and did not find it disabled.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.text.SpannableString;

import com.wundasmart.app.R;

import app.device.DeviceEntry;
import app.device.SlotEntry;
import app.device.WeekSchedule;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ThermostatZone implements Comparable {

    private static DecimalFormat tempFormat = new DecimalFormat("0.0");
    private static DecimalFormat intFormat = new DecimalFormat("0");

    public Register dateTime;

    /**
     * getColorRes picks index 0 to 3 by comparing the room temperature against rising thresholds;
     * index 0 is also used for holiday, eco and pre-frost.
     */
    public static final int[] colorResIds = new int[] {
        R.color.bero_temp_o_af, R.color.bero_temp_o_lo,
        R.color.bero_temp_o_norm, R.color.bero_temp_o_hi
    };

    private DeviceInfo room;

    private Context context;
    private String name = "";
    public int mode = 0;
    private int roomId = 0;
    private int zoneBase = 0;

    private DeviceInfo thermostat = null;

    /**
     * Thermostats of the room
     */
    public ArrayList<DeviceEntry> thermostats = new ArrayList<>();

    /**
     * Table of temperature ranges for the room
     */
    private float[] thresholds = new float[4];

    /**
     * A text to display near the temperature
     */
    private String tempText = "0.0";

    /**
     * A sensor / level index to display
     */
    private int sensorIndex = -1;

    /**
     * A text to display near the scheduling info
     */
    private String alarmText = "";

    /**
     * A temperature regulation setting for the text
     */
    private float tempSetting = 0;

    /**
     * Schedule level index, -2 when not applicable
     */
    private int alarmIndex = -1;

    /**
     * Alarm status lines.
     */
    private ArrayList alarmLines = new ArrayList();

    /**
     * Status register values
     */
    private int statusFlags = 0;

    /**
     * Average temperature of the thermostats
     */
    private float avgTemp = 0;

    /**
     * Average valves of the thermostats
     */
    private float avgValve = 0;

    /**
     * Heat register of the room
     */
    public int heatMode = 0;

    /**
     * Degree sign directly from resources
     */
    private String degreeSign = "\u00b0";

    /**
     * Alarm status from the sensor.
     */
    public int alarmMode = 0;

    /**
     * Relay mask of the room.
     */
    protected int relays = 0;

    /**
     * Interlocks
     */
    private int interlock = 0;

    /**
     * Heartbeat device
     */
    private long heartbeat0 = 0;
    private long heartbeat1 = 0;

    /**
     * Room picture id from the device
     */
    private long picId = -1;

    /**
     * Zone bit map
     */
    private int zone = 0;

    /**
     * Alarm limits for sensor temperature and humidity
     */
    private float lowTemp = Float.NaN;
    private float highTemp = Float.NaN;
    private float lowRh = Float.NaN;
    private float highRh = Float.NaN;

    private boolean holidayOn = false;
    private boolean holidayOff = false;

    /**
     * zoneBase is the room's device number, the same one loadFrom looks up.
     */
    public ThermostatZone(Context context, DeviceApi mesh, int roomId) {
        this.context = context;
        this.roomId = roomId;
        this.zoneBase = mesh.getRoomStartVid() + roomId;

        degreeSign = context.getString(R.string.degress_sign);
        loadFrom(mesh);
    }

    /**
     * Copies each alarm with the prefix placed before its text and the mask and level kept, so
     * lines from different devices can be told apart.
     */
    private void addAlarmLines(String prefix, Register reg) {
        for (int i = 0; i < reg.getAlarms().size(); i++) {
            alarmLines.add(new AlarmLevel(
                    reg.getAlarms().get(i).mask,
                    reg.getAlarms().get(i).level,
                    prefix + reg.getAlarms().get(i).text));
        }
    }

    /**
     * NaN shows "---"; otherwise the unit follows with no space, e.g. 21.46 with "0.0" and the
     * degree sign gives "21.5°".
     */
    public static String formatValue(float value, DecimalFormat format, String unit) {
        if (Float.isNaN(value)) {
            return "---";
        } else {
            String result = format.format(value) + unit;
            SpannableString ss1 = new SpannableString(result);
            return result;
        }
    }

    public boolean isWarm() {
        return (heatMode & 0x02) != 0;
    }

    public boolean isFrostSet() {
        return (statusFlags & 0x10) != 0;
    }

    public boolean isPreFrost() {
        return (statusFlags & 0x04) != 0;
    }

    public boolean isReadOnly() {
        // Read-only only when the room has no heads and either the sensor is inactive or zone,
        // relays, both heartbeats and interlock are all zero.
        return (thermostats.size() <= 0) &&
                (!isActive() || zone == 0 && relays == 0 && heartbeat0 == 0 && heartbeat1 == 0 && interlock == 0);
    }

    public boolean isEnabled() {
        return mode < 0xFF;
    }

    public boolean isEco() {
        return (statusFlags & 0x02) != 0;
    }

    @Override
    public int compareTo(Object o) {
        // Orders zones by their enable value; the argument must be a ThermostatZone or the cast
        // throws.
        return compareIndex((ThermostatZone) o);
    }

    public int compareIndex(ThermostatZone zone) {
        return this.mode - zone.mode;
    }

    public ArrayList getAlarmLines() {
        return alarmLines;
    }

    public String getTempText() {
        return tempText;
    }

    /**
     * Returns the color resource for the room temperature.
     */
    public int getColorRes() {
        // Holiday, eco and pre-frost take priority over the measured temperature.
        if (isReadOnly()) {
            return R.color.bero_temp_o_readonly;
        } else if(holidayOn || holidayOff) {
            return colorResIds[0];
        } else if(isEco() || isPreFrost()) {
            return colorResIds[0];
        } else {
            // Example with thresholds 7, 19, 21, 23: 18.5 gives index 0, 20 gives 1, 22 gives 2,
            // and 23 or more gives 3; a temperature that does not parse counts as 0. The no-frost
            // value at index 0 takes no part in the comparison.
            float roomTemp = room.findEntry("temp").parseFloatValue(0);
            if (roomTemp < thresholds[1]) {
                return colorResIds[0];
            } else if (roomTemp < thresholds[2]) {
                return colorResIds[1];
            } else if (roomTemp < thresholds[3]) {
                return colorResIds[2];
            } else {
                return colorResIds[3];
            }
        }
    }

    public String getName() { return name; }

    public float[] getThresholds() {
        return thresholds;
    }

    public String getHumidityText() {
        Register rg = thermostat.findEntry("rh");
        // Humidity is shown only while the sensor's s register reads 1, rounded to whole numbers
        // with the register's unit; otherwise null is returned.
        if (thermostat.findEntry("s").parseIntValue(0) == 1) {
            return formatValue(rg.parseFloatValue(Float.NaN), intFormat, rg.unit);
        } else {
            return null;
        }
    }

    public DeviceInfo getRoom() { return room; }

    public int getRoomId() { return roomId; }

    public long getPicId() { return picId; }

    public int getZoneBase() { return zoneBase; }

    public DeviceInfo getThermostat() { return thermostat; }

    /**
     * Returns temperature of the zone.
     *
     * @return Temperature text
     */
    public String getTempDisplay() {
        Register rg = thermostat.findEntry("temp");
        // Prefers the active sensor, then the mean of the heads' vtemp, and returns null when
        // neither is available.
        if (thermostat.findEntry("s").parseIntValue(0) == 1) {
            return formatValue(rg.parseFloatValue(Float.NaN), tempFormat, degreeSign);
        } else if (thermostats.size() > 0) {
            return formatValue(avgTemp, tempFormat, degreeSign);
        } else {
            return null;
        }
    }

    public boolean isActive() {
        return thermostat.findEntry("s").parseIntValue(0) == 1;
    }

    /**
     * Refreshes the thermostat information.
     */
    public void loadFrom(DeviceApi aMesh) {


        // A missing room leaves all earlier state in place.
        room = aMesh.findDevice(aMesh.getRoomStartVid() + roomId);
        if (room == null) return;

        //--- update the pic ID if present
        if (room.findEntry("pic") != null) {
            picId = room.findEntry("pic").parseLongValue(-1);
        }

        // 0xFF disables the room; only the two lists are cleared, and other fields keep their last
        // values.
        mode = room.findEntry("enable").parseIntValue(0);
        if (mode == 0xFF) {
            //--- room disabled
            alarmLines.clear();
            thermostats.clear();
            return;
        }

        // Device 0 supplies the global registers read here: datetime, temp_no_frost and
        // mode_state.
        dateTime = aMesh.findDevice(0).findEntry("datetime");

        name = room.findEntry("name").getDisplayValue();

        //--- get base sensor ---
        thermostat = aMesh.findDevice(roomId + 1);

        //--- get sensor alarms to show actual level
        alarmMode = thermostat.findEntry("alarm").parseIntValue(0);

        // Optional room registers are read only when present; absent ones keep their previous
        // values, which are 0 on the first load.
        if (room.findEntry("relays") != null) {
            relays = room.findEntry("relays").parseIntValue(0);
        }

        if (room.findEntry("hb0") != null) {
            heartbeat0 = room.findEntry("hb0").parseLongValue(0);
        }
        if (room.findEntry("hb1") != null) {
            heartbeat1 = room.findEntry("hb1").parseLongValue(0);
        }

        if (room.findEntry("zone") != null) {
            zone = room.findEntry("zone").parseIntValue(0);
        }

        if (room.findEntry("irel") != null) {
            interlock = room.findEntry("irel").parseIntValue(0);
        }

        heatMode = room.findEntry("heat").parseIntValue(0);

        //--- no-frost temperature ---
        Register nofRg = aMesh.getRegister(0, "temp_no_frost");
        // The no-frost temperature defaults to 7 when device 0 has no such register or its value
        // does not parse.
        float nof = 7;
        if (nofRg != null) nof = nofRg.parseFloatValue(7);

        // Index order matters because schedule slot values and getColorRes index this array: 0 is
        // no-frost, then low, normal and high, with defaults 19, 21 and 23.
        thresholds = new float[]{
                nof,
                room.findEntry("t_lo").parseFloatValue(19),
                room.findEntry("t_norm").parseFloatValue(21),
                room.findEntry("t_hi").parseFloatValue(23)};

        // Bit 0x04 of temp_pre is the same bit isPreFrost tests; when it is set, a disabled label
        // replaces the temperature text.
        statusFlags = room.findEntry("temp_pre").parseIntValue(0);

        //--- disabled room indicator
        if ((statusFlags & 4) != 0) {
            tempText = context.getString(R.string.room_disabled);
        } else {
            tempText = formatValue(room.findEntry("temp").parseFloatValue(0), tempFormat, degreeSign);
        }

        //--- weekly table ---
        WeekSchedule scheduleTable = new WeekSchedule();
        scheduleTable.loadFromDevice(room.findEntry("tbl"));

        SlotEntry nextChange;

        // 0x7c covers bits 0x04 to 0x40; any of them suppresses the schedule, leaving alarmIndex
        // at -2 and no temperature setting.
        if ((statusFlags & 0x7c) != 0) {
            //--- no schedule entry for special states ---
            alarmText = "";
            alarmIndex = -2;
            tempSetting = Float.NaN;
        } else {
            //--- next change of the schedule
            nextChange = scheduleTable.getNextChange();

            if (nextChange != null) {
                // Both arrays from DateFormatSymbols are indexed by Calendar day constants,
                // starting at 1.
                String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
                String[] weekdayNames = DateFormatSymbols.getInstance().getWeekdays();

                //--- let's see if the found change is today or not --
                int wday = (nextChange.day + 1) % 7 + 1;
                alarmText = "";
                // wday maps the schedule day to Calendar.DAY_OF_WEEK, which runs from 1 for Sunday
                // to 7 for Saturday: day 0 gives (1 % 7) + 1 = 2, Monday, and day 6 gives (7 % 7)
                // + 1 = 1, Sunday.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (today != wday) {
                    alarmText += shortWeekdays[wday] + " ";
                } else {
                    alarmText += context.getString(R.string.today) + " ";
                }
                alarmIndex = nextChange.value;
                alarmText += SlotEntry.timeLabels[nextChange.halfHour];
                // nextChange.value must be 0 to 3 because it indexes thresholds.
                tempSetting = thresholds[nextChange.value];
            } else {
                //--- no change all week, use the first slot ---
                alarmIndex = scheduleTable.getSlot(0, 0).value;
                // With no change in the week, the first slot of day 0 applies throughout.
                alarmText = context.getString(R.string.no_changes);
                tempSetting = thresholds[scheduleTable.getSlot(0, 0).value];
            }
        }

        //--- mode override ---
        Register modeStateRg = aMesh.getRegister(0, "mode_state");
        holidayOn = false;
        holidayOff = false;
        // mode_state 0 or 3 overrides the schedule text, and its display value needs at least
        // three characters for the substring. A value of 3 sets holidayOn and 0 sets holidayOff,
        // and either one colours the room with index 0.
        if (modeStateRg != null && (modeStateRg.parseIntValue(0) == 0 || modeStateRg.parseIntValue(0) == 3)) {
            tempText = modeStateRg.getDisplayValue().toUpperCase().substring(0, 3);
            alarmText = context.getString(R.string.holiday);
            alarmIndex = -2;
            tempSetting = Float.NaN;
            holidayOn = modeStateRg.parseIntValue(0) == 3;
            holidayOff = modeStateRg.parseIntValue(0) == 0;
        }

        //--- load thermostats ---
        thermostats.clear();

        float temp = 0;
        int nTemp = 0;
        avgTemp = 0;
        avgValve = 0;
        int nValv = 0;
        // Scans every head slot from getHeadStartVid and keeps enabled heads whose room_id equals
        // this room; heads without room_id get -1 and never match.
        for (int i = 0; i < aMesh.getHeadsSize(); i++) {

            DeviceInfo el = aMesh.findDevice(aMesh.getHeadStartVid() + i);

            if (el != null && el.isEnabled()) {
                int id = el.hasEntry("room_id") ? el.findEntry("room_id").parseIntValue(-1) : -1;
                if (id == roomId) {
                    //--- new thermostat of the room
                    DeviceEntry dev = new DeviceEntry(el);
                    // dev.index holds the head's alarm bits; with bit 2, 4 or 8 set the valve
                    // shows 0 and is left out of the average.
                    thermostats.add(dev);

                    //--- alarms apply ---
                    dev.index = dev.device.findEntry("alarm").parseIntValue(0);

                    //--- set the valve value in percent instead of level
                    if ((dev.index & 2) != 0) {
                        dev.flags = 0;
                    } else if ((dev.index & 4) != 0) {
                        dev.flags = 0;
                    } else if ((dev.index & 8) != 0) {
                        dev.flags = 0;
                    } else {
                        //--- valve position in percent of the range ---
                        float min = dev.device.findEntry("vpos_min").parseFloatValue(0);
                        float range = dev.device.findEntry("vpos_range").parseFloatValue(0);
                        float actual = dev.device.findEntry("vpos").parseFloatValue(0);
                        // Valve percent is vpos divided by vpos_min plus vpos_range, e.g. vpos 30,
                        // min 10 and range 90 give round(30 / 100 * 100) = 30.
                        dev.flags = Math.round(dev.device.findEntry("vpos").parseFloatValue(0) / (min + range) * 100);
                        dev.level = dev.device.findEntry("vtemp").parseFloatValue(Float.NaN);

                        avgValve += dev.flags;
                        nValv++;
                    }

                    try {
                        // vtemp is parsed from its raw text, and a value that does not parse is
                        // left out of both the sum and the count.
                        temp += Float.parseFloat(dev.device.findEntry("vtemp").getRawValue());
                        nTemp++;
                    } catch (Exception e) {
                    }
                }
            }
        }

        //--- mean values of the thermostats
        if (thermostats.size() > 0) {
            // Means are taken only when there is at least one head, and the valve mean is clamped
            // to 0 to 100.
            avgTemp = temp / nTemp;
            avgValve = avgValve / nValv;
            if (avgValve > 100) avgValve = 100;
            if (avgValve < 0) avgValve = 0;
        } else {
            avgTemp = 0;
            avgValve = 0;
        }

        //--- sensor ---
        alarmLines.clear();
        // Alarm lines are rebuilt in a fixed order: the sensor first, then each head, then the
        // room itself without a prefix.
        if (thermostat.isEnabled()) {
            // Sets title and name on the sensor device object itself.
            thermostat.title = context.getString(R.string.trh_sensor);
            thermostat.name = getName();
            addAlarmLines(context.getString(R.string.trh_sensor) + ": ", thermostat.findEntry("alarm"));

            //--- TRH alarms
            if (thermostat.hasEntry("tlo")) {
                // Temperature limits are stored in tenths, so tlo 185 gives 18.5 and a missing
                // value gives 150.0; humidity limits default to 150.
                lowTemp = thermostat.findEntry("tlo").parseIntValue(1500) / 10.0f;
                highTemp = thermostat.findEntry("thi").parseIntValue(1500) / 10.0f;
                lowRh = thermostat.findEntry("rlo").parseIntValue(150) / 1.0f;
                highRh = thermostat.findEntry("rhi").parseIntValue(150) / 1.0f;
            }
        }

        //--- thermostats ---
        for (int i = 0; i < thermostats.size(); i++) {

            // Heads get a number suffix only when the room has more than one, e.g. "2" for the
            // second of three.
            thermostats.get(i).device.title = context.getString(R.string.thermostatic_head) +
                    (thermostats.size() > 1 ? (" " + (i + 1)) : "");
            thermostats.get(i).device.name = getName() +
                    (thermostats.size() > 1 ? (" " + (i + 1)) : "");

            addAlarmLines(thermostats.get(i).device.title + ": ", thermostats.get(i).device.findEntry("alarm"));
        }

        //--- room alarms ---
        if (getRoom().findEntry("alarm") != null) {
            addAlarmLines("", getRoom().findEntry("alarm"));
        }
    }

    public boolean isBoost() {
        // Bit 0x10 of the heat register, while isWarm tests bit 0x02.
        return (heatMode & 0x10) != 0;
    }
}
