/*
 * Holds one day's parsed statistics, meaning thirty StatRoom records plus outside temperatures,
 * boiler time and a geofence count. Its getters turn out-of-range raw values into 0 or NaN.
 */
package statistics;

public class StatDay {
	short min_temp;
	short avg_temp;
	short max_temp;
	public int getTimeBoiler() {
		// Any raw value above 100 reads as 0, so callers only ever see 0 to 100.
		return (time_boiler > 100) ? 0 : time_boiler;
	}

	public int getGeofenceTrigger() {
		//255- brak danych
		return (geofence_trigger >= 255) ? 0 : geofence_trigger;
	}

	int time_boiler;
	StatRoom[] rooms = new StatRoom[30];
	protected int geofence_trigger=0;

	public StatRoom getRoom(int roomNo) {
		return rooms[roomNo];
	}
	
	public float getAvgTemp() {
		 // Temperatures are stored in hundredths, so a raw 2150 gives 21.5. The raw values -1 and
		 // 0x8888 give NaN, and so does the same check in the min and max getters.
		 if(avg_temp!=-1 && avg_temp!=(short) 0x8888)
		return avg_temp / 100.0f;
		 return Float.NaN;
	}

	public float getMaxTemp() {
		 if(max_temp!=-1 && max_temp!=(short) 0x8888)
		return max_temp / 100.0f;
		 return Float.NaN;
	}

	public float getMinTemp() {
		 if(min_temp!=-1 && min_temp!=(short) 0x8888)
		return min_temp / 100.0f;
		 return Float.NaN;
	}
	
	@Override
	public String toString() {
		return "StatDay{" +
				"temp_zewn_min=" + getMinTemp() +
				", temp_zewn_avg=" + getAvgTemp() +
				", temp_zewn_max=" + getMaxTemp() +
				", time_boiler=" + getTimeBoiler() +
				",geofence_trigger="+geofence_trigger+
				'}';
	}
}
