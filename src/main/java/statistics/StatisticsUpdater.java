/*
 * Refreshes one device's local statistics from its monthly files at most once per 24 hours.
 * updateStatistics reads the last refresh time and picks which of the past twelve months could
 * have changed since then. It fetches each of those files through the app's API, parses it and
 * saves it with StatisticsDatabase. The refresh time is stored only when no month failed, so a
 * failed run is retried on the next call.
 */
package statistics;

import android.content.Context;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;

import app.util2.Logger;

import java.nio.BufferUnderflowException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class StatisticsUpdater {
	private int deviceId;
	private Calendar calendar = Calendar.getInstance();

	private Context context;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	public StatisticsUpdater(Context ctx, int devId) {
		context=ctx;
		deviceId=devId;
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 12);

		calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.getActualMaximum( Calendar.WEEK_OF_YEAR );
		Logger.debug("StatisticsData", "Year: " + calendar.get(Calendar.YEAR));
		Logger.debug("StatisticsData", "Month: " + calendar.get(Calendar.MONTH));
		Logger.debug("StatisticsData", "Day: " + calendar.get(Calendar.DAY_OF_MONTH));
		Logger.debug("StatisticsData", "Week nr: " + calendar.get(Calendar.WEEK_OF_YEAR));
	}
	
	public void updateStatistics() {
		StatisticsDatabase statisticsDatabase = new StatisticsDatabase(context);
		ArrayList<Integer> monthsToRead = new ArrayList<>();
		boolean readFailed = false;
		long lastRefresh = statisticsDatabase.getLastRefresh(deviceId);
		Logger.debug("StatisticsData","Ostatni odczyt: "+df.format(lastRefresh));
		if( (System.currentTimeMillis()-lastRefresh) >1000*24*3600) //wymuś odczyt co 24h
		{
			Calendar calendar=Calendar.getInstance();
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Starting one month ahead lets each pass test the start of the month that follows the
			// one it reads.
			calendar.add(Calendar.MONTH,1);
			for(int m=0;m<12;m++)
			{
				boolean forRefresh=false;
				// A month is read when the month after it starts later than the last refresh,
				// meaning it had not ended by then. Say it is March and the last refresh was 10
				// February: April 1 and March 1 pass, so March and February are read. February 1
				// fails, so January is not read.
				if(calendar.getTimeInMillis() > lastRefresh)
				{
					forRefresh=true;
				}
				calendar.add(Calendar.MONTH,-1);
				Logger.debug("StatisticsData","Sprawdzamy miesi\u0105c: "+(calendar.get(Calendar.MONTH)+1)
						            +" - "+df.format(calendar.getTime())+" - odczyta\u0107: "+forRefresh);
			
					if(forRefresh) monthsToRead.add(calendar.get(Calendar.MONTH)+1);
			}


			for(int month: monthsToRead)
			{
				// Files are named by month number only, as in stat-03.dat, so the data's year
				// comes from the file header.
				String fileName="stats/stat-"+String.format("%02d", month)+".dat";
				try {
					byte[] fileData = MyApp.getApiConfig().readFile(fileName);
					StatMonth statMonth=StatMonth.parse(fileData);

					Logger.debug("StatisticsData", "Path: " + fileName + ", Data length: " + fileData.length+
							" Rok: "+statMonth.getYear()+", Miesi\u0105c: "+statMonth.getMonth()+", Wersja: "+statMonth.getVersion());
				
					statisticsDatabase.saveMonth(deviceId,statMonth);
				} catch (BufferUnderflowException ex) {
					ex.printStackTrace();
					readFailed = true;
				}
				catch(ApiException ex)
				{
					// The error code that the log treats as a missing file skips the month without
					// marking the run failed. Every other error, including size or version
					// mismatches from parse, sets readFailed.
					if(ex.errorCode==0x00008005) {
						Logger.warn("StatisticsData", "Brak pliku: " +fileName);
						continue;
					}
					else { ex.printStackTrace(); readFailed = true; }
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					readFailed = true;
				}

				
			}
		}	
		
		// The refresh time is saved as local midnight today, even when nothing was read, unless a
		// month failed to read. A refresh late in the day therefore becomes due again sooner than
		// 24 hours later.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		if(!readFailed) statisticsDatabase.saveLastRefresh(deviceId,calendar.getTimeInMillis());
		
		statisticsDatabase.close();
	}
}
