/*
 * Models one device register: configuration strings, a raw value, and a display string derived
 * from that value according to the register type. applyValue is the one path that turns a new raw
 * value into displayValue. For enum, alarm, flags and multichoice registers it relies on options
 * and flags filled beforehand through addOption and addFlag. The parse methods read rawValue,
 * valueMin, valueMax and valueStep and return the caller's default when parsing fails. A register
 * moves between Android components through writeToParcel and CREATOR, which must keep the same
 * field order.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import app.device.AccessMode;
import app.device.UserPrivilege;
import app.util2.Logger;
import app.util2.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A device register.
 */
public class Register implements Parcelable, Serializable, Cloneable{

    /**
     * Shared default for float and at10 values when no pattern is set; "0.0" keeps one decimal, so
     * 21.46 shows as "21.5".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Register label, to be used as an UI label
     */
    public String label = "";

    /**
     * Register type.
     * enum - selection, with options
     */
    protected String type = "text";

    /**
     * Tag ID of the register
     */
    public String tid = "";

    /**
     * Description text
     */
    public String description = "";

    /**
     * Unit string (eg. degree sign)
     */
    public String unit = "";

    /**
     * Privilege levels in string format
     */
    String priv = "----";

    /**
     * A register value suitably conditioned for UI text.
     */
    private String displayValue = "";


    /**
     * Raw register value.
     */
    String rawValue = "";

    /**
     * Value allowed range
     */
    String valueMin = "";
    String valueMax = "";

    /**
     * Value allowed step
     */
    String valueStep = "";

    /**
     * Extra parameters if present
     */
    String extra = "";

    /**
     * UI format pattern, if present
     */
    String pattern = "";

    /**
     * Parent reference
     */
    public DeviceInfo parent = null;

    /**
     * Register value options.
     */
    private ArrayList<Choice> options = new ArrayList<>();

    /**
     * Register alarm levels.
     */
    private ArrayList<AlarmLevel> alarms = new ArrayList<>();

    /**
     * Flag bits in the register.
     */
    protected ArrayList<FlagBit> flags = new ArrayList<>();

    /**
     * Accepts a comma as decimal separator, so "0,5" gives 0.5; any text that does not parse
     * returns defValue.
     */
    public float parseValueStep(float defValue) {
        float result = defValue;
        try {
            result = Float.parseFloat(valueStep.replace(",", "."));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Non-static inner class, so each flag reads the raw value of the register that created it.
     */
    public class FlagBit implements Serializable {
        public int bit;
        public String label;
        public String onText;
        public String offText;

        public String getStateText() {
            // Example: raw value "5" and bit 2 give 5 & 4 = 4, so onText is returned; a
            // non-integer raw value counts as 0 and gives offText.
            return (parseIntValue(0) & (1 << bit)) != 0 ? onText : offText;
        }
    }

    /**
     * For alarm registers key holds a bit mask and sortOrder the alarm level, for multichoice key
     * is a bit number, and a non-empty rawValue of the form device|entry makes applyValue copy
     * that entry's display text into label.
     */
    public static class Choice implements Serializable {
        public String key;
        public String label;
        public String rawValue;
        public int sortOrder = -1;

        public Choice(String key, String label, String rawValue) {
            this.key = key;
            this.label = label;
            this.rawValue = rawValue;
        }

        /**
         * Throws NumberFormatException when key is not a decimal integer.
         */
        public int getKeyInt() {
            return Integer.parseInt(key);
        }
    }

    public String getRawValue() {
        return this.rawValue;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the new raw value and rebuilds displayValue for the register type, and null or empty
     * input clears both. For flags, multichoice and alarm a non-integer value throws
     * NumberFormatException after rawValue has already been replaced.
     */
    public void applyValue(DeviceApi api, String newRawValue) {

        if (newRawValue == null || newRawValue.isEmpty()) {
            rawValue = "";
            displayValue = "";
            return;
        }

        rawValue = newRawValue;

        if (type.equals("enum")) {
            //--- get the selection value ---
            for (Choice co : options) {
                // Enum labels can mirror another register: rawValue "3|temp" reads entry temp of
                // device 3. Any failure is logged and the old label is kept.
                if (co.rawValue != null && !co.rawValue.equals("")) {
                    try {
                        String[] dv = co.rawValue.split("\\|");
                        co.label = api.findDevice(Integer.parseInt(dv[0])).findEntry(dv[1]).getDisplayValue();
                    } catch (Exception e) {
                        Logger.warn("REG", "B\u0142ad parsowania dv = " + co.rawValue);
                        e.printStackTrace();
                    }
                }
                // Runs after the label refresh so the chosen option shows the fresh label; when no
                // key matches, displayValue keeps whatever it held before.
                if (co.key.equals(StringUtils.unescape(newRawValue))) displayValue = co.label;
            }
        } else if (type.equals("flags")) {
            //--- flags ---
            int b = Integer.parseInt(newRawValue);
            displayValue = "";
            // One line per flag in list order, e.g. raw "1" with flags bit 0 Pump and bit 1 Fan
            // gives "Pump: " plus onText, a newline, then "Fan: " plus offText.
            for (int i = 0; i < flags.size(); i++) {
                displayValue += (displayValue.isEmpty() ? "" : "\n") + flags.get(i).label + ": ";
                if ((b & (1 << flags.get(i).bit)) != 0) {
                    displayValue += flags.get(i).onText;
                } else {
                    displayValue += flags.get(i).offText;
                }
            }
        } else if (type.equals("multichoice")) {
            //--- multichoice is also a bit mask ---
            int b = Integer.parseInt(newRawValue);
            displayValue = "";
            for (int i = 0; i < options.size(); i++) {
                Choice choice = options.get(i);
                // Each option key is a bit number: raw "6" selects keys 1 and 2 and joins their
                // labels with ", "; when no bit matches, "---" is shown.
                if ((b & (1 << choice.getKeyInt())) != 0) {
                    displayValue += (displayValue.isEmpty() ? "" : ", ") + choice.label;
                }
            }
            if (displayValue.isEmpty()) displayValue = "---";
        } else if (type.equals("float")) {
            //--- float, formatted with the pattern if present ---
            if (newRawValue.equals("nan")) {
                // Keeps "nan" literally in rawValue so parseFloatValue can return Float.NaN.
                displayValue = "nan";
                rawValue = "nan";
            } else {
                try {
                    float value = Float.parseFloat(newRawValue);
                    // A pattern on the register gets its own DecimalFormat per call; a value that
                    // fails to parse is shown exactly as received.
                    if (!pattern.isEmpty()) {
                        DecimalFormat format = new DecimalFormat(pattern);
                        displayValue = format.format(value);
                    } else {
                        displayValue = decimalFormat.format(value);
                    }
                } catch (Exception e) {
                    displayValue = newRawValue;
                }
            }
        } else if (type.equals("alarm")) {
            //--- alarm is a bit mask ---
            displayValue = "";
            // Alarms are rebuilt from scratch: each option whose key mask overlaps the value adds
            // an AlarmLevel with its sortOrder as icon level, plus one text line. Example: value 5
            // with keys 1, 2 and 4 matches keys 1 and 4.
            alarms.clear();
            long lval = Long.parseLong(newRawValue);
            for (Choice co : options) {
                int mask = Integer.parseInt(co.key);
                if ((lval & mask) != 0) {
                    alarms.add(new AlarmLevel(mask, co.sortOrder, co.label));
                    displayValue += (displayValue.isEmpty() ? "" : "\n") + co.label;
                }
            }
        } else if (type.equals("weeklytable")) {
            displayValue = "";
        } else if (type.equals("unixtime")) {
            // The value is in seconds since the epoch, hence the factor 1000; "0" means no time
            // and shows "---".
            if (!newRawValue.equals("0")) {
                if (pattern != null && !pattern.isEmpty()) {
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat(pattern);
                    displayValue = dateFormat1.format(new Date(Long.parseLong(newRawValue) * 1000));
                } else {
                    // Without a pattern, SimpleDateFormat uses the default locale's default date
                    // and time pattern.
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat();
                    displayValue = dateFormat2.format(new Date(Long.parseLong(newRawValue) * 1000));
                }
            } else {
                displayValue = "---";
            }
        } else if (type.equals("string.mac")) {
            //--- MAC address formatted ---
            displayValue = StringUtils.formatMac(rawValue);
        } else if (type.equals("text")) {
            // Text registers keep no raw value, so getRawValue returns "" and the numeric parsers
            // return their defaults.
            rawValue = "";
            displayValue = StringUtils.unescape(newRawValue);
        } else if (type.equals("at1")) {
            //--- values with max = 150 limit ---
            rawValue = newRawValue;
            // Values of 150 or more display as "---": "149" shows, "150" does not.
            if (Short.parseShort(newRawValue) < 150) {
                displayValue = newRawValue;
            } else {
                displayValue = "---";
            }
        } else if (type.equals("at10")) {
            //--- values with max = 150 limit ---
            rawValue = newRawValue;
            // The raw value is in tenths, so "215" becomes 21.5 and shows "21.5"; raw 1500 or more
            // shows "---".
            float v = Float.parseFloat(newRawValue) / 10.0f;
            if (v < 150) {
                displayValue = decimalFormat.format(v);
            } else {
                displayValue = "---";
            }
        } else {
            // Any other type shows the unescaped raw value.
            displayValue = StringUtils.unescape(newRawValue);
        }
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the options, alarms and flags
     * lists and the parent reference.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A non-empty orderStr must be a decimal integer or NumberFormatException is thrown; without
     * it sortOrder stays -1.
     */
    protected void addOption(String key, String orderStr, String label, String rawValue) {
        options.remove(key);
        Choice choice = new Choice(key, label, rawValue);
        if (orderStr != null && !orderStr.isEmpty()) {
            choice.sortOrder = Integer.parseInt(orderStr);
        }
        options.add(choice);
    }

    /**
     * Flags keep insertion order, which is the line order applyValue uses.
     */
    protected void addFlag(int bit, String label, String trueText, String falseText) {
        FlagBit fb = new FlagBit();
        fb.bit = bit;
        fb.label = label;
        fb.onText = trueText;
        fb.offText = falseText;
        flags.add(fb);
    }

    /**
     * Returns a privilege mode object.
     *
     * @return Privilege mode.
     */
    public AccessMode buildPrivilege(UserPrivilege userPrivilege) {
        // Passes the priv string, "----" unless set, together with the user's privilege to
        // AccessMode.
        return AccessMode.parseForLevel(priv, userPrivilege);
    }

    /**
     * Returns the live list, which applyValue clears and refills for alarm registers.
     */
    public ArrayList<AlarmLevel> getAlarms() {
        return alarms;
    }

    /**
     * Names follow the order of the alarm list, which follows the order of the matching options.
     */
    public String[] getAlarmNames() {
        String[] items = new String[alarms.size()];
        for (int i = 0; i < alarms.size(); i++) {
            items[i] = alarms.get(i).text;
        }
        return items;
    }

    /**
     * "nan" maps to NaN; any other value that does not parse returns defValue.
     */
    public float parseFloatValue(float defValue) {
        float result = defValue;
        try {
            if (rawValue.equals("nan")) return Float.NaN;
            result = Float.parseFloat(rawValue);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Any parse failure, such as a decimal point or the cleared value of a text register, returns
     * defValue.
     */
    public int parseIntValue(int defValue) {
        int result = defValue;
        try {
            result = Integer.parseInt(rawValue);
        } catch (Exception e) {
        }
        return result;
    }

    public long parseLongValue(long defValue) {
        long result = defValue;
        try {
            result = Long.parseLong(rawValue);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String toString() {
        return "Tid: " + tid + ", Value = " + getRawValue() + ", Priv: " + priv + ", ValueMin: " + valueMin + ", ValueMax: " + valueMax;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * A space and the unit are added only when requested and when both parts are non-empty, e.g.
     * "21.5" and "°C" give "21.5 °C".
     */
    public String getDisplayWithUnit(boolean appendUnit) {
        return displayValue + ((appendUnit && !unit.isEmpty() && !displayValue.isEmpty()) ? (" " + unit) : "");
    }

    public ArrayList getOptions() {
        return options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match createFromParcel exactly. Flags, parent and option sortOrder are
     * not written, so an unparcelled register has no flags and sortOrder -1 on every option.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeString(type);
        parcel.writeString(tid);
        parcel.writeString(priv);
        parcel.writeString(description);
        parcel.writeString(unit);

        parcel.writeString(displayValue);
        parcel.writeString(rawValue);
        parcel.writeString(valueMin);
        parcel.writeString(valueMax);
        parcel.writeString(valueStep);
        parcel.writeString(extra);
        parcel.writeString(pattern);

        //--- alarms ---
        parcel.writeInt(alarms.size());
        // Each list is written as a count followed by its entries, and the reader uses that count
        // as its loop bound.
        for (AlarmLevel a : alarms) {
            parcel.writeInt(a.mask);
            parcel.writeInt(a.level);
            parcel.writeString(a.text);
        }

        //--- selection options
        parcel.writeInt(options.size());
        for (Choice ch : options) {
            parcel.writeString(ch.key);
            parcel.writeString(ch.label);
            parcel.writeString(ch.rawValue);
        }
    }

    public static final Parcelable.Creator<Register> CREATOR = new Parcelable.Creator<Register>() {
        @Override
        public Register createFromParcel(Parcel in) {
            // Reads in the same order as writeToParcel; the constructor calls below rely on Java
            // evaluating arguments left to right.
            Register reg = new Register();
            reg.label = in.readString();
            reg.type = in.readString();
            reg.tid = in.readString();
            reg.priv = in.readString();
            reg.description = in.readString();
            reg.unit = in.readString();

            reg.displayValue = in.readString();
            reg.rawValue = in.readString();
            reg.valueMin = in.readString();
            reg.valueMax = in.readString();
            reg.valueStep = in.readString();
            reg.extra = in.readString();
            reg.pattern = in.readString();

            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                AlarmLevel level = new AlarmLevel(in.readInt(), in.readInt(), in.readString());
                reg.alarms.add(level);
            }

            count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Arguments are read left to right as key, label, rawValue, matching the write
                // order.
                Choice ch = new Choice(in.readString(), in.readString(), in.readString());
                reg.options.add(ch);
            }

            return reg;
        }

        @Override
        public Register[] newArray(int size) {
            return new Register[size];
        }
    };

    public ArrayList getFlags() {
        return flags;
    }

    /**
     * Uses the same comma handling and fallback as parseValueStep.
     */
    public float parseValueMax(float defValue) {
        float result = defValue;
        try {
            result = Float.parseFloat(valueMax.replace(",", "."));
        } catch (Exception e) {
        }
        return result;
    }

    public float parseValueMin(float defValue) {
        float result = defValue;
        try {
            result = Float.parseFloat(valueMin.replace(",", "."));
        } catch (Exception e) {
        }
        return result;
    }
}
