/*
 * Holds one room's daily figures, read from seven consecutive bytes of a day block. Its getters
 * map invalid raw values to 0 or NaN.
 */
package statistics;

import java.nio.ByteBuffer;

public class StatRoom {
	int time_heat;
	int time_not_off;
	int time_head_open;
	int cnt_open_window;
	short temp_room_avg;
	int time_away_home;

	public int getCntOpenWindow() {
		// A raw 255 reads as 0, and any other count passes through unchanged.
		return (cnt_open_window==255)?0:cnt_open_window;
	}

	public float getTempRoomAvg() {
		if(temp_room_avg!=-1 && temp_room_avg!=(short) 0x8888)
		return temp_room_avg/100.0f;
		return Float.NaN;
	}

	public int getTimeAwayHome() {
		return (time_away_home>100)?0:time_away_home;
	}

	public int getTimeHeadOpen() {
		return (time_head_open>100)?0:time_head_open;
	}

	public int getTimeHeat() {
		return (time_heat>100)?0:time_heat;
	}

	public int getTimeNotOff() {
		return (time_not_off>100)?0:time_not_off;
	}
	

	public void read(ByteBuffer buffer) {
		// The order and widths must match the file: four unsigned bytes, then a short in the
		// buffer's byte order, then one unsigned byte.
		time_heat=buffer.get()&0x000000FF;
		time_not_off=buffer.get()&0x000000FF;
		time_head_open=buffer.get()&0x000000FF;
		cnt_open_window=buffer.get()&0x000000ff;
		temp_room_avg=buffer.getShort();
		time_away_home=buffer.get()&0xff;
	}

	@Override
	public String toString() {
		return "StatRoom{" +
				"time_heat=" + time_heat +
				", time_not_off=" + time_not_off +
				", time_head_open=" + time_head_open +
				", cnt_open_window=" + cnt_open_window +
				", temp_room_avg=" + Integer.toHexString(temp_room_avg) +
				", time_away_home=" + time_away_home +
				'}';
	}
}
