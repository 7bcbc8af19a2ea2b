package com.teldevio.android.app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.wundasmart.app.R;

import app.device.AccessMode;
import app.device.UserPrivilege;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registers as DeviceApi defines them from the configuration and fills them from the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegisterTest {

    /**
     * Also used by DeviceInfoTest to build a device's registers.
     */
    static Register reg(String tid, String type, String pattern) {
        Register r = new Register();
        r.tid = tid;
        r.type = type;
        r.pattern = pattern;
        return r;
    }

    private static String shown(Register r, String raw) {
        r.applyValue(null, raw);
        return r.getDisplayValue();
    }

    @Test
    public void valuesAreShownByTypeAndPatternAndParsedFromTheRawValue() {
        Register f = reg("temp", "float", "0.00");
        f.unit = "°C";
        // Pattern "0.00" gives two decimals (21.5 becomes "21.50"), and the unit follows after a
        // space.
        assertEquals("21.50", shown(f, "21.5"));
        assertEquals("21.50 °C", f.getDisplayWithUnit(true));
        assertEquals(21.5f, f.parseFloatValue(0), 0.001f);
        // "nan" is shown as is and parses to NaN. "n/a" does not parse, so parseFloatValue returns
        // the default 3.
        assertEquals("nan", shown(f, "nan"));
        assertTrue(Float.isNaN(f.parseFloatValue(0)));
        assertEquals("n/a", shown(f, "n/a"));
        assertEquals(3f, f.parseFloatValue(3), 0);
        // An empty value is shown empty, and the unit is dropped too.
        assertEquals("", shown(f, ""));
        assertEquals("", f.getDisplayWithUnit(true));
        // Without a pattern, 7 is shown as "7.0".
        assertEquals("7.0", shown(reg("t", "float", ""), "7"));

        Register tenths = reg("t", "at10", "");
        // at10 is tenths: 215 gives 21.5. 1500 is out of range and shown as "---", yet
        // parseIntValue still returns 1500.
        assertEquals("21.5", shown(tenths, "215"));
        assertEquals("---", shown(tenths, "1500"));
        assertEquals(1500, tenths.parseIntValue(0));
        Register whole = reg("rh", "at1", "");
        assertEquals("21", shown(whole, "21"));
        // at1 shows whole values; 150 is out of range.
        assertEquals("---", shown(whole, "150"));
        // Time 0 shows "---". 3600 s is one hour past the epoch, which formats with "yyyy" as
        // 1970.
        assertEquals("---", shown(reg("cvd", "unixtime", "yyyy"), "0"));
        assertEquals("1970", shown(reg("cvd", "unixtime", "yyyy"), "3600"));

        // text keeps no raw value: the shown text is the value
        Register name = reg("name", "text", "");
        // %20 is decoded. The raw value stays empty, so parseIntValue falls back to the default 7.
        assertEquals("Living room", shown(name, "Living%20room"));
        assertEquals("", name.getRawValue());
        assertEquals(7, name.parseIntValue(7));
        assertEquals("Living room", shown(reg("x", "string", ""), "Living%20room"));

        Register step = reg("t_lo", "float", "");
        // The step is written with a decimal comma and still parses as 0.5. An unset minimum
        // returns the default 5.
        step.valueStep = "0,5";
        step.valueMax = "30";
        assertEquals(0.5f, step.parseValueStep(1), 0);
        assertEquals(30f, step.parseValueMax(0), 0);
        assertEquals(5f, step.parseValueMin(5), 0);
    }

    @Test
    public void optionsFlagsAndAlarmsFollowTheValue() {
        Register mode = reg("mode_state", "enum", "");
        mode.addOption("0", "", "Off", "");
        mode.addOption("3", "", "Away", "");
        assertEquals("Away", shown(mode, "3"));
        assertEquals(3, mode.parseIntValue(0));

        Register days = reg("days", "multichoice", "");
        days.addOption("0", "", "Mon", "");
        days.addOption("2", "", "Wed", "");
        // The value is a bit mask over the option keys: 5 = bits 0 and 2 gives Mon and Wed. 2 =
        // bit 1 has no option and shows "---".
        assertEquals("Mon, Wed", shown(days, "5"));
        assertEquals("---", shown(days, "2"));

        Register outs = reg("outs", "flags", "");
        outs.addFlag(0, "Pump", "on", "off");
        outs.addFlag(3, "Fan", "on", "off");
        // 8 sets only bit 3, so Fan is on and Pump (bit 0) is off. Lines are joined with "\n".
        assertEquals("Pump: off\nFan: on", shown(outs, "8"));
        assertEquals("on", ((Register.FlagBit) outs.getFlags().get(1)).getStateText());

        // an alarm option's key is a mask; the order is the alarm's level
        Register alarm = reg("alarm", "alarm", "");
        alarm.addOption("1", "2", "Low battery", "");
        alarm.addOption("6", "3", "No signal", "");
        alarm.addOption("32768", "1", "RF update available", "");
        // 5 = 0b101 shares bit 0 with mask 1 and bit 2 with mask 6 (0b110), so both match. Mask
        // 32768 shares no bit with 5.
        assertEquals("Low battery\nNo signal", shown(alarm, "5"));
        assertArrayEquals(new String[] {"Low battery", "No signal"}, alarm.getAlarmNames());
        // No signal was added with level 3, hence the level 3 icon.
        assertEquals(R.drawable.img_alarm_level_3, alarm.getAlarms().get(1).getIconRes());
        assertEquals("RF update available", shown(alarm, "32768"));
        assertEquals(1, alarm.getAlarms().size());
        // 0 matches no mask and clears the alarm list.
        assertEquals("", shown(alarm, "0"));
        assertEquals(0, alarm.getAlarms().size());
    }

    @Test
    public void rightsFollowTheUsersLevel() {
        Register r = reg("name", "text", "");
        // owner and root get write, admin read, user execute, and none nothing.
        r.priv = "wrx-";
        assertEquals(AccessMode.write, r.buildPrivilege(UserPrivilege.owner));
        assertEquals(AccessMode.write, r.buildPrivilege(UserPrivilege.root));
        assertEquals(AccessMode.read, r.buildPrivilege(UserPrivilege.admin));
        assertEquals(AccessMode.execute, r.buildPrivilege(UserPrivilege.user));
        assertEquals(AccessMode.none, r.buildPrivilege(UserPrivilege.none));
        // A register with no priv set gives none, even to the owner.
        assertEquals(AccessMode.none, reg("x", "int", "").buildPrivilege(UserPrivilege.owner));
    }

    @Test
    public void parcelKeepsTheDefinitionValueOptionsAndAlarms() {
        Register alarm = reg("alarm", "alarm", "");
        alarm.priv = "rr--";
        alarm.valueMax = "9";
        alarm.addOption("2", "3", "No signal", "");
        alarm.applyValue(null, "2");
        Parcel p = Parcel.obtain();
        alarm.writeToParcel(p, 0);
        p.setDataPosition(0);
        Register copy = Register.CREATOR.createFromParcel(p);
        assertEquals("alarm", copy.tid);
        // The copy keeps the raw value, the shown option, the maximum, the rights and the alarm
        // level.
        assertEquals("2", copy.getRawValue());
        assertEquals("No signal", copy.getDisplayValue());
        assertEquals(9f, copy.parseValueMax(0), 0);
        assertEquals(AccessMode.read, copy.buildPrivilege(UserPrivilege.admin));
        assertEquals(R.drawable.img_alarm_level_3, copy.getAlarms().get(0).getIconRes());
        assertEquals("No signal", ((Register.Choice) copy.getOptions().get(0)).label);
    }
}
