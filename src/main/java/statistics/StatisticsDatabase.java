/*
 * Stores parsed monthly statistics in SQLite and reads them back as time series. saveMonth writes
 * one statroom row per room and day and one statday row per day. Each row is keyed by device and
 * UTC-midnight Unix seconds, and rows already present are replaced. getRoomSeries and getDaySeries
 * group those rows by day or by month with strftime and aggregate them, and the info table keeps
 * each device's last refresh time. Each public method opens the database, does its work and closes
 * it again.
 */
package statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.util2.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class StatisticsDatabase extends SQLiteOpenHelper {

	private final static SimpleDateFormat DATE_TIME_FORMAT=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static SimpleDateFormat DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd");

	private static final int DATABASE_VERSION=5;
	private static final String DATABASE_NAME = "statiscics.db";

	public StatisticsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	

	/**
	 * Returns 0 when the device has no info row or its last_refresh is NULL. The updater then sees
	 * the data as older than 24 hours.
	 */
	public long getLastRefresh(int devId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT last_refresh FROM info WHERE devid = ?", new String[]{Integer.toString(devId)});
		long lastRefresh = 0L;
		if(cursor.moveToNext())
		{
			if(!cursor.isNull(0)) lastRefresh = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return lastRefresh;
	}
	
	/**
	 * One time bucket of room statistics. The percentage fields default to 0 and the temperature
	 * to NaN, so a bucket with no rows stays empty.
	 */
	public static class SerieData implements Comparable

	{
		public long timestamp;
		public float avgTimeNotOff = 0;
		public float sumTimeNotOff = 0;
		public float avgTimeHeadOpen = 0;
		public float avgTempRoomAvg = Float.NaN;
		public long cntOpenWindow=0;
		public float sumTimeAwayHome=0;

		public SerieData(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public int compareTo(Object o) {
			return compareDate((SerieData) o);
		}

		public int compareDate(SerieData o) {
			return Long.compare(timestamp, o.timestamp);
		}

		/**
		 * Converts a percentage of the day to hours, so 50 × 0.24 = 12.
		 */
		public double getAvgTimeHeadOpenHours() {
			return avgTimeHeadOpen * 0.24f;
		}

		public double getAvgTimeNotOffHours() {
			return avgTimeNotOff * 0.24f;
		}

		@Override
		public String toString() {
			return "SerieData{" +
					"date=" + timestamp +
					", avg_time_not_off=" + avgTimeNotOff +
					", sum_time_not_off=" + sumTimeNotOff +
					", avg_time_head_open=" + avgTimeHeadOpen +
					", avg_temp_room_avg=" + avgTempRoomAvg +
					", cnt_open_window=" + cntOpenWindow +
					", sum_time_away_home=" + sumTimeAwayHome +
					'}';
		}
	}

	/**
	 * Holds one bucket per grouping step. Each bucket starts empty and is then filled from query
	 * rows matched by exact timestamp.
	 */
	public static class RoomSeries {
		ArrayList<SerieData> entries = new ArrayList<>();

		public RoomSeries() {
		}

		public void addEntry(long timestamp) {
			entries.add(new SerieData(timestamp));

		}

		/**
		 * Scans the list in order and returns the first bucket with exactly this millisecond
		 * timestamp, or null.
		 */
		public SerieData findEntry(long timestamp) {
			for (SerieData ed : entries) {
				if (ed.timestamp == timestamp) return ed;
			}
			return null;
		}

		/**
		 * Only buckets with a positive not-off average count. The result is their summed head-open
		 * average divided by their summed not-off average, times 100, so 20 and 40 give 50. It is
		 * 0 when no bucket qualifies.
		 */
		public float getHeadOpenRatio() {
			float avgNotOffSum=0;
			float avgHeadOpenSum=0;
			for (SerieData sd : entries) {
				if(sd.avgTimeNotOff>0) {
					avgHeadOpenSum += sd.avgTimeHeadOpen;
					avgNotOffSum += sd.avgTimeNotOff;
				}
			}
			if(avgNotOffSum>0) return (avgHeadOpenSum/avgNotOffSum)*100.0f;
			return 0.0f;
		}

		public ArrayList<SerieData> getEntries() {
			return entries;
		}

		/**
		 * Turns each bucket's sum of daily percentages into hours. Three room-days at 50 give 150
		 * × 24 / 100 = 36.
		 */
		public float getTotalTimeNotOffHours() {
			float sumTimeNotOffTotal=0;
			for(SerieData ed: entries)
			{
				//bieramy procentowy udział
				sumTimeNotOffTotal+=ed.sumTimeNotOff*24.0f/100.0f;
			}
			return sumTimeNotOffTotal;
		}


		/**
		 * The compound assignment casts each partial sum to long, so fractional parts are dropped
		 * at every step.
		 */
		public long getTotalTimeAwayHome()
		{
			long total=0;
			for(SerieData serieData:entries)
			{
				total+=serieData.sumTimeAwayHome;
			}
			return total;
		}

		public long getTotalCntOpenWindow()
		{
			long total=0;
			for(SerieData serieData: entries)
			{
				total+=serieData.cntOpenWindow;
			}
			return total;
		}


		/**
		 * Takes a plain mean of the bucket averages, skipping NaN buckets and not weighting by row
		 * count. It returns NaN when there are no buckets or every bucket is NaN.
		 */
		public float getAvgTempRoomAvg()
		{
			float total=0;
			int itemsCount=0;
			for(SerieData serieData: entries)
			{
				if(!Float.isNaN(serieData.avgTempRoomAvg)) {
					total += serieData.avgTempRoomAvg;
					itemsCount++;
				}
			}
			if(itemsCount > 0) return total/(float)itemsCount;
			return Float.NaN;
		}
	}


	/**
	 * One grouped statday bucket. Its boiler values are percentages, kept private and reached
	 * through the static setters and getSumTimeBoilerHours.
	 */
	public static class DayData implements Comparable
	{
		private double avgTimeBoiler=0;
		private double sumTimeBoiler=0;
		public long geofenceTrig=0;
		public long windowOpened=0;
		public long timestamp;
		
		public DayData(long timestamp)
		{
			this.timestamp=timestamp;
		}

		@Override
		public int compareTo(Object o) { 			return compareDate((DayData)o);		}

		public int compareDate(DayData o) {
			return Long.compare(timestamp, o.timestamp);
		}

		static void setAvgTimeBoiler(DayData dd,double avgTimeBoiler)
		{
			dd.avgTimeBoiler=avgTimeBoiler;
		}
		static void setSumTimeBoiler(DayData dd,double sumTimeBoiler)
		{
			dd.sumTimeBoiler=sumTimeBoiler;
		}

		/**
		 * Gives the sum of daily boiler percentages in hours, so two days at 25 give 50 × 24 / 100
		 * = 12.
		 */
		public double getSumTimeBoilerHours()
		{
			return sumTimeBoiler*24.0/100.0;
		}
	}
	
	
	/**
	 * Builds an empty bucket at each step of the given Calendar field, from from up to but not
	 * including to. It then fills the buckets from per-group aggregates over the chosen rooms. A
	 * grouping of DAY_OF_YEAR or MONTH sets the group format directly. Otherwise a span over 31
	 * days groups by month, e.g. 40 days = 960 hours > 744.
	 */
	public RoomSeries getRoomSeries(int devId, Integer[]rooms, Calendar from, Calendar to,int grouping)
	{
		RoomSeries series =new RoomSeries();
		//ile pomiarów w danym okresie
		long hours= TimeUnit.HOURS.convert(to.getTimeInMillis()-from.getTimeInMillis(),TimeUnit.MILLISECONDS);
		Calendar tmp=(Calendar)from.clone();
		while(tmp.getTimeInMillis()<to.getTimeInMillis())
		{
			series.addEntry(tmp.getTimeInMillis());
			tmp.add(grouping,1);
		}
		String format="%Y%m";
		if(hours>31*24) format="%Y%m";
		else format="%Y%m%d";
		if(grouping==Calendar.DAY_OF_YEAR) format="%Y%m%d";
		else
		if(grouping==Calendar.MONTH) format="%Y%m";
		Logger.debug("StatisticsDatabase","Group by: "+format);
		// Room ids go into the SQL text joined by commas, so {1,4} becomes IN (1,4).
		String sRooms= TextUtils.join(",", rooms);
		SQLiteDatabase db = this.getReadableDatabase();
		// Groups follow the UTC calendar dates of the stored seconds. min(date) is the earliest
		// row in each group, and avg() skips NULL temperatures.
		Cursor cursor = db.rawQuery("SELECT min(date), avg(time_not_off), avg(time_head_open),avg(temp_room_avg),sum(cnt_open_window), sum(time_away_home), sum(time_not_off) FROM statroom " +
									"WHERE devid = ? AND date >= ? AND date < ? AND roomid IN ("+sRooms+") " +
									"GROUP BY strftime('"+format+"', datetime (date, 'unixepoch')) " +
									"ORDER BY date ", new String[]{Long.toString(devId), Long.toString(from.getTimeInMillis() / 1000), Long.toString(to.getTimeInMillis() / 1000)}
		);
		while (cursor.moveToNext())
		{
			// A group fills a bucket only when its earliest row falls exactly on a bucket start.
			// With monthly buckets, a month that has no row for day 1 is only logged.
			SerieData sd=series.findEntry(cursor.getLong(0)*1000);
			if(sd!=null) {
				sd.avgTimeNotOff = cursor.getFloat(1);
				sd.avgTimeHeadOpen = cursor.getFloat(2);
				// A group with no temperature values gives NULL. It is kept as NaN so that
				// getAvgTempRoomAvg skips it.
				sd.avgTempRoomAvg =  cursor.isNull(3)?Float.NaN:cursor.getFloat(3);
				sd.cntOpenWindow=cursor.getLong(4);
				sd.sumTimeAwayHome=cursor.getFloat(5);
				sd.sumTimeNotOff=cursor.getFloat(6);
			}
			else Logger.debug("StatisticsDatabase","Brak d = "+cursor.getLong(0)*1000);
		}
		cursor.close();
		db.close();
		Collections.sort(series.entries);
		return series;
	}

	/**
	 * Returns one DayData per group that has rows, ordered by date. Unlike getRoomSeries it adds
	 * no empty buckets, and it chooses the group format the same way.
	 */
	public List getDaySeries(int devId, Calendar from, Calendar to, int grouping)
	{
		ArrayList<DayData> series=new ArrayList<>();
		long hours= TimeUnit.HOURS.convert(to.getTimeInMillis()-from.getTimeInMillis(),TimeUnit.MILLISECONDS);
		String format="%Y%m";
		if(hours>31*24) format="%Y%m";
		else format="%Y%m%d";
		if(grouping==Calendar.DAY_OF_YEAR) format="%Y%m%d";
		else
		if(grouping==Calendar.MONTH) format="%Y%m";
		Logger.debug("StatisticsDatabase","Group by: "+format);
		String sql ="SELECT min(date), avg(time_boiler) FROM statday " +
				"WHERE date >= "+Long.toString(from.getTimeInMillis()/1000)+" AND date < "+Long.toString(to.getTimeInMillis()/1000) +
				" GROUP BY strftime('"+format+"', datetime (date, 'unixepoch')) " +
					"ORDER BY date ";
		Logger.debug("StatisticsDatabase","SQL: "+sql);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT min(date), avg(time_boiler), sum(time_boiler), sum(geofence_trig), sum(window_opened) FROM statday " +
										"WHERE devid = ? AND date >= ? AND date < ? " +
											"GROUP BY strftime('"+format+"', datetime (date, 'unixepoch')) " +
												"ORDER BY date ", new String[]{Long.toString(devId),Long.toString(from.getTimeInMillis()/1000),Long.toString(to.getTimeInMillis()/1000)});
		while(cursor.moveToNext())
		{
			DayData dd=new DayData(cursor.getLong(0)*1000);
			DayData.setAvgTimeBoiler(dd,cursor.getFloat(1));
			DayData.setSumTimeBoiler(dd,cursor.getFloat(2));
			dd.geofenceTrig = cursor.getLong(3);
			dd.windowOpened = cursor.getLong(4);
			series.add(dd);
		}
		cursor.close();
		db.close();
		return series;
	}
	

	


	/**
	 * Runs all inserts in one transaction on a UTC calendar, so each day is stored as UTC midnight
	 * in Unix seconds. The unique indexes on (devid, roomid, date) and (devid, date) let
	 * CONFLICT_REPLACE overwrite rows from an earlier import of the same month.
	 */
	public synchronized void saveMonth(int devId, StatMonth statMonth) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = null;
		db.beginTransaction();
		values=new ContentValues();
		Calendar cal=Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.YEAR,statMonth.getYear());
		cal.set(Calendar.MONTH,statMonth.getMonth());
		cal.set(Calendar.DAY_OF_MONTH,1);

		// Days missing from the file are skipped, and so are the file's days past the end of a
		// short month.
		for(int d=1;d<=cal.getActualMaximum(Calendar.DAY_OF_MONTH);d++)
		{
			cal.set(Calendar.DAY_OF_MONTH,d);
			if(statMonth.getDay(d)!=null) {
				// Sums the room window counts, after their 255-to-0 mapping, into the day's
				// window_opened column.
				int windowOpenCount = 0;
				for (int r = 0; r < 30; r++) {
					windowOpenCount += statMonth.getDay(d).getRoom(r).getCntOpenWindow();
					values.clear();
					values.put("devid", devId);
					values.put("date", cal.getTimeInMillis()/1000);
					values.put("roomid", r);
					values.put("time_heat", statMonth.getDay(d).getRoom(r).getTimeHeat());
					values.put("time_not_off", statMonth.getDay(d).getRoom(r).getTimeNotOff());
					values.put("time_head_open", statMonth.getDay(d).getRoom(r).getTimeHeadOpen());
					values.put("cnt_open_window", statMonth.getDay(d).getRoom(r).getCntOpenWindow());
					values.put("temp_room_avg", statMonth.getDay(d).getRoom(r).getTempRoomAvg());
					values.put("time_away_home", statMonth.getDay(d).getRoom(r).getTimeAwayHome());
					db.insertWithOnConflict("statroom", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				//CountOfWindowsOpened, TemperatureExt - min, avg, max

				values.clear();
				values.put("devid", devId);
				values.put("date", cal.getTimeInMillis()/1000);
				values.put("time_boiler", statMonth.getDay(d).getTimeBoiler());
				values.put("geofence_trig", statMonth.getDay(d).getGeofenceTrigger());
				values.put("window_opened", windowOpenCount);
				values.put("temp_zewn_min", statMonth.getDay(d).getMinTemp());
				values.put("temp_zewn_avg", statMonth.getDay(d).getAvgTemp());
				values.put("temp_zewn_max", statMonth.getDay(d).getMaxTemp());
				db.insertWithOnConflict("statday", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}


		db.setTransactionSuccessful();
		db.endTransaction();
		
		db.close();
	}

	/**
	 * The unique index on info(devid) makes this replace the device's row. The row's other columns
	 * are not written, so they end up NULL.
	 */
	public synchronized void saveLastRefresh(int devId, long lastRefreshTimestamp) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("devid", devId);
		values.put("last_refresh", lastRefreshTimestamp);
		db.insertWithOnConflict("info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/**
	 * Creates the three tables and their indexes. The unique indexes are what let the
	 * replace-on-conflict inserts overwrite a device's rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE statroom (")
				.append(" devid INTEGER") //device 
				.append(",date INTEGER") //date (timestamp)
				.append(",roomid INTEGER") //roomid = 0..29
				.append(",time_heat INTEGER") //procent czasu kiedy w pokoju grzeje głowica
				.append(",time_not_off INTEGER") //procent czasu kiedy w pokoju w trybie innym niz "wyl"
				.append(",time_head_open INTEGER") // procent czasu kiedy gołowica zamontowana
				.append(",cnt_open_window INTEGER")
				.append(",temp_room_avg REAL")
				.append(",time_away_home INTEGER")
		.append(");");
		db.execSQL(sb.toString());


		sb = new StringBuilder();
		sb.append("CREATE TABLE statday (")
				.append(" devid INTEGER") //device
				.append(",date INTEGER") //date (timestamp)
				.append(",time_boiler INTEGER")
				.append(",geofence_trig INTEGER")
				.append(",window_opened INTEGER")
				.append(",temp_zewn_min REAL")
				.append(",temp_zewn_avg REAL")
				.append(",temp_zewn_max REAL")
				.append(");");
		db.execSQL(sb.toString());

		sb = new StringBuilder();
		sb.append("CREATE TABLE info (")
				.append(" devid INTEGER") //device
				.append(",date_from INTEGER") //most distant update
				.append(",date_to INTEGER") //most recent update time
				.append(",last_refresh INTEGER") //last read all data
				.append(");");
		db.execSQL(sb.toString());

		db.execSQL("CREATE INDEX idxStatRoom1 ON statroom(devid, date);");
		db.execSQL("CREATE UNIQUE INDEX idxStatRoom2 ON statroom(devid, roomid, date);");
		db.execSQL("CREATE UNIQUE INDEX idxStatDay ON statday(devid, date);");
		db.execSQL("CREATE UNIQUE INDEX idxInfo ON info(devid);");
	}

	/**
	 * Any version change drops all tables and recreates them, discarding stored statistics and the
	 * last refresh time. The next update then reads all twelve months again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS statroom;");
		db.execSQL("DROP TABLE IF EXISTS statday;");
		db.execSQL("DROP TABLE IF EXISTS info;");
		onCreate(db);

	}
}
