package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatRoomTest {

    @Test
    public void readsOneSevenByteRecordAndHidesNoData() {
        // Two 7-byte little-endian records: four byte fields, a short temperature in hundredths
        // (2150 gives 21.5 °C) and one byte.
        ByteBuffer buffer = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        // 101, 200 and 255 in the time fields all read as 0.
        buffer.put((byte) 30).put((byte) 101).put((byte) 200).put((byte) 255).putShort((short) 2150).put((byte) 7);
        // 0x8888 as the temperature means no data and reads as NaN.
        buffer.put((byte) 1).put((byte) 2).put((byte) 3).put((byte) 4).putShort((short) 0x8888).put((byte) 5);
        buffer.flip();
        StatRoom room = new StatRoom();
        room.read(buffer);
        assertEquals(30, room.getTimeHeat());
        assertEquals(0, room.getTimeNotOff());
        assertEquals(0, room.getTimeHeadOpen());
        assertEquals(0, room.getCntOpenWindow());
        assertEquals(21.5f, room.getTempRoomAvg(), 0.001);
        assertEquals(7, room.getTimeAwayHome());
        room.read(buffer);
        assertEquals(4, room.getCntOpenWindow());
        assertTrue(Float.isNaN(room.getTempRoomAvg()));
    }
}
