package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

/**
 * Decoding of 8-byte log samples: hundredths, missing-value markers and status flags.
 */
public class SensorLogTest {

    private static SensorLog.SensorSample sample(int status, int position, int setpoint, int level, int temperature) {
        // Layout: status byte, position byte, then setpoint, level and temperature as big-endian
        // shorts. flip() lets the reader start at byte 0.
        ByteBuffer data = ByteBuffer.allocate(8);
        data.put((byte) status).put((byte) position).putShort((short) setpoint).putShort((short) level).putShort((short) temperature);
        data.flip();
        return new SensorLog.SensorSample(0, data);
    }

    @Test
    public void readsHundredthsAndMarksMissingReadings() {
        // Values are hundredths (2150 gives 21.5, -250 gives -2.5). 0x8888 marks a missing
        // reading, shown as NaN.
        SensorLog.SensorSample s = sample(0x00, 40, 2150, 0x8888, -250);
        assertEquals(21.5f, s.getSetpoint(), 0.001);
        assertTrue(Double.isNaN(s.getLevel()));
        assertEquals(-2.5, s.getTemperature(), 0.001);
        assertEquals(40, s.getPosition(), 0);
        assertFalse(s.isInvalid());
    }

    @Test
    public void statusFfClearsTheValues() {
        // Status 0xFF invalidates the whole sample: setpoint NaN and position 0.
        SensorLog.SensorSample s = sample(0xFF, 40, 2150, 2150, 2150);
        assertTrue(s.isInvalid());
        assertTrue(Float.isNaN(s.getSetpoint()));
        assertEquals(0, s.getPosition(), 0);
    }

    @Test
    public void unknownPositionFollowsFlag20AndFlagsHideTheSetpoint() {
        // Position 255 reads as 100 with status bit 0x20 set and as 0 without it.
        assertEquals(100, sample(0x20, 255, 0, 0, 0).getPosition(), 0);
        assertEquals(0, sample(0x00, 255, 0, 0, 0).getPosition(), 0);
        // Flag 0x04 hides the setpoint (0), while 0x01 keeps it (2000 gives 20).
        assertEquals(0, sample(0x04, 0, 2000, 0, 0).getSetpointIfActive(), 0);
        assertEquals(20, sample(0x01, 0, 2000, 0, 0).getSetpointIfActive(), 0.001);
    }
}
