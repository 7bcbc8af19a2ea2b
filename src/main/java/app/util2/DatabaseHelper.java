/*
 * Keeps a local SQLite database with a Cache table of readings per device and room, keyed uniquely
 * by device, room and time, plus a gcm table of stored messages. Each data method opens a
 * connection through the helper, runs one statement and closes it again. A version change in
 * either direction drops Cache and rebuilds it through onCreate, so cached rows are lost while gcm
 * rows stay.
 */
package app.util2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "cache.db", null, 13);
    }

    public void clearExpired() {
        // Rows older than one day go: 24*60*60*1000 = 86,400,000 ms, so with a clock of
        // 1,000,000,000,000 the cutoff is 999,913,600,000, compared against Date as epoch
        // milliseconds.
        long threshold = Calendar.getInstance().getTime().getTime() - 24 * 60 * 60 * 1000;  //24h
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Cache WHERE Date < " + threshold + ";");
        db.close();
    }

    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Cache;");
        db.close();
    }

    /**
     * Reads only the newest row; latest keeps its initial 0 when no row matches the device and
     * room.
     */
    public long getLatestDate(long deviceId, int ch) {
        long latest = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Date FROM Cache WHERE DevId = " + deviceId + " AND RoomId = " + ch + " ORDER BY Date DESC LIMIT 1;", null);
        if (cursor.moveToFirst()) {
            latest = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return latest;
    }

    /**
     * Stores a received push message with the current time.
     */
    public void insertMessage(int deviceId, String topic, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("INSERT INTO gcm (Date, DevId, Topic, Message) VALUES (?, ?, ?, ?);",
                new Object[]{System.currentTimeMillis(), deviceId, topic, message});
        db.close();
    }

    public void deleteMessage(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM gcm WHERE Id = ?;", new Object[]{id});
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM gcm;");
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String cmd = "CREATE TABLE Cache (";
        cmd += " DevId INTEGER";
        cmd += ",RoomId INTEGER";
        cmd += ",Date INTEGER";
        cmd += ",ValueTemp REAL";
        cmd += ",ValueTSP REAL";
        cmd += ",ValueRh REAL";
        cmd += ",ValueHeadPos REAL";
        cmd += ",Status INTEGER";
        cmd += ");";
        db.execSQL(cmd);
        // The unique index rejects a second row with the same device, room and Date; idxDate
        // serves the Date comparison in clearExpired.
        db.execSQL("CREATE UNIQUE INDEX idxCache ON Cache(DevId, RoomId,Date); ");
        db.execSQL("CREATE INDEX idxDate ON Cache(Date);");
        // Push messages for the message list; kept when an upgrade rebuilds the cache.
        db.execSQL("CREATE TABLE IF NOT EXISTS gcm (Id INTEGER PRIMARY KEY AUTOINCREMENT, Date INTEGER, DevId INTEGER, Topic TEXT, Message TEXT);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cache must be dropped first because onCreate creates it without IF NOT EXISTS and would
        // fail on the existing table.
        db.execSQL("DROP TABLE Cache;");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same rebuild as onDowngrade, for any version increase.
        db.execSQL("DROP TABLE Cache;");
        onCreate(db);
    }
}
