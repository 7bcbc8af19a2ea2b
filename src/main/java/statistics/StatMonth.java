/*
 * Parses one month's little-endian statistics file into StatDay records. The file has a 16-byte
 * header carrying the year (offset from 1900), the month and the format version. Fixed-size day
 * blocks follow, each holding 30 StatRoom records and then the day fields. The file length must
 * equal the size registered for its version, and that fixes the day count.
 */
package statistics;

import app.util2.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class StatMonth {

	public static final HashMap VERSION_SIZES=new HashMap<>();
	private int month=0;
	private int year=0;
	private int version;
	private StatDay[] days=new StatDay[31];
	
	
    /**
     * Fills the shared version-to-size table. parse builds its result before the size check, so
     * this has already run when the lookup happens.
     */
    public StatMonth() {
    	VERSION_SIZES.put(1,6743);
		VERSION_SIZES.put(2,6743);
		VERSION_SIZES.put(3,7022);

    }
	public static StatMonth parse(byte[] data) {
		if(data.length<16)
			throw new IllegalArgumentException("Rozmiar pliku powinie\u0144 mie\u0107 " +
												"d\u0142ugo\u015b\u0107 minimu 16 bajt\u00f3w");
		ByteBuffer buffer=ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		
		StatMonth result=new StatMonth();
		
		result.year=(Short.toUnsignedInt(buffer.getShort()))+1900;
		result.month=(Short.toUnsignedInt(buffer.getShort()));
		result.version=(Short.toUnsignedInt(buffer.getShort()));
		
		
		//pomija pozostałe bajty nagłówka (16 bajtów)
		((Buffer) buffer).position(16);
		Logger.debug("StatMonth","Wersja pliku: "+result.version+" rozmiar: "+data.length);
		// The sizes allow exactly 31 days. A version 1 or 2 day is 30×7+7=217 bytes, so
		// 16+31×217=6743. Version 3 adds 9 bytes per day, so 16+31×226=7022.
		if(!VERSION_SIZES.containsKey(result.version)||data.length!=(int)VERSION_SIZES.get(result.version))
			throw new IllegalArgumentException("Nieprawid\u0142owy rozmiar pliku. Wersja: "+result.version);
		int dayNo=0;
		while(buffer.remaining()>0)
		{
			StatDay day=new StatDay();
			result.days[dayNo]=day;
			
			for(int r=0;r<30;r++)
			{
				day.rooms[r]=new StatRoom();
				day.rooms[r].read(buffer);
			}
			//TemperatureExt - min, avg, max
			//BoilerOn, TriggerCountCurrentDay
			day.min_temp=buffer.getShort();
			day.avg_temp=buffer.getShort();
			day.max_temp=buffer.getShort();
			day.time_boiler=buffer.get()&0xff;
			if (result.version>2)
			 {
			 	day.geofence_trigger = buffer.get()&0xff;
				byte[] forSkip = new byte[8];
				buffer.get(forSkip, 0, 8);
			 }

			Logger.debug("StatMonth","Day: "+(dayNo)+" = "+day.toString());
			dayNo++;
		}
		return result;
	}
	
	/**
	 * dom is 1-based, so getDay(1) reads days[0].
	 */
	public StatDay getDay(int dom) { return days[dom-1]; }

	public int getMonth() {
		return month;
	}

	public int getVersion() {
		return version;
	}

	public int getYear() {

		return year;
	}

}
