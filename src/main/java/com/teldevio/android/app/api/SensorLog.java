/*
 * Holds decoded samples of a device log over a time span. Each SensorSample comes either from an
 * 8-byte binary record or from a database row, and exposes time, status bits, valve position,
 * setpoint, level and temperature. One static date format is shared by all samples for toString.
 */
package com.teldevio.android.app.api;

import android.database.Cursor;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class SensorLog {

    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

    static SimpleDateFormat getDateFormat() {
        return dateTimeFormat;
    }

    public static class SensorSample {

        private boolean valid = true;
        private long time;
        private int status;
        /**
         * Position in percent
         */
        private int posRaw;
        private float setpoint;
        private float level;
        private float temperature;

        /**
         * Reads 8 bytes in the buffer's byte order: a status byte, a position byte, then setpoint,
         * level and temperature as signed 16-bit hundredths. Status 0xFF zeroes the position and
         * sets all three values to NaN.
         */
        public SensorSample(long time, ByteBuffer data) {
            // Resets the shared format to the current default time zone before each binary sample.
            getDateFormat().setTimeZone(TimeZone.getDefault());

            this.time = time;
            status = 0xFF & data.get();
            posRaw = 0xFF & data.get();

            setpoint = readTemperature(data);
            level = readTemperature(data);
            temperature = readTemperature(data);

            if (status == 0xFF) {
                valid = true;
                posRaw = 0;
                setpoint = Float.NaN;
                level = Float.NaN;
                temperature = Float.NaN;
            } else {
                valid = false;
            }
        }

        private float readTemperature(ByteBuffer data) {
            // Example: 2150 gives 21.5 and -250 gives -2.5; the raw value 0x8888 yields NaN.
            short t = data.getShort();
            if (t == ((short) 0x8888)) {
                return Float.NaN;
            } else {
                return (float) t / 100.0f;
            }
        }

        public long getTime() {
            return time;
        }

        public double getPosition() {
            // Position 255 carries no percent value, so status bit 0x20 decides between 100 and 0.
            if (posRaw == 255) {
                return hasFlag20() ? 100 : 0;
            } else {
                return posRaw;
            }
        }

        public double getTemperature() {
            return temperature;
        }

        public float getSetpoint() {
            return setpoint;
        }

        public int getStatus() {
            return status;
        }

        public double getLevel() {
            return level;
        }

        /**
         * Returns the setpoint, or 0 when flag 4 or flag 2 is set.
         */
        public float getSetpointIfActive() {
            return (hasFlag4() || hasFlag2()) ? 0 : setpoint;
        }

        /**
         * Status FF marks an invalid sample.
         */
        public boolean isInvalid() {
            return status == 0xFF;
        }

        public boolean hasFlag80() {
            return (status & 0x80) != 0;
        }

        public boolean hasFlag20() {
            return (status & 0x20) != 0;
        }

        public boolean hasFlag4() {
            return (status & 0x04) != 0;
        }

        public boolean hasFlag2() {
            return (status & 0x02) != 0;
        }

        @Override
        public String toString() {
            // time is in milliseconds and is formatted with the shared pattern.
            return "Data: " + getDateFormat().format(time) + " Status: " + status + ", SP: " + setpoint + ", Pos: " + getPosition();
        }

        /**
         * Column order is time, level, setpoint, temperature, position, status. Null values become
         * NaN, and a null position becomes 255 so getPosition falls back to the status bit.
         */
        public SensorSample(Cursor record) {
            this.time = record.getLong(0);
            this.level = record.isNull(1) ? Float.NaN : record.getFloat(1);
            this.setpoint = record.isNull(2) ? Float.NaN : record.getFloat(2);
            this.temperature = record.isNull(3) ? Float.NaN : record.getFloat(3);
            this.posRaw = record.isNull(4) ? 255 : (int) record.getFloat(4);
            this.status = record.getInt(5);
        }
    }


    /**
     * Samples of the log
     */
    public ArrayList records = new ArrayList();

    /**
     * Start and end of the data
     */
    public long startTime = 0;
    public long endTime = 0;

    /**
     * Time of the last update
     */
    public long updateTime = 0;
}
