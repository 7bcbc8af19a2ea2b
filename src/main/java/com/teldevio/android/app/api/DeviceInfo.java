/*
 * Holds one device's identity fields plus a list of named registers, and turns those registers
 * into an HTML status line whose layout is chosen by the register "t". Every lookup goes through
 * findEntry, which delegates to the DeviceList. getValueText and formatValue fall back to "" when
 * a key is absent. The object is passed between Android components as a Parcelable: writeToParcel
 * and CREATOR must handle number, type, title, name and the list in the same order. After
 * unparcelling, each register's parent is pointed back at the new object, and date is not written,
 * so a copy keeps the epoch default.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import app.device.DeviceList;

public class DeviceInfo implements Parcelable {

public int number = 0;
public String type = "";
public String name = "";
public String title = "";
public Date date = new Date(0);
private DeviceList values = new DeviceList();

/**
 * Returns "" instead of null for a missing key, so the status strings can be concatenated without
 * checks.
 */
private String getValueText(String key) {
    Register v = findEntry(key);
    return v != null ? v.getDisplayValue() : "";
}

/**
 * Replaces every "{v}" in format with the display value; a missing key drops the whole fragment,
 * label included, so ", Cal Date <b>{v}</b>" adds nothing when "cvd" is absent.
 */
private String formatValue(String format, String key) {
    Register v = findEntry(key);
    return v != null ? format.replace("{v}", v.getDisplayValue()) : "";
}

protected void addEntry(Register value) {
    values.add(value);
}

public String getStatusText() {
    // This local shadows the field type; the layout is chosen by register "t", not by the field.
    String type = getValueText("t");
    String out = "";
    if (type.equals("BT1") || type.equals("BT2") || type.equals("BT2A")) {
        out = "T: <b>" + getValueText("temp") + "</b>" + ", RH: <b>" + getValueText("rh") + "</b>";
        out += formatValue(", Cal Date <b>{v}</b>", "cvd");
    } else if (type.equals("BT4") || type.equals("BT5") || type.equals("BT5V3") || type.equals("BT6")) {
        out += "T:<b>" + getValueText("temp") + "</b>, RH: <b>" + getValueText("rh") + "</b>, T.ext: " + getValueText("ext") + ": <b>" + getValueText("temp_ext") + "</b>";
    } else if (type.equals("TH2") || type.equals("TH3") || type.equals("TH3K") || type.equals("TH5")) {
        // These registers are dereferenced straight from findEntry, so TH types need vpos_range,
        // vpos_min, vpos and trv_range to be present.
        int vrange = findEntry("vpos_range").parseIntValue(0);
        int vmin = findEntry("vpos_min").parseIntValue(-1);
        out += "T: " + getValueText("vtemp");
        // Prints min-(min+range)/current position; vmin 10, vrange 50 and vpos 30 give "Range:
        // 10-60/30".
        out += ", Range: " + vmin + "-" + (vmin + vrange) + "/" + findEntry("vpos").parseIntValue(0);
        out += ", Steps: " + findEntry("trv_range").parseIntValue(0);
        out += ", F: " + getValueText("downforce");
    } else if (type.equals("BP1") || type.equals("BP5")) {
        out = "Relay: <b>" + getValueText("out") + "</b>";
    } else if (type.equals("HB1") || type.equals("HB2") || type.equals("HB3") || type.equals("HB4") || type.equals("HB5") || type.equals("HB6") || type.equals("HB6V")) {
        long outv = findEntry("outs").parseLongValue(0);
        // Bits 0 to 11 of "outs" each give one numbered label, green when set; bit 0 is label 1,
        // so outv 5 colours labels 1 and 3 green.
        for (int i = 0; i < 12; i++) {
            boolean active = ((1L << i) & outv) != 0;
            out += " <font color='#" + (active ? "009900" : "990000") + "'><b>" + (i + 1) + "</b></font>";
        }
        // Bit 15 (0x8000) is read as the relay flag, separate from the twelve output bits.
        out += ", Relay: <b>" + (((outv & 0x8000L) != 0) ? "ON" : "OFF") + "</b>";
        if (type.equals("HB3")) {
            out += "<br/>4D: <b>" + getValueText("4d_en").toUpperCase() + "</b>";
            // Temperature and position are added only when "4d_en" parses to exactly 1.
            if (findEntry("4d_en").parseIntValue(0) == 1) {
                out += " Temp: <b>" + getValueText("4d_temp") + "</b>";
                out += " Pos: <b>" + getValueText("4d_pos") + "</b>/<b>" + getValueText("4d_mpos") + "</b>";
            }
        }
    } else {
        // Unknown types list every register as "tid = value" so nothing is hidden.
        out = "Unknow type: <b>" + type + "</b>";
        for (int i = 0; i < getEntryCount(); i++) {
            out += "<br/>" + getEntry(i).tid + " = " + getEntry(i).getDisplayValue();
        }
    }
    return out;
}

public String getDisplayName() {
    if (name.isEmpty()) {
        return title;
    } else {
        return title + " - " + name;
    }
}

public Register getEntry(int index) {
    return values.get(index);
}

public Register findEntry(String name) {
    return values.findByName(name);
}

public int getEntryCount() {
    return values.size();
}

/**
 * For "bero.sensor" the id is zero-based from number (number 1 gives 0); "bero.th" uses its
 * room_id register; any other type, or a missing room_id, gives -1.
 */
public int getSensorId() {
    if (type.equals("bero.sensor")) {
        return number - 1;
    } else if (type.equals("bero.th")) {
        return hasEntry("room_id") ? findEntry("room_id").parseIntValue(-1) : -1;
    }
    return -1;
}

public boolean hasEntry(String name) {
    return findEntry(name) != null;
}

public boolean isEnabled() {
    // Number 0 and numbers of 100 or more count as enabled without a check; other numbers need
    // register "s" present and above 0.
    return (number == 0) || (number >= 100) || (findEntry("s").parseIntValue(0) > 0);
}

//////////////////////////////////////////////////////////////////////////
// Parcelable
//////////////////////////////////////////////////////////////////////////

@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel out, int flags) {
    out.writeInt(number);
    out.writeString(type);
    out.writeString(title);
    out.writeString(name);
    out.writeParcelable(values, flags);
}

public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
    @Override
    public DeviceInfo createFromParcel(Parcel in) {
        DeviceInfo out = new DeviceInfo();
        out.number = in.readInt();
        out.type = in.readString();
        out.title = in.readString();
        out.name = in.readString();
        // DeviceList's own class loader is passed so the nested parcelables can be rebuilt.
        out.values = in.readParcelable(DeviceList.class.getClassLoader());
        for (int i = 0; i < out.values.size(); i++) {
            out.values.get(i).parent = out;
        }
        return out;
    }

    @Override
    public DeviceInfo[] newArray(int size) {
        return new DeviceInfo[size];
    }
};
}
